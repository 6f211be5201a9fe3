/*
 * Groups an emoji with the list of senders recorded for it.
 */
package im.moria.app.protocol

data class ReactionCount(
    val emoji: String,
    val senders: List<String>,
)
