/*
 * Stand-in for the device's call media (microphone, camera and the call room). This build has no
 * media stack: the microphone always opens, there is no camera, and the room is an in-memory one
 * where everyone the call allows shows up, encrypted and heard, a moment after joining. Nothing
 * is captured, sent or played.
 */
package im.moria.app.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long the stand-in room takes before the allowed peers appear in it. */
private const val PEERS_APPEAR_MS = 1_500L

class StandInCallMedia(private val scope: CoroutineScope) : CallMedia {
    override suspend fun openMic(): String? = null

    override suspend fun join(url: String, token: String, key: String, keyIndex: Int, allowed: List<String>, hooks: CallHooks): CallSession {
        val present = scope.launch {
            delay(PEERS_APPEAR_MS)
            hooks.onPeers(allowed.map { CallPeer(it, encrypted = true, allowed = true, heard = true) })
        }
        return object : CallSession {
            override suspend fun setMuted(muted: Boolean) {}
            override suspend fun leave() = present.cancel()
        }
    }
}
