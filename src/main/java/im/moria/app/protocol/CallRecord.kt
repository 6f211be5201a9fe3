package im.moria.app.protocol

/** A call record, folded from the message stream. */
data class CallRecord(
    val callId: String,
    val caller: String,
    val media: String,
    val startedAt: Long,
    val inviteId: String,
    var key: String,
    var keyIndex: Int,
    var answeredAt: Long? = null,
    var answeredBy: String? = null,
    var endedAt: Long? = null,
    var endedBy: String? = null,
    var reason: String? = null,
    var durationSec: Long? = null,
)
