package im.moria.app.protocol

import kotlinx.serialization.json.JsonObject

/** Approval requests and decisions. */
val ContentTypeApproval = ContentTypeId("moria.im", "approval", 1, 0)

/**
 * A recorded request and its resolution.
 */
data class ApprovalRecord(
    val approvalId: String,
    val requester: String,
    val taskId: String? = null,
    val action: String,
    val params: JsonObject? = null,
    val risk: String,
    val preview: String? = null,
    val links: List<Link>? = null,
    val expiresAt: Long,
    var state: String,
    var decidedBy: String? = null,
    var decision: String? = null,
    var decisionParams: JsonObject? = null,
    var note: String? = null,
    val requestedAt: Long,
    var decidedAt: Long? = null,
    val ignored: MutableList<Ignored> = mutableListOf(),
)
