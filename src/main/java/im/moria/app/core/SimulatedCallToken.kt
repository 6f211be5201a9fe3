/*
 * Returns the same fixed call token for any callId, with no delay.
 */
package im.moria.app.core

private suspend fun FakeMoriaCore.simulatedCallToken(callId: String) =
    CallToken("wss://calls.invalid", "simulated")
