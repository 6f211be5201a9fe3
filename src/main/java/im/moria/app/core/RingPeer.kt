/*
 * Looks up the peer's addresses, then rings them with the call id and kind "audio".
 */
package im.moria.app.core

/** Rings the peer's addresses for an audio call; any failure is swallowed. */
internal suspend fun CallController.ringPeer(callId: String, peer: String) {
    runCatching { deps.ring(callId, "audio", deps.addressesOf(peer)) }
}
