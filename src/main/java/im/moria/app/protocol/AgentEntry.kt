package im.moria.app.protocol

/** One declared agent. */
data class AgentEntry(
    val name: String,
    val operator: String,
    val egress: String,
    val runtime: String? = null,
    val model: String? = null,
    val commandsFrom: String? = null,
    val sig: String? = null,
    val bio: String? = null,
    val dm: String? = null,
    val budgetTokens: Int? = null,
    val budgetPer: String? = null,
    val skills: List<String>? = null,
    val osig: String? = null,
    val photo: AgentPhoto? = null,
    val psig: String? = null,
)
