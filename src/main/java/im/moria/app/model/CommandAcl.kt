/*
 * Each level carries a display label, widening from operator alone to everyone.
 */
package im.moria.app.model

/** Who may use commands in a conversation. */
enum class CommandAcl(val label: String) {
    OnlyOperator("Only me"),
    OperatorAndAdmins("Me and admins"),
    EveryoneInChat("Anyone in the chat"),
}
