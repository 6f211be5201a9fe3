package im.moria.app.protocol

// Input for hop counting: the sender identity, the id the message replies to, and an optional hop hint.
data class HopInput(
    val sender: String,
    val inReplyTo: String? = null,
    val hopHint: Int? = null,
)
