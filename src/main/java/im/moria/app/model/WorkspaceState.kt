/*
 * Holds one immutable snapshot of the workspace and answers questions about it by looking up ids
 * in its lists. Name, owner and role answers are derived from whatever entries are present at call
 * time. Approval permissions combine the signer in me with each agent's operatorId. The setup
 * checklist is computed fresh from the same fields on each read.
 */
package im.moria.app.model

data class WorkspaceState(
    val me: Person? = null,
    val project: Project? = null,
    val people: List<Person> = emptyList(),
    val agents: List<Agent> = emptyList(),
    val hosts: List<Host> = emptyList(),
    val conversations: List<Conversation> = emptyList(),
    val messages: Map<String, List<Message>> = emptyMap(),
    val tasks: List<Task> = emptyList(),
    val approvals: List<Approval> = emptyList(),
    val enrollments: List<EnrollmentRequest> = emptyList(),
    /** The AI app we are still waiting on, if any. */
    val waitingFor: AiApp? = null,
    /** A tally of invitations created — counts toward the setup checklist's
     *  invite step even before anyone else appears in [people]. */
    val invitesCreated: Int = 0,
    /** Who is currently typing, by conversation id. */
    val typing: Map<String, List<String>> = emptyMap(),
    /** History sync marker; null until one is set. */
    val historySync: String? = null,
    /** Live agent reply progress, keyed by conversation id and then a second id. */
    val progress: Map<String, Map<String, ReplyProgress>> = emptyMap(),
    /** The project's active call, if one is in progress. */
    val call: CallView? = null,
    /** Whether calls are currently offered. */
    val callsOn: Boolean = false,
    /// True once this device has signed itself out.
    val signedOut: Boolean = false,
) {
    fun agent(id: String?): Agent? = agents.firstOrNull { it.id == id }
    fun person(id: String?): Person? = people.firstOrNull { it.id == id }
    fun conversation(id: String): Conversation? = conversations.firstOrNull { it.id == id }
    fun task(id: String): Task? = tasks.firstOrNull { it.id == id }
    fun approval(id: String): Approval? = approvals.firstOrNull { it.id == id }

    /**
     * Agents are checked before people, so an id present in both lists gets the agent's name. An
     * unknown or null id falls back to "Someone".
     */
    fun nameOf(id: String?): String = agent(id)?.name ?: person(id)?.name ?: "Someone"

    /** Who owns this agent, phrased for the project — you or someone else. */
    fun ownerName(a: Agent): String = when {
        // When me is null and the agent's operatorId is also null, both sides compare equal here
        // and the result is "you".
        a.operatorId == me?.id -> me?.name ?: "you"
        else -> person(a.operatorId)?.name ?: a.operatorName ?: "someone"
    }
    /**
     * Any id not found among agents counts as Human, including null and ids missing from people.
     */
    fun kindOf(id: String?): PrincipalKind =
        if (agent(id) != null) PrincipalKind.Agent else PrincipalKind.Human

    val pendingApprovals: List<Approval> get() = approvals.filter { it.status == ApprovalStatus.Pending }

    /** May this device's signer decide this approval?
     *  Admins and owners decide anything; others decide only for agents they operate. */
    fun canDecide(ap: Approval): Boolean {
        // Without a signer in me, nothing can be decided.
        val m = me ?: return false
        if (m.role == Role.Owner || m.role == Role.Admin) return true
        // If the approval's agent is not in agents, this compares null with the signer's id and
        // yields false.
        return agent(ap.agentId)?.operatorId == m.id
    }

    /**
     * Who may decide this approval, in words —
     * "Sam or an admin". Names the agent's owner.
     */
    fun approversOf(ap: Approval): String {
        // Falls back to "its owner" when the approval names an agent that is not in agents.
        val owner = agent(ap.agentId)?.let { ownerName(it) } ?: "its owner"
        return "$owner or an admin"
    }

    /** Pending approvals in a conversation that this device can decide. */
    fun waitingOnMe(conversationId: String): Int =
        pendingApprovals.count { it.conversationId == conversationId && canDecide(it) }

    /**
     * The fourth flag needs more than one entry in people or at least one invitation; for example,
     * one person and invitesCreated of 0 leaves it false.
     */
    val setup: SetupProgress
        get() = SetupProgress(
            me != null,
            project != null,
            agents.isNotEmpty(),
            people.size > 1 || invitesCreated > 0,
        )
}
