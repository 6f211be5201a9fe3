package im.moria.app.protocol

/** Presence of a peer. */
data class Presence(
    val state: String,
    val ttlMs: Int,
    val stage: String? = null,
    val startedAt: Long? = null,
    val queued: Int = 0,
)
