/*
 * Bundles named tools, command rules, conversation ids and a dollar budget.
 */
package im.moria.app.model

data class AgentGrant(
    val name: String,
    val tools: List<String>,
    val commandAcl: CommandAcl,
    val conversationIds: List<String>,
    val budgetUsd: Double,
)
