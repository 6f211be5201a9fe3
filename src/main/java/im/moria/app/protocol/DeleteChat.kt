package im.moria.app.protocol

/**
 * What the planner needs to know about a conversation: its shape and who holds
 * which rank. `agents` maps an agent member to the member it belongs to.
 */
data class DeleteChat(
    val dm: Boolean,
    val members: List<String>,
    val admins: List<String>,
    val superAdmins: List<String>,
    val agents: Map<String, String>,
)
