package im.moria.app.core

/** Simulated work duration, in milliseconds. */
private const val SIMULATED_WORK_MS = 800L
