/*
 * Ends a recording begun by startRecording: the start time is cleared first, then the clip goes to
 * onVoice, or a note is set when none came back.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.MutableState
import im.moria.app.RecordedVoice
import im.moria.app.VoiceRecorder

/**
 * Finishes the held recording and sends it at once, but only when the recorder
 * returns a clip. When it returns none, the user is told it was too short.
 */
suspend fun stopRecordingAndSend(
    recorder: VoiceRecorder,
    onVoice: (RecordedVoice) -> Unit,
    recordingSince: MutableState<Long?>,
    recordNote: MutableState<String?>,
) {
    val recording = recorder.stop()
    // Cleared on both outcomes, so a null clip still ends the recording state.
    recordingSince.value = null
    if (recording != null) {
        onVoice(recording)
    } else {
        recordNote.value = "That was too short to send."
    }
}
