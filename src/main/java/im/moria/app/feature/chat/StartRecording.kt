/*
 * Clears any earlier note, then asks the recorder to start. The start time is set only on success;
 * otherwise a permission note is shown.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.MutableState
import im.moria.app.VoiceRecorder
import im.moria.app.nowMillis

/** Starts holding the microphone, and says so plainly when it can't. */
suspend fun startRecording(
    recorder: VoiceRecorder,
    recordNote: MutableState<String?>,
    recordingSince: MutableState<Long?>,
) {
    recordNote.value = null
    if (recorder.start()) {
        recordingSince.value = nowMillis()
    } else {
        recordNote.value = "Moria can't use the microphone. Allow it in Settings."
    }
}
