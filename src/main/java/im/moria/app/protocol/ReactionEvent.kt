/*
 * Wraps an optional reaction with its id, sender and sentAt time.
 */
package im.moria.app.protocol

data class ReactionEvent(
    val id: String,
    val sender: String,
    val sentAt: Long,
    val reaction: Reaction?,
)
