/*
 * Keeps nowMillis as a function value, so each invocation reads the current time.
 */
package im.moria.app.core

import im.moria.app.nowMillis

internal val systemClock: () -> Long = ::nowMillis
