/*
 * Holds one agent as an immutable value: identity, operator, runtime and model, egress, tools,
 * command rules, state, and today's spend against a dollar budget.
 */
package im.moria.app.model

/**
 * Only fields after fingerprint have defaults: empty bio, dmAllowed false, no skills,
 * Trust.Unchecked, and null operatorName, dmFrom and photo fields.
 */
data class Agent(
    val id: String,
    val name: String,
    val description: String,
    val operatorId: String,
    val source: AgentSource,
    val runtime: String,
    val model: String,
    val egress: Egress,
    val egressVendor: String?,
    val tools: List<String>,
    val sideEffects: List<String>,
    val commandAcl: CommandAcl,
    val state: AgentState,
    val spentTodayUsd: Double,
    val budgetUsd: Double,
    val fingerprint: List<String>,
    val bio: String = "",
    val dmAllowed: Boolean = false,
    val skills: List<String> = emptyList(),
    val trust: Trust = Trust.Unchecked,
    val operatorName: String? = null,
    val dmFrom: DmFrom? = null,
    val photoUrl: String? = null,
    val photoSha256: String? = null,
)
