/*
 * Stand-in for the microphone behind voice notes. This build has no audio capture: start always
 * gets the microphone, and stop hands back a clip of silence (16-bit mono WAV) as long as the
 * recording was, or null when it was too short to send.
 */
package im.moria.app

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Shorter recordings than this are not sent. */
private const val MIN_VOICE_MS = 500L
private const val SAMPLE_RATE = 8_000

class VoiceRecorder {
    private var since: Long? = null

    /** Takes the microphone; false when it can't be had. */
    suspend fun start(): Boolean {
        since = nowMillis()
        return true
    }

    /** Lets go of the microphone and returns what was recorded, or null when it was too short. */
    suspend fun stop(): RecordedVoice? {
        val started = since ?: return null
        since = null
        val ms = nowMillis() - started
        if (ms < MIN_VOICE_MS) return null
        return RecordedVoice(silentWav(ms), "audio/wav", ms)
    }
}

private fun silentWav(ms: Long): ByteArray {
    val data = (SAMPLE_RATE * ms / 1000).toInt() * 2
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
        .putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
    return ByteArrayOutputStream().apply { write(header.array()); write(ByteArray(data)) }.toByteArray()
}
