/*
 * Describes an agent's handle, IDs, name, operator, signing, egress, and an optional blocked text
 * that defaults to null.
 */
package im.moria.app.model

data class AgentPreview(
    val handle: String,
    val agentId: String,
    val name: String,
    val operatorId: String,
    val operatorName: String,
    val signed: Boolean,
    val egress: Egress,
    val addsOperator: Boolean,
    val blocked: String? = null,
    val onlyLocalAllowed: Boolean = false,
)
