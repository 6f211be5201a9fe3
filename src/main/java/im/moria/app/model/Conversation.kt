/*
 * Holds one chat's members, agents, policy, budgets and unread state, and derives a display label
 * for the unread count.
 */
package im.moria.app.model

data class Conversation(
    val id: String,
    val title: String,
    val personIds: List<String>,
    val agentIds: List<String>,
    val unread: Int = 0,
    val policy: ChatPolicy? = null,
    val kind: ConversationKind = ConversationKind.Group,
    val peerId: String? = null,
    val budgets: Map<String, AgentBudget> = emptyMap(),
    val ownedByYou: Boolean = false,
    val unreadMore: Boolean = false,
    val instructions: GroupInstructionsView? = null,
    /** True when you administer this group. */
    val youAreAdmin: Boolean = false,
) {
    /**
     * A plus is added only when unreadMore is set and the count is positive: 5 becomes "5+", while
     * 0 stays "0".
     */
    val unreadLabel: String
        get() = if (unreadMore && unread > 0) "$unread+" else unread.toString()
}
