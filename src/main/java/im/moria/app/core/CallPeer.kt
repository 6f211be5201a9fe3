package im.moria.app.core

/** What was seen of one peer, so the UI can explain a refusal. */
data class CallPeer(
    val identity: String,
    val encrypted: Boolean,
    val allowed: Boolean,
    val heard: Boolean,
    /** They're sending video. */
    val video: Boolean = false,
)
