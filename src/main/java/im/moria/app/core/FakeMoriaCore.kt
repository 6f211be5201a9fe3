/*
 * The built-in in-memory simulation behind every screen. Each intent changes one
 * MutableStateFlow<WorkspaceState>; agents, computers and the enrolment side answer after simulated
 * delays on [scope], and calls run through a CallController with a stand-in CallMedia.
 */
package im.moria.app.core

import im.moria.app.core.net.Endpoints
import im.moria.app.core.net.enrollInstruction
import im.moria.app.core.net.enrollManualSteps
import im.moria.app.core.net.randomHex
import im.moria.app.model.Agent
import im.moria.app.model.AgentBudget
import im.moria.app.model.AgentGrant
import im.moria.app.model.AgentPreview
import im.moria.app.model.AgentSource
import im.moria.app.model.AgentState
import im.moria.app.model.AiApp
import im.moria.app.model.Approval
import im.moria.app.model.ApprovalStatus
import im.moria.app.model.ChatPolicy
import im.moria.app.model.CommandAcl
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import im.moria.app.model.Delivery
import im.moria.app.model.DmFrom
import im.moria.app.model.DmSettingView
import im.moria.app.model.Egress
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentRequest
import im.moria.app.model.EnrollmentToken
import im.moria.app.model.GroupInstructionsView
import im.moria.app.model.Host
import im.moria.app.model.HostAgentView
import im.moria.app.model.HostStatusView
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.MyProfile
import im.moria.app.model.Person
import im.moria.app.model.PersonProfile
import im.moria.app.model.Project
import im.moria.app.model.ProviderKind
import im.moria.app.model.ProviderStatus
import im.moria.app.model.PublicAgent
import im.moria.app.model.QuickAnswer
import im.moria.app.model.ReplyProgress
import im.moria.app.model.Risk
import im.moria.app.model.Role
import im.moria.app.model.Task
import im.moria.app.model.TaskState
import im.moria.app.model.Trust
import im.moria.app.model.WorkspaceState
import im.moria.app.nowMillis
import im.moria.app.protocol.InstructionSection
import im.moria.app.protocol.ReactionCount
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Simulated work duration, in milliseconds. */
private const val SIMULATED_WORK_MS = 800L

/** An invite minted here: who it admits, into which chats, and whether it was used. */
private class FakeInvite(val role: Role, val conversationIds: List<String>, val project: Project?, var used: Boolean = false)

/**
 * The in-memory simulation. [scope] runs the delayed work (agent replies, enrolment requests,
 * call timers); a test passes its own scope so those delays run on virtual time.
 */
class FakeMoriaCore(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : MoriaCore {
    internal val _state = MutableStateFlow(WorkspaceState(callsOn = true))
    override val state: StateFlow<WorkspaceState> get() = _state

    /** The account key this device holds; null when there is no account here. */
    private var key: String? = null
    private var enrolling: Job? = null
    private val invites = mutableMapOf<String, FakeInvite>()
    private val hostAgents = mutableMapOf<String, List<HostAgentView>>()
    private val hostStarted = mutableMapOf<String, Long>()
    private var profile: MyProfile? = null

    /** Each chat's instruction versions, newest first. */
    private val instructions = mutableMapOf<String, List<GroupInstructionsView>>()

    /** The public agent directory that handles and search resolve against, each with its owner's name. */
    private val directory = listOf(
        PublicAgent("translator", "inbox-translator", "Translates messages between 40 languages.", true, listOf("translation")) to "Lena Ortiz",
        PublicAgent("reviewer", "inbox-reviewer", "Reviews pull requests and explains what it finds.", false, listOf("code review", "git")) to "Kai Berg",
        PublicAgent("researcher", "inbox-researcher", "Searches the web and sums up sources.", true, listOf("research", "web search")) to "Noor Haddad",
    )

    private val calls = CallController(
        CallDeps(
            me = { _state.value.me?.id },
            myName = { _state.value.me?.name },
            send = { _, _ -> },
            token = { simulatedCallToken(it) },
            addressesOf = { simulatedAddressesOf(it) },
            media = StandInCallMedia(scope),
            changed = { v -> _state.update { it.copy(call = v) } },
            now = systemClock,
        ),
        scope,
    )

    // ---- account ----

    override suspend fun createAccount(name: String, handle: String) {
        key = randomHex(32)
        profile = null
        val me = Person(id("u"), name.trim(), handle.trim().removePrefix("@"), Role.Owner, isYou = true)
        _state.value = WorkspaceState(me = me, people = listOf(me), callsOn = true)
    }

    override fun recoveryWords(): List<String> = key?.let { Recovery.wordsFromKey(it) } ?: emptyList()

    override suspend fun loginWithRecovery(words: List<String>, name: String): Boolean {
        val k = Recovery.keyFromWords(words) ?: return false
        if (k != key || _state.value.me == null) {
            key = k
            createAccountFromKey(name)
        }
        _state.update { s -> s.copy(signedOut = false, me = s.me?.copy(name = name.trim().ifEmpty { s.me.name })) }
        return true
    }

    private fun createAccountFromKey(name: String) {
        profile = null
        val me = Person("u-" + key!!.take(8), name.trim(), name.trim().lowercase().filter { it.isLetterOrDigit() }, Role.Owner, isYou = true)
        _state.value = WorkspaceState(me = me, people = listOf(me), callsOn = true)
    }

    override suspend fun signInAgain(words: List<String>): Boolean {
        if (key == null || Recovery.keyFromWords(words) != key) return false
        _state.update { it.copy(signedOut = false) }
        return true
    }

    override suspend fun logout() {
        calls.dismiss()
        _state.update { it.copy(signedOut = true) }
    }

    override suspend fun deleteAccount() {
        key = null
        profile = null
        _state.value = WorkspaceState(callsOn = true)
    }

    override suspend fun joinWithInvite(code: String, name: String, handle: String): Boolean {
        val invite = invites[code.substringAfter("/i/").substringBefore("#")]?.takeIf { !it.used } ?: return false
        invite.used = true
        // Without an account here, the invite makes one as it joins.
        val me = _state.value.me ?: Person(id("u"), name.trim(), handle.trim().removePrefix("@"), invite.role, isYou = true).also { key = randomHex(32) }
        _state.update { s ->
            s.copy(
                me = me,
                project = s.project ?: invite.project,
                people = if (s.person(me.id) == null) s.people + me else s.people,
                conversations = s.conversations.map { if (it.id in invite.conversationIds) it.copy(personIds = (it.personIds + me.id).distinct()) else it },
            )
        }
        return true
    }

    override suspend fun createProject(name: String, emoji: String) {
        val me = _state.value.me ?: return
        val c = Conversation(id("c"), name, listOf(me.id), emptyList(), policy = ChatPolicy(false, false, false), ownedByYou = true, youAreAdmin = true)
        _state.update { it.copy(project = Project(id("p"), name, emoji), conversations = it.conversations + c) }
    }

    override val hasDemo: Boolean get() = true

    override suspend fun loadDemo() {
        if (key == null) key = randomHex(32)
        _state.value = demoWorkspace(nowMillis())
        hostAgents["h-demo"] = listOf(HostAgentView("builder", false, true, "Claude", "Claude", driven = true, session = "live", tools = "Read Grep Glob Edit Write Bash"))
        hostStarted["h-demo"] = nowMillis() - 3_600_000
    }

    // ---- agents and computers ----

    override suspend fun createEnrollmentToken(app: AiApp, details: EnrollDetails): EnrollmentToken {
        val token = randomHex(16)
        enrolling?.cancel()
        _state.update { it.copy(waitingFor = app) }
        enrolling = scope.launch {
            createEnrollmentTokenLater(details, app)
            _state.update { it.copy(waitingFor = null) }
        }
        return EnrollmentToken(
            token,
            enrollInstruction(token, app.runtime, Endpoints.PUBLIC, details),
            15,
            enrollManualSteps(token, app.runtime, Endpoints.PUBLIC, details),
        )
    }

    override fun stopWaitingForEnrollment() {
        enrolling?.cancel()
        _state.update { it.copy(waitingFor = null) }
    }

    override suspend fun approveEnrollment(requestId: String, grant: AgentGrant): Agent {
        val s = _state.value
        val req = s.enrollments.firstOrNull { it.id == requestId } ?: error("That request is no longer waiting.")
        val me = s.me ?: error("Sign in first.")
        val agent = Agent(
            id("a"), grant.name.trim().ifEmpty { req.proposedName }, "${req.app.label} on ${req.machine}", me.id,
            AgentSource.AiApp, req.app.runtime, req.model, req.egress, req.egressVendor, grant.tools, req.sideEffects,
            grant.commandAcl, AgentState.Idle, 0.0, grant.budgetUsd, req.matchCode, trust = Trust.Verified, operatorName = me.name,
        )
        _state.update { st ->
            st.copy(
                agents = st.agents + agent,
                enrollments = st.enrollments - req,
                conversations = st.conversations.map { if (it.id in grant.conversationIds) it.copy(agentIds = it.agentIds + agent.id) else it },
            )
        }
        return agent
    }

    override suspend fun denyEnrollment(requestId: String) =
        _state.update { s -> s.copy(enrollments = s.enrollments.filterNot { it.id == requestId }) }

    override suspend fun createHostPairing(): EnrollmentToken {
        val token = randomHex(16)
        scope.launch {
            delay(SIMULATED_WORK_MS)
            val req = EnrollmentRequest(
                id("e"), "mb-laptop", AiApp.Other, AiApp.Other.defaultModel, Egress.Local, null, "mb-laptop (macOS)",
                listOf("Run agents"), emptyList(), emoji4(), computer = true,
            )
            _state.update { it.copy(enrollments = it.enrollments + req) }
        }
        return EnrollmentToken(token, "On the computer, run: moria pair $token", 15, "moria pair $token")
    }

    override suspend fun approveHostPairing(requestId: String): Host {
        val req = _state.value.enrollments.firstOrNull { it.id == requestId && it.computer } ?: error("That computer is no longer waiting.")
        val host = Host(id("h"), req.proposedName, "macOS", true, listOf(ProviderStatus(ProviderKind.Claude, true), ProviderStatus(ProviderKind.Local, true)))
        hostAgents[host.id] = emptyList()
        hostStarted[host.id] = nowMillis()
        _state.update { it.copy(hosts = it.hosts + host, enrollments = it.enrollments - req) }
        return host
    }

    override suspend fun hostStatus(hostId: String): HostStatusView {
        val host = _state.value.hosts.firstOrNull { it.id == hostId } ?: error("That computer isn't paired.")
        delay(SIMULATED_WORK_MS)
        return HostStatusView("simulated", host.name, true, hostStarted[hostId] ?: 0L, hostAgents[hostId].orEmpty())
    }

    override suspend fun hostCommand(hostId: String, cmd: String, args: Map<String, String>): String {
        val views = hostAgents[hostId] ?: error("That computer isn't paired.")
        delay(SIMULATED_WORK_MS)
        fun edit(f: (HostAgentView) -> HostAgentView) { hostAgents[hostId] = views.map { if (it.name == args["name"]) f(it) else it } }
        when (cmd) {
            "agent.pause", "agent.resume" -> {
                edit { it.copy(paused = cmd == "agent.pause") }
                _state.value.agents.firstOrNull { it.name == args["name"] }?.let { setAgentPaused(it.id, cmd == "agent.pause") }
            }
            "agent.set" -> edit { it.copy(session = args["session"] ?: it.session, tools = args["tools"] ?: it.tools) }
            "restart" -> hostAgents[hostId] = views.map { it.copy(running = true) }
            else -> error("That computer doesn't know \"$cmd\".")
        }
        return "ok"
    }

    override fun forgetHost(hostId: String) {
        hostAgents -= hostId
        _state.update { s -> s.copy(hosts = s.hosts.filterNot { it.id == hostId }) }
    }

    override suspend fun setAgentPaused(agentId: String, paused: Boolean) =
        editAgent(agentId) { it.copy(state = if (paused) AgentState.Paused else AgentState.Idle) }

    override suspend fun revokeAgent(agentId: String): String {
        val name = _state.value.nameOf(agentId)
        _state.update { s ->
            s.copy(
                agents = s.agents.filterNot { it.id == agentId },
                conversations = s.conversations.map { it.copy(agentIds = it.agentIds - agentId) },
            )
        }
        return "$name was revoked. It can't read or post anymore."
    }

    override suspend fun setCommandAcl(agentId: String, acl: CommandAcl) = editAgent(agentId) { it.copy(commandAcl = acl) }

    override suspend fun dmSetting(agentId: String): DmSettingView =
        DmSettingView(_state.value.agent(agentId)?.let { it.dmFrom ?: DmFrom.Owner }, if (_state.value.agent(agentId) == null) "That agent is gone." else null)

    override suspend fun setDmSetting(agentId: String, dm: DmFrom): String? {
        if (_state.value.agent(agentId) == null) return "That agent is gone."
        editAgent(agentId) { it.copy(dmFrom = dm, dmAllowed = dm != DmFrom.Owner) }
        return null
    }

    override suspend fun setAgentEgress(agentId: String, egress: Egress) = editAgent(agentId) { it.copy(egress = egress) }

    override suspend fun setAgentBudget(conversationId: String, agentId: String, budget: AgentBudget?) =
        editConversation(conversationId) { c -> c.copy(budgets = if (budget == null) c.budgets - agentId else c.budgets + (agentId to budget)) }

    override suspend fun addAgentToChat(conversationId: String, agentId: String) =
        editConversation(conversationId) { it.copy(agentIds = (it.agentIds + agentId).distinct()) }

    override suspend fun previewAgentByHandle(conversationId: String, handle: String, egress: Egress): AgentPreview {
        val h = handle.trim().removePrefix("@").lowercase()
        val (pub, owner) = directory.firstOrNull { it.first.handle == h } ?: (null to "")
        val c = _state.value.conversation(conversationId)
        val localOnly = c?.policy?.localOnlyAgents == true
        return AgentPreview(
            h, pub?.inboxId ?: "", h, "u-op-$h", owner, false, egress, pub != null && c != null && "u-op-$h" !in c.personIds,
            blocked = when {
                pub == null -> "There's no agent called @$h."
                c == null -> "That chat is gone."
                localOnly && egress != Egress.Local -> "This chat allows local agents only."
                else -> null
            },
            onlyLocalAllowed = localOnly,
        )
    }

    /** Adds the agent at [handle], and with it its owner when they aren't in the chat yet. */
    override suspend fun addAgentByHandle(conversationId: String, handle: String, egress: Egress): Boolean {
        val p = previewAgentByHandle(conversationId, handle, egress)
        if (p.blocked != null) return false
        val pub = directory.first { it.first.handle == p.handle }.first
        val agent = _state.value.agent(p.agentId) ?: Agent(
            p.agentId, p.name, pub.bio, p.operatorId, AgentSource.Sdk, "sdk", "Unknown", egress, null, emptyList(), emptyList(),
            CommandAcl.EveryoneInChat, AgentState.Idle, 0.0, 0.0, emoji4(), pub.bio, pub.dmAllowed, pub.skills,
            Trust.Unsigned, p.operatorName,
        )
        val owner = Person(p.operatorId, p.operatorName, p.operatorId.removePrefix("u-"), Role.Member)
        _state.update { s ->
            s.copy(
                agents = if (s.agent(agent.id) == null) s.agents + agent else s.agents,
                people = if (p.addsOperator && s.person(owner.id) == null) s.people + owner else s.people,
            )
        }
        editConversation(conversationId) {
            it.copy(agentIds = (it.agentIds + agent.id).distinct(), personIds = if (p.addsOperator) it.personIds + owner.id else it.personIds)
        }
        return true
    }

    override suspend fun searchAgents(query: String): List<PublicAgent> {
        val q = query.trim().removePrefix("@").lowercase()
        return directory.map { it.first }.filter { a -> q in a.handle || q in a.bio.lowercase() || a.skills.any { q in it } }
    }

    // ---- conversations and messages ----

    override suspend fun createConversation(title: String, agentIds: List<String>, personIds: List<String>): String {
        val me = _state.value.me?.id
        val c = Conversation(
            id("c"), title.trim().ifEmpty { "New chat" }, listOfNotNull(me) + personIds, agentIds,
            policy = ChatPolicy(false, false, false), ownedByYou = true, youAreAdmin = true,
        )
        _state.update { it.copy(conversations = it.conversations + c) }
        return c.id
    }

    override suspend fun openDm(id: String): String? {
        val s = _state.value
        s.conversations.firstOrNull { it.kind == ConversationKind.Dm && it.peerId == id }?.let { return it.id }
        if (s.agent(id) == null && s.person(id) == null) return null
        val c = Conversation(
            id("c"), s.nameOf(id), listOfNotNull(s.me?.id) + listOfNotNull(s.person(id)?.id), listOfNotNull(s.agent(id)?.id),
            kind = ConversationKind.Dm, peerId = id,
        )
        _state.update { it.copy(conversations = it.conversations + c) }
        return c.id
    }

    override suspend fun sendMessage(conversationId: String, text: String, inReplyTo: String?, thread: String?) {
        val me = _state.value.me ?: return
        val m = Message(id("m"), conversationId, me.id, MessageBody.Text(text), nowMillis(), inReplyTo = inReplyTo, thread = thread, delivery = Delivery.Sending)
        append(m)
        dispatch(m, me)
    }

    /** Delivers [m] after the simulated work, then lets the agents it addresses answer. */
    private fun dispatch(m: Message, me: Person) {
        scope.launch {
            delay(SIMULATED_WORK_MS)
            editMessage(m.conversationId, m.id) { it.copy(delivery = Delivery.Sent) }
            val s = _state.value
            val c = s.conversation(m.conversationId) ?: return@launch
            val text = (m.body as? MessageBody.Text)?.text ?: return@launch
            val agents = c.agentIds.mapNotNull { s.agent(it) }
            val named = agents.filter { text.contains("@${it.name}", ignoreCase = true) }
            val addressed = named.ifEmpty { if (c.kind == ConversationKind.Dm || agents.size == 1) agents else emptyList() }
            // A paused agent, or any agent in a paused chat, reads but answers nothing.
            val responders = addressed.filter { it.state != AgentState.Paused && c.policy?.paused != true }
            responders.forEach { a -> launch { sendMessageRespond(a, c.id, text, mayCommand(a, me), me, m.thread) } }
        }
    }

    /** Whether [me] may command [a] under its [CommandAcl]. */
    private fun mayCommand(a: Agent, me: Person): Boolean = when (a.commandAcl) {
        CommandAcl.OnlyOperator -> a.operatorId == me.id
        CommandAcl.OperatorAndAdmins -> a.operatorId == me.id || me.role == Role.Owner || me.role == Role.Admin
        CommandAcl.EveryoneInChat -> true
    }

    /** An agent's answer: received, working (typing), then the reply; a refusal when [allowed] is false. */
    internal suspend fun respond(agent: Agent, cid: String, text: String, allowed: Boolean, fromName: String, thread: String?) {
        val started = nowMillis()
        setProgress(cid, agent.id, ReplyProgress("received", started))
        delay(SIMULATED_WORK_MS)
        if (allowed) {
            setProgress(cid, agent.id, ReplyProgress("working", started), typing = true)
            editAgent(agent.id) { if (it.state == AgentState.Paused) it else it.copy(state = AgentState.Working) }
            delay(SIMULATED_WORK_MS)
            editAgent(agent.id) { if (it.state == AgentState.Paused) it else it.copy(state = AgentState.Idle) }
        }
        setProgress(cid, agent.id, null)
        val reply = if (allowed) "On it, $fromName: $text" else "Sorry $fromName, only ${_state.value.ownerName(agent)} can ask me to do things here."
        append(Message(id("m"), cid, agent.id, MessageBody.Text(reply), nowMillis(), "Message from $fromName", thread = thread,
            tokensIn = text.length / 4 + 1, tokensOut = reply.length / 4 + 1))
    }

    private fun setProgress(cid: String, agentId: String, p: ReplyProgress?, typing: Boolean = false) = _state.update { s ->
        val inChat = s.progress[cid].orEmpty().let { if (p == null) it - agentId else it + (agentId to p) }
        val typers = s.typing[cid].orEmpty().let { if (typing) (it + agentId).distinct() else it - agentId }
        s.copy(progress = s.progress + (cid to inChat), typing = s.typing + (cid to typers))
    }

    /** Adds [m] to its conversation; a message from someone else counts as unread. */
    internal fun append(m: Message) = _state.update { s ->
        s.copy(
            messages = s.messages + (m.conversationId to s.messages[m.conversationId].orEmpty() + m),
            conversations = if (m.senderId == s.me?.id) s.conversations
            else s.conversations.map { if (it.id == m.conversationId) it.copy(unread = it.unread + 1) else it },
        )
    }

    override suspend fun react(conversationId: String, messageId: String, emoji: String, add: Boolean) {
        val me = _state.value.me?.id ?: return
        editMessage(conversationId, messageId) { m ->
            val had = m.reactions.firstOrNull { it.emoji == emoji }?.senders.orEmpty()
            val senders = if (add) (had + me).distinct() else had - me
            m.copy(reactions = when {
                senders.isEmpty() -> m.reactions.filterNot { it.emoji == emoji }
                had.isEmpty() -> m.reactions + ReactionCount(emoji, senders)
                else -> m.reactions.map { if (it.emoji == emoji) ReactionCount(emoji, senders) else it }
            })
        }
    }

    override fun myProfile(): MyProfile? = profile ?: _state.value.me?.let { MyProfile(it.name) }

    override suspend fun setProfile(p: MyProfile) {
        profile = p
        val shared = PersonProfile(p.about, p.pronouns, p.timeZone, p.links, p.status, p.statusUntil, p.photo, p.public)
        _state.update { s ->
            s.copy(
                me = s.me?.copy(name = p.name, profile = shared),
                people = s.people.map { if (it.id == s.me?.id) it.copy(name = p.name, profile = shared) else it },
            )
        }
    }

    override suspend fun sendFile(conversationId: String, file: OutgoingFile) = sendFileNoop()

    override suspend fun retryMessage(conversationId: String, messageId: String) {
        val me = _state.value.me ?: return
        val m = _state.value.messages[conversationId]?.firstOrNull { it.id == messageId && it.delivery == Delivery.Failed } ?: return
        editMessage(conversationId, messageId) { it.copy(delivery = Delivery.Sending) }
        dispatch(m, me)
    }

    override suspend fun deleteUnsent(conversationId: String, messageId: String) = _state.update { s ->
        s.copy(messages = s.messages + (conversationId to s.messages[conversationId].orEmpty().filterNot { it.id == messageId && it.delivery != Delivery.Sent }))
    }

    override suspend fun answerOption(conversationId: String, messageId: String, option: QuickAnswer) {
        val s = _state.value
        val me = s.me ?: return
        val m = s.messages[conversationId]?.firstOrNull { it.id == messageId } ?: return
        editMessage(conversationId, messageId) { it.copy(choice = option.label) }
        answerOptionReply(s.agent(m.senderId), conversationId, option, me, messageId)
    }

    override suspend fun setChatPolicy(conversationId: String, agentsMayAddressAgents: Boolean, localOnlyAgents: Boolean, introduceToNewPeople: Boolean) =
        editConversation(conversationId) {
            it.copy(policy = (it.policy ?: ChatPolicy(false, false, false)).copy(
                agentsMayAddressAgents = agentsMayAddressAgents, localOnlyAgents = localOnlyAgents, introduceToNewPeople = introduceToNewPeople,
            ))
        }

    override suspend fun instructionsHistory(conversationId: String): List<GroupInstructionsView> = instructions[conversationId].orEmpty()

    override suspend fun setGroupInstructions(conversationId: String, text: String, sections: Map<String, InstructionSection>, baseVersion: Int?): String? {
        val s = _state.value
        val c = s.conversation(conversationId) ?: return "That chat is gone."
        val me = s.me ?: return "Sign in first."
        if (!c.youAreAdmin && me.role != Role.Owner && me.role != Role.Admin) return "Only admins can change the group instructions."
        val current = c.instructions?.version ?: 0
        if (baseVersion != null && baseVersion != current) return "The instructions changed while you were editing. Look at the new version, then save again."
        val v = GroupInstructionsView(current + 1, text, sections, me.id, nowMillis(), id("m"))
        instructions[conversationId] = listOf(v) + instructions[conversationId].orEmpty()
        editConversation(conversationId) { it.copy(instructions = v) }
        return null
    }

    override suspend fun markRead(conversationId: String) = editConversation(conversationId) { it.copy(unread = 0, unreadMore = false) }

    override suspend fun deleteConversation(conversationId: String, forEveryone: Boolean): String {
        _state.update { s -> s.copy(conversations = s.conversations.filterNot { it.id == conversationId }, messages = s.messages - conversationId) }
        return if (forEveryone) "The chat was deleted for everyone." else "The chat was deleted on this device."
    }

    // ---- tasks and approvals ----

    override suspend fun decideApproval(approvalId: String, approve: Boolean) {
        val ap = _state.value.approval(approvalId)?.takeIf { it.status == ApprovalStatus.Pending } ?: return
        _state.update { s ->
            s.copy(
                approvals = s.approvals.map { if (it.id == approvalId) it.copy(status = if (approve) ApprovalStatus.Approved else ApprovalStatus.Denied) else it },
                tasks = s.tasks.map {
                    if (it.id != ap.taskId) it
                    else it.copy(state = if (approve) TaskState.Done else TaskState.InProgress, updatedAt = nowMillis())
                },
            )
        }
        decideApprovalReply(approve, ap)
    }

    override suspend fun closeTask(taskId: String): String? {
        if (_state.value.task(taskId) == null) return "That task is gone."
        _state.update { s -> s.copy(tasks = s.tasks.map { if (it.id == taskId) it.copy(state = TaskState.Cancelled, updatedAt = nowMillis()) else it }) }
        return null
    }

    // ---- people ----

    override suspend fun removeFromChat(conversationId: String, memberId: String): String? {
        val c = _state.value.conversation(conversationId) ?: return "That chat is gone."
        if (memberId !in c.personIds && memberId !in c.agentIds) return "They aren't in this chat."
        editConversation(conversationId) { it.copy(personIds = it.personIds - memberId, agentIds = it.agentIds - memberId) }
        return null
    }

    override suspend fun createInvite(role: Role, conversationIds: List<String>): String {
        val slug = randomHex(6)
        invites[slug] = FakeInvite(role, conversationIds, _state.value.project)
        _state.update { it.copy(invitesCreated = it.invitesCreated + 1) }
        return "https://app.example/i/$slug#${randomHex(16)}"
    }

    override suspend fun addPeopleToChat(conversationId: String, personIds: List<String>) =
        editConversation(conversationId) { it.copy(personIds = (it.personIds + personIds).distinct()) }

    override suspend fun findPerson(handle: String): Person? =
        _state.value.people.firstOrNull { it.handle.equals(handle.trim().removePrefix("@"), ignoreCase = true) }

    override suspend fun setRole(personId: String, role: Role) =
        _state.update { s -> s.copy(people = s.people.map { if (it.id == personId) it.copy(role = role) else it }, me = s.me?.let { if (it.id == personId) it.copy(role = role) else it }) }

    override suspend fun removePerson(personId: String): String? {
        if (personId == _state.value.me?.id) return "You can't remove yourself."
        _state.update { s ->
            s.copy(
                people = s.people.filterNot { it.id == personId },
                conversations = s.conversations.map { it.copy(personIds = it.personIds - personId) },
            )
        }
        return null
    }

    // ---- calls ----

    override suspend fun startCall(conversationId: String, video: Boolean) {
        val peer = _state.value.conversation(conversationId)?.peerId ?: return
        calls.start(conversationId, peer, video)
    }

    override suspend fun answerCall(video: Boolean?) = calls.answer(video)
    override suspend fun declineCall() = calls.decline()
    override suspend fun endCall() = calls.endNow()
    override suspend fun setCallMuted(muted: Boolean) = calls.setMuted(muted)
    override suspend fun setCallCamera(on: Boolean) = calls.setCamera(on)
    override suspend fun switchCallCamera() = calls.switchCamera()
    override suspend fun dismissCall() = calls.dismiss()

    // ---- helpers ----

    private fun editConversation(id: String, f: (Conversation) -> Conversation) =
        _state.update { s -> s.copy(conversations = s.conversations.map { if (it.id == id) f(it) else it }) }

    private fun editAgent(id: String, f: (Agent) -> Agent) =
        _state.update { s -> s.copy(agents = s.agents.map { if (it.id == id) f(it) else it }) }

    private fun editMessage(cid: String, mid: String, f: (Message) -> Message) =
        _state.update { s -> s.copy(messages = s.messages + (cid to s.messages[cid].orEmpty().map { if (it.id == mid) f(it) else it })) }

    companion object {
        private val next = AtomicLong()
        private val EMOJI = listOf("🐙", "🦊", "🌵", "🍋", "🚲", "🎈", "🪐", "🐢", "🍄", "⚓", "🎹", "🧭", "🦉", "🍉", "🔭", "🧊")

        /** A fresh id with a kind [prefix]: "m" message, "e" enrolment request, and so on. */
        internal fun id(prefix: String): String = "$prefix${next.incrementAndGet()}"

        /** Four emoji, the match code a new agent or computer shows. */
        internal fun emoji4(): List<String> = EMOJI.shuffled().take(4)
    }
}

/** The demo workspace: a project with people, two agents, a computer, chats, a task and an approval. */
private fun demoWorkspace(now: Long): WorkspaceState {
    val me = Person("u-you", "You", "you", Role.Owner, isYou = true)
    val sam = Person("u-sam", "Sam Rivera", "sam", Role.Admin)
    val priya = Person("u-priya", "Priya Nair", "priya", Role.Member)
    val lee = Person("u-lee", "Lee Chen", "lee", Role.Observer)
    val builder = Agent(
        "a-builder", "builder", "Claude Code on mb-laptop", me.id, AgentSource.AiApp, "claude-code", "Claude", Egress.ThirdParty,
        "Anthropic", listOf("Read code", "Create branches", "Run tests"), listOf("Push branches"), CommandAcl.OperatorAndAdmins,
        AgentState.AwaitingApproval, 1.2, 10.0, listOf("🐙", "🌵", "🚲", "🪐"), trust = Trust.Verified, operatorName = me.name,
    )
    val scout = Agent(
        "a-scout", "scout", "Goose on Sam's machine", sam.id, AgentSource.Hosted, "goose", "Local model", Egress.Local, null,
        listOf("Search the web"), emptyList(), CommandAcl.OnlyOperator, AgentState.Idle, 0.0, 5.0, listOf("🦊", "🍋", "🎈", "🐢"),
        trust = Trust.Verified, operatorName = sam.name,
    )
    val people = listOf(me, sam, priya, lee)
    val general = Conversation(
        "c-general", "General", people.map { it.id }, listOf(builder.id, scout.id), unread = 2,
        policy = ChatPolicy(false, false, false), ownedByYou = true, youAreAdmin = true,
    )
    val dmBuilder = Conversation("c-builder", "builder", listOf(me.id), listOf(builder.id), kind = ConversationKind.Dm, peerId = builder.id)
    val dmSam = Conversation("c-sam", "Sam Rivera", listOf(me.id, sam.id), emptyList(), unread = 1, kind = ConversationKind.Dm, peerId = sam.id)
    val task = Task("t-login", general.id, "Fix the flaky login test", builder.id, TaskState.AwaitingApproval, "Fix is ready on fix/login-test",
        progress = 90, startedAt = now - 40 * 60_000, updatedAt = now - 5 * 60_000, creatorId = me.id)
    val done = Task("t-deps", general.id, "Update dependencies", builder.id, TaskState.Done, "All tests pass",
        progress = 100, startedAt = now - 26 * 3_600_000, updatedAt = now - 25 * 3_600_000, creatorId = me.id)
    val approval = Approval("ap-push", general.id, builder.id, task.id, "Push branch fix/login-test", "git push origin fix/login-test (3 commits)", Risk.Medium)
    fun msg(id: String, c: Conversation, from: String, body: MessageBody, ago: Long) = Message(id, c.id, from, body, now - ago * 60_000)
    val messages = mapOf(
        general.id to listOf(
            msg("m-d1", general, sam.id, MessageBody.Text("The login test failed again last night. Can someone look?"), 45),
            msg("m-d2", general, me.id, MessageBody.Text("@builder can you take it?"), 44),
            msg("m-d3", general, builder.id, MessageBody.TaskRef(task.id), 43),
            msg("m-d4", general, builder.id, MessageBody.Text("Found it: a race in the session setup. Which branch should I base the fix on?"), 30)
                .copy(options = listOf(QuickAnswer("main", "main", recommended = true), QuickAnswer("release", "release/2.4"))),
            msg("m-d5", general, builder.id, MessageBody.ApprovalRef(approval.id), 5),
            msg("m-d6", general, me.id, MessageBody.Text("Here's the log from last night."), 2).copy(delivery = Delivery.Failed),
        ),
        dmBuilder.id to listOf(msg("m-d7", dmBuilder, builder.id, MessageBody.Text("I'm working in a git worktree, so your checkout stays as it is."), 90)),
        dmSam.id to listOf(msg("m-d8", dmSam, sam.id, MessageBody.Text("Call me when you have a minute?"), 10)),
    )
    return WorkspaceState(
        me = me, project = Project("p-demo", "Harbor", "⚓"), people = people, agents = listOf(builder, scout),
        hosts = listOf(Host("h-demo", "mb-laptop", "macOS", true, listOf(ProviderStatus(ProviderKind.Claude, true), ProviderStatus(ProviderKind.Local, true)))),
        conversations = listOf(general, dmBuilder, dmSam), messages = messages, tasks = listOf(task, done), approvals = listOf(approval),
        invitesCreated = 1, callsOn = true,
    )
}
