/*
 * Returns the same fixed call token for any callId, with no delay.
 */
package im.moria.app.core

internal suspend fun FakeMoriaCore.simulatedCallToken(callId: String) =
    CallToken("wss://calls.invalid", "simulated")
