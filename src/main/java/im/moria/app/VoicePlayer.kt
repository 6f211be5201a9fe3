/*
 * Hands voice notes to the OS default player through openFile. It exposes the id of the playing
 * note as a StateFlow that observers collect, and stop resets that id to null.
 */
package im.moria.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Singleton voice-note player with a globally observable play state.
 */
object VoicePlayer {
    private val _playing = MutableStateFlow<String?>(null)
    /** Id of the voice note currently playing, or null. */
    val playing: StateFlow<String?> = _playing

    /** Audio is opened in the OS default player (no inline playback on desktop). */
    fun play(id: String, bytes: ByteArray, mime: String) = openFile(bytes, "voice-$id.m4a", mime)

    fun stop() { _playing.value = null }
}
