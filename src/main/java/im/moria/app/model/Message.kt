/*
 * Immutable message record in a conversation, with its body and timestamp, a nullable sender, and
 * optional reply, thread, token-count, quick-answer and choice fields.
 */
package im.moria.app.model

import im.moria.app.protocol.ReactionCount

/**
 * Only id, conversationId, senderId, body and at are required; delivery defaults to Sent and
 * reactions to an empty list.
 */
data class Message(
    val id: String,
    val conversationId: String,
    val senderId: String?,
    val body: MessageBody,
    val at: Long,
    val trigger: String? = null,
    val inReplyTo: String? = null,
    val tokensIn: Int? = null,
    val tokensOut: Int? = null,
    val options: List<QuickAnswer> = emptyList(),
    val choice: String? = null,
    val thread: String? = null,
    val delivery: Delivery = Delivery.Sent,
    val reactions: List<ReactionCount> = emptyList(),
)
