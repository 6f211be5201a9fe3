/*
 * Holds an immutable snapshot of one call: its ids, peer, direction, phase, timing, and audio and
 * video flags.
 */
package im.moria.app.model

/**
 * Only the first six fields are required; the rest default to null, false or zero. Every field is
 * a val, so a changed call needs a new instance, such as one made with copy().
 */
data class CallView(
    val callId: String,
    val conversationId: String,
    val peer: String,
    val outgoing: Boolean,
    val phase: CallPhase,
    val startedAt: Long,
    val connectedAt: Long? = null,
    val muted: Boolean = false,
    /** The caller's name. */
    val callerName: String? = null,
    val warning: String? = null,
    val ended: String? = null,
    /** A video call (else it's an audio call). */
    val video: Boolean = false,
    /** We are sending our camera. */
    val camera: Boolean = false,
    /** The peer's camera is live. */
    val peerVideo: Boolean = false,
    /** How many cameras the device has. */
    val cameras: Int = 0,
    val notice: String? = null,
)
