package im.moria.app

/** A recorded voice note: the encoded audio, its MIME type, and duration. */
class RecordedVoice(val bytes: ByteArray, val mime: String, val durationMs: Long)
