/*
 * An agent's action in a conversation, with its preview, risk, optional task and links, whose
 * status starts as Pending.
 */
package im.moria.app.model

import im.moria.app.protocol.Link

data class Approval(
    val id: String,
    val conversationId: String,
    val agentId: String,
    val taskId: String?,
    val action: String,
    val preview: String,
    val risk: Risk,
    val status: ApprovalStatus = ApprovalStatus.Pending,
    val links: List<Link> = emptyList(),
)
