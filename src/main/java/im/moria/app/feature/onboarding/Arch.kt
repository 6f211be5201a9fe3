/*
 * Immutable holder of three float edges, with value-based equality and copy().
 */
package im.moria.app.feature.onboarding

internal data class Arch(val left: Float, val right: Float, val top: Float)
