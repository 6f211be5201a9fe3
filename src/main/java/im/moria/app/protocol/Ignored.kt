package im.moria.app.protocol

/**
 * An input that was not modelled, kept together with its sender and the
 * reason it was ignored.
 */
data class Ignored(
    val id: String,
    val kind: String,
    val sender: String,
    val sentAt: Long,
    /** Human-readable reason. */
    val reason: String,
)
