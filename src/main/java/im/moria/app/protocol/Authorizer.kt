/*
 * Implementations must supply only isAgent, and the other checks fall back to defaults. The
 * default mayApprove rejects any sender that isAgent reports true for, and it ignores risk.
 */
package im.moria.app.protocol

/**
 * Decides whether a sender is allowed to perform an action. [mayAssign]/[mayCancel] default to
 * creator-only.
 */
interface Authorizer {
    /**
     * Only abstract member: the default approval check depends on it.
     */
    fun isAgent(inboxId: String): Boolean

    /** Who may create a task. Default: anyone. */
    fun mayCreate(sender: String): Boolean = true

    /** Who may (re)assign a task. Default: its creator. */
    fun mayAssign(sender: String, task: TaskRecord): Boolean = sender == task.creator

    /** Who may cancel a task. Default: its creator. */
    fun mayCancel(sender: String, task: TaskRecord): Boolean = sender == task.creator

    /**
     * Who may decide. Default: anyone but an agent.
     */
    fun mayApprove(sender: String, risk: String): Boolean = !isAgent(sender)
}
