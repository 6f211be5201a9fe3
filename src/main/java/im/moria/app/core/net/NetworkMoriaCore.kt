/*
 * The network core: MoriaCore over a NetTransport (messaging), a DirectoryApi (handles, invites,
 * enrolments, blobs) and a KeyStore (keys on this device). It rebuilds the WorkspaceState under
 * its lock from the groups, their messages and the protocol folds. Also holds the shared
 * constants: timing limits, user-facing error texts, byte sizes, the task states counted as
 * unfinished and the stored keys tied to a wallet rotation, plus a Base64 decoder that returns
 * null instead of throwing.
 */
package im.moria.app.core.net

import im.moria.app.core.CallController
import im.moria.app.core.CallDeps
import im.moria.app.core.CallMedia
import im.moria.app.core.Box
import im.moria.app.core.DeviceLink
import im.moria.app.core.FileBox
import im.moria.app.core.LinkOffer
import im.moria.app.core.LinkPreview
import im.moria.app.core.PasskeyInfo
import im.moria.app.core.boxKeyFor
import im.moria.app.core.StandInCallMedia
import im.moria.app.core.MoriaCore
import im.moria.app.core.OutgoingFile
import im.moria.app.core.Recovery
import im.moria.app.core.RotationFailed
import im.moria.app.core.RotationResult
import im.moria.app.core.hexToBytes
import im.moria.app.core.invitePayload
import im.moria.app.model.Agent
import im.moria.app.model.AgentBudget
import im.moria.app.model.AgentGrant
import im.moria.app.model.AgentPhotoSetting
import im.moria.app.model.AgentPreview
import im.moria.app.model.AgentSource
import im.moria.app.model.AgentState
import im.moria.app.model.Approval
import im.moria.app.model.ApprovalStatus
import im.moria.app.model.CallView
import im.moria.app.model.AiApp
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
import im.moria.app.model.FileKind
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
import im.moria.app.model.PublicAgent
import im.moria.app.model.QuickAnswer
import im.moria.app.model.ReplyProgress
import im.moria.app.model.Risk
import im.moria.app.model.Role
import im.moria.app.model.Task
import im.moria.app.model.TaskState
import im.moria.app.model.WorkspaceState
import im.moria.app.protocol.AgentEntry
import im.moria.app.protocol.Body
import im.moria.app.protocol.ContentTypeApproval
import im.moria.app.protocol.ContentTypeTask
import im.moria.app.protocol.foldApprovals
import im.moria.app.protocol.foldTasks
import im.moria.app.protocol.Authorizer
import im.moria.app.protocol.HostReply
import im.moria.app.protocol.encodeCall
import im.moria.app.protocol.callLine
import im.moria.app.protocol.FoldInput
import im.moria.app.protocol.foldCalls
import im.moria.app.protocol.ContentTypeCall
import im.moria.app.protocol.ContentTypeAgentMessage
import im.moria.app.protocol.ContentTypeFile
import im.moria.app.protocol.ContentTypeGroupInstructions
import im.moria.app.protocol.ContentTypeHostControl
import im.moria.app.protocol.ContentTypeId
import im.moria.app.protocol.ContentTypePresence
import im.moria.app.protocol.ContentTypeProfile
import im.moria.app.protocol.ContentTypeReaction
import im.moria.app.protocol.DeleteChat
import im.moria.app.protocol.DeletePlan
import im.moria.app.protocol.DeleteStep
import im.moria.app.protocol.EncodedAgentMessage
import im.moria.app.protocol.FileMessage
import im.moria.app.protocol.GroupInfo
import im.moria.app.protocol.GroupInstructions
import im.moria.app.protocol.GroupPolicy
import im.moria.app.protocol.InstructionSection
import im.moria.app.protocol.InstructionsEvent
import im.moria.app.protocol.MAX_INSTRUCTIONS_CHARS
import im.moria.app.protocol.ProfileFields
import im.moria.app.protocol.ProfileLink
import im.moria.app.protocol.ProfilePhoto
import im.moria.app.protocol.ProfileStatus
import im.moria.app.protocol.QuickOption
import im.moria.app.protocol.Reaction
import im.moria.app.protocol.ReactionEvent
import im.moria.app.protocol.RemovalGroup
import im.moria.app.protocol.RemovalPlan
import im.moria.app.protocol.canonical
import im.moria.app.protocol.checkPhotoSig
import im.moria.app.protocol.currentInstructions
import im.moria.app.protocol.deletePlan
import im.moria.app.protocol.encodeFileMessage
import im.moria.app.protocol.encodeGroupInstructions
import im.moria.app.protocol.encodeHostControlRequest
import im.moria.app.protocol.encodeProfile
import im.moria.app.protocol.encodeReaction
import im.moria.app.protocol.fileFallback
import im.moria.app.protocol.foldReactions
import im.moria.app.protocol.instructionsFallback
import im.moria.app.protocol.instructionsHistory
import im.moria.app.protocol.instructionsLength
import im.moria.app.protocol.parseFileMessage
import im.moria.app.protocol.parseGroupInfo
import im.moria.app.protocol.parseGroupInstructions
import im.moria.app.protocol.parseHostReply
import im.moria.app.protocol.parsePresence
import im.moria.app.protocol.parseReaction
import im.moria.app.protocol.readProfile
import im.moria.app.protocol.removalPlan
import im.moria.app.protocol.serializeGroupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

private const val PUBLISH_TIMEOUT_MS = 20_000L
private const val POLL_MS = 5_000L
private const val NOT_CONNECTED = "Not connected yet. Check your connection and try again."
private const val CHECK_FAILED = "Couldn't check your account"

private const val KEY_BYTES = 32
private const val FOLDER_BYTES = 4

/**
 * Nanoseconds per millisecond, for converting nanosecond timestamps to milliseconds.
 */
private const val NS_PER_MS = 1_000_000L
/**
 * Ten minutes in milliseconds: 10 × 60 × 1,000 = 600,000.
 */
private const val STUCK_MS = 10 * 60 * 1_000L
private const val HEAL_MAX = 5_000
internal val STILL_OPEN = setOf(TaskState.Open, TaskState.InProgress, TaskState.AwaitingApproval)

private const val WINDOW = 200

/** Stored keys that belong to a wallet rotation. */
internal val ROTATION_KEYS = listOf("dbdir", "wallet.next", "dbkey.next", "dbdir.next", "rotation.dir", "rotation.cards")

/** Stored keys that name this account's project; a linked device receives them too, deleting the account clears them. */
private val PROJECT_KEYS = listOf("project.id", "project.name", "project.emoji")

/** The bytes of [s] decoded as Base64, or null if [s] isn't valid Base64. */
@OptIn(ExperimentalEncodingApi::class)
internal fun b64OrNull(s: String): ByteArray? =
    try { Base64.decode(s) } catch (_: Throwable) { null }

/**
 * The real core. [directory] is null where no directory is configured; [store] keeps the keys.
 * Nothing runs until [start] (or an account call) connects.
 */
class NetworkMoriaCore(
    internal val transport: NetTransport,
    internal val directory: DirectoryApi?,
    private val store: KeyStore,
    private val endpoints: Endpoints = Endpoints.PUBLIC,
    private val appVersion: String = "moria-desktop",
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val now: () -> Long = ::currentTimeMillis,
    media: CallMedia = StandInCallMedia(scope),
) : MoriaCore {
    /** Keys staged for a rotation: the new account key, its database key and folder. */
    class Pending(val key: String, val dbKey: String, val dbDir: String)

    internal val tag = "moria-net"
    internal val lock = Mutex()
    internal var firstLoad = true
    internal val handles = HashMap<String, String>()
    internal val handleMissAt = HashMap<String, Long>()

    private val _state = MutableStateFlow(WorkspaceState())
    override val state: StateFlow<WorkspaceState> = _state.asStateFlow()
    override val directoryUrl: String get() = endpoints.directory

    private var me: String? = null
    private val groups = LinkedHashMap<String, NetGroup>()
    private val raw = HashMap<String, MutableList<NetMessage>>()
    private val cursors = HashMap<String, Long>()
    private val unsent = LinkedHashMap<String, Message>()
    private var enrollments: List<DirectoryApi.Enrollment> = emptyList()
    private var waitingFor: AiApp? = null
    private var invitesCreated = 0
    private var signedOut = false
    private val files = FileCache()
    private val photoChecked = HashMap<String, Boolean>()
    private var stream: NetStream? = null
    private var loop: Job? = null
    internal var scheduled = Long.MAX_VALUE
    private var callView: CallView? = null
    private var callsOn = false

    private val calls = CallController(
        CallDeps(
            me = { me },
            myName = { store["name"] },
            send = { gid, body -> val c = encodeCall(body); await<String> { transport.send(gid, c, it) } },
            token = { (directory ?: throw TransportException(NOT_CONNECTED)).callToken(it) },
            addressesOf = { lookupAddresses(this, it) },
            media = media,
            changed = { v -> callView = v; _state.update { it.copy(call = v) } },
            now = now,
            ring = { callId, kind, to -> directory?.ring(callId, kind, to) },
        ),
        scope,
    )

    init {
        // An account signed out on this device stays signed out until it signs in again.
        if (store["wallet"] != null && store["signedout"] != null) {
            signedOut = true
            _state.value = WorkspaceState(signedOut = true)
        }
    }

    // ---- connection -------------------------------------------------------------------------

    /** Connects with the stored account key, if there is one and it isn't signed out, and starts syncing. */
    suspend fun start(): Boolean {
        val key = store["wallet"] ?: return false
        if (store["signedout"] != null) return false
        val dbKey = store["dbkey"] ?: randomHex(KEY_BYTES).also { store["dbkey"] = it }
        val dir = store["dbdir"] ?: randomHex(FOLDER_BYTES).also { store["dbdir"] = it }
        transport.setDatabaseFolder(store.dbFolder(dir))
        suspendCancellableCoroutine { c ->
            transport.connect(key, dbKey, endpoints.api, endpoints.history, appVersion) { err, _ ->
                if (err != null) c.resumeWithException(TransportException(err)) else c.resume(Unit)
            }
        }
        me = await<NetInboxState> { transport.inboxState(it) }.inboxId
        signedOut = false
        openStream()
        refresh(reload = true)
        callsOn = runCatching { directory?.callsAvailable() == true }.getOrDefault(false)
        loop?.cancel()
        loop = scope.launch { while (isActive) { delay(POLL_MS); runCatching { poll() }.onFailure { logWarn(tag, "poll", it) } } }
        return true
    }

    /** Streams every new message; a stream that breaks is opened again and what it missed is read. */
    private fun openStream() {
        stream?.cancel()
        stream = transport.streamAllMessages(::onMessage) { err ->
            if (err != null && me != null && !signedOut) scope.launch {
                logWarn(tag, "stream closed: $err")
                delay(POLL_MS)
                openStream()
                heal()
            }
        }
    }

    /** Reads, per group, up to [HEAL_MAX] messages newer than the last one seen. */
    private suspend fun heal() {
        for ((gid, after) in lock.withLock { HashMap(cursors) }) {
            runCatching { await<List<NetMessage>> { transport.messages(gid, HEAL_MAX, 0, after, false, it) } }
                .onSuccess { it.forEach(::onMessage) }
        }
    }

    private fun myId(): String = me ?: throw TransportException(NOT_CONNECTED)

    private fun onMessage(m: NetMessage) {
        scope.launch {
            if (m.contentType == ContentTypeCall) callBodyOf(m)?.let { calls.onSignal(m.groupId, m.senderInboxId, it, m.sentAtNs / NS_PER_MS) }
            val known = lock.withLock {
                val list = raw.getOrPut(m.groupId) { mutableListOf() }
                if (list.none { it.id == m.id }) { list += m; list.sortWith(NetMessageSentAtComparator()) }
                unsent.remove(m.id)
                groups.containsKey(m.groupId).also { if (it) rebuild() }
            }
            if (!known) refresh(reload = false)
        }
    }

    /** Lists the groups, reads each one's window and rebuilds. */
    suspend fun refresh(reload: Boolean) {
        val fresh = await<List<NetGroup>> { transport.listGroups(it) }.filter { store["denied.${it.id}"] == null }
        val windows = loadAllGroups(fresh, this, reload, lock.withLock { HashMap(cursors) })
        lock.withLock {
            groups.clear()
            for ((g, window, _) in windows) {
                groups[g.id] = g
                val list = raw.getOrPut(g.id) { mutableListOf() }
                val have = list.mapTo(HashSet()) { it.id }
                list += window.filter { it.id !in have }
                list.sortWith(NetMessageSentAtComparator())
                list.lastOrNull()?.let { cursors[g.id] = it.sentAtNs }
                list.forEach { unsent.remove(it.id) }
            }
            firstLoad = false
            rebuild()
        }
        val unknown = lock.withLock { unknownSenders() }
        if (unknown.isNotEmpty()) resolveUnknown(unknown, now())
        verifyPhotos()
    }

    /** Checks each agent photo's signature once; only photos signed by the agent are shown. */
    private suspend fun verifyPhotos() {
        val todo = lock.withLock { agentIds().filter { (id, a) -> a.photo != null && "$id:${a.photo.sha256}" !in photoChecked } }
        if (todo.isEmpty()) return
        for ((id, a) in todo) {
            val ok = checkPhotoSig(a, id, VerifiedPhotoAddressLookup(this)::invoke, VerifiedPhotoSignerRecovery(this)::invoke)
            lock.withLock { photoChecked["$id:${a.photo!!.sha256}"] = ok }
        }
        lock.withLock { rebuild() }
    }

    /** The newest [WINDOW] messages of [g], oldest first, and those of them newer than [cursor]. */
    internal suspend fun readWindow(g: NetGroup, cursor: Long?): Triple<NetGroup, List<NetMessage>, List<NetMessage>> {
        val page = await<List<NetMessage>> { transport.messages(g.id, WINDOW, 0, 0, true, it) }
            .sortedWith(OldestFirst())
        return Triple(g, page, page.filter { cursor == null || it.sentAtNs > cursor })
    }

    internal suspend fun addressesOf(inboxId: String): List<String> =
        await<List<String>> { transport.addressesOf(inboxId, it) }

    /** One round of the background loop: sync, reload, enrolments, and admitting joiners. */
    internal suspend fun poll() {
        if (me == null) return
        runCatching { awaitDone { transport.syncAll(it) } }
        refresh(reload = false)
        val dir = directory ?: return
        val pendingNow = dir.pendingEnrollments()
        lock.withLock { enrollments = pendingNow; if (pendingNow.isNotEmpty()) waitingFor = null; rebuild() }
        for (j in dir.pendingJoins()) admit(j)
    }

    /** Adds someone who redeemed one of my invites to the chats it names, then closes the join. */
    private suspend fun admit(j: DirectoryApi.Join) {
        val o = runCatching { Json.parseToJsonElement(j.payload).jsonObject }.getOrNull() ?: return
        val role = o["role"]?.jsonPrimitive?.contentOrNull
        val ids = (o["groups"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
        j.name?.let { store["name.${j.inboxId}"] = it }
        for (gid in ids) {
            if (!groups.containsKey(gid)) continue
            runCatching { awaitDone { transport.addMembers(gid, listOf(j.inboxId), it) } }
            if (role == Role.Admin.name.lowercase()) runCatching { awaitDone { transport.addAdmin(gid, j.inboxId, it) } }
        }
        directory?.finishJoin(j.id)
        refresh(reload = false)
    }

    // ---- the workspace ------------------------------------------------------------------------

    private fun info(g: NetGroup): GroupInfo? = parseGroupInfo(g.appData)

    private fun agentIds(): Map<String, AgentEntry> =
        groups.values.mapNotNull { info(it)?.agents }.fold(HashMap()) { acc, m -> acc.apply { putAll(m) } }

    private fun profiles(): Map<String, ProfileFields> {
        val out = HashMap<String, ProfileFields>()
        for (m in raw.values.flatten().filter { it.contentType == ContentTypeProfile }.sortedWith(NetMessageSentAtComparator())) {
            readProfile(m.text, sha256HexWith(FileBox), decodeB64)?.let { out[m.senderInboxId] = it }
        }
        return out
    }

    private fun nameOf(id: String, prof: Map<String, ProfileFields>): String =
        (if (id == me) store["name"] else null) ?: prof[id]?.name ?: store["name.$id"] ?: handles[id] ?: id.take(8)

    private fun unknownSenders(): List<String> {
        val t = now()
        val agents = agentIds()
        return groups.values.flatMap { it.members }.distinct().filter {
            it != me && it !in handles && it !in agents && (handleMissAt[it]?.let { at -> t - at > STUCK_MS } ?: true)
        }
    }

    private fun roleIn(g: NetGroup?, id: String): Role = when {
        g == null -> Role.Member
        id in g.superAdmins -> Role.Owner
        id in g.admins -> Role.Admin
        else -> Role.Member
    }

    /** Builds the workspace from groups, messages and folds. Call under [lock]. */
    internal fun rebuild() {
        val mine = me
        val prof = profiles()
        val registry = agentIds()
        val projectGroup = store["project.id"]?.let { groups[it] }
        val t = now()
        val messages = HashMap<String, MutableList<Message>>()
        val convs = ArrayList<Conversation>()
        var nextExpiry = Long.MAX_VALUE
        val typing = HashMap<String, List<String>>()
        val tasks = ArrayList<Task>()
        val approvals = ArrayList<Approval>()
        val progress = HashMap<String, Map<String, ReplyProgress>>()
        for (g in groups.values) {
            val gi = info(g)
            val msgs = raw[g.id].orEmpty()
            val reactions = foldReactions(msgs.filter { it.contentType == ContentTypeReaction }
                .map { ReactionEvent(it.id, it.senderInboxId, it.sentAtNs / NS_PER_MS, parseReaction(it.text)) })
            val list = msgs.mapNotNull { toMessage(it, g.id) }
                .map { m -> reactions[m.id]?.let { m.copy(reactions = it) } ?: m }.toMutableList()
            list += foldCalls(bodies(msgs, ContentTypeCall)) { it in registry }.map { r ->
                Message(r.inviteId, g.id, r.caller, MessageBody.Call(callLine(r, mine ?: "", t), r.media == "video"), r.startedAt)
            }
            // Tasks and approvals become records, each shown once in the transcript where it began.
            val auth = object : Authorizer { override fun isAgent(inboxId: String) = inboxId in registry }
            val taskFold = foldTasks(bodies(msgs, ContentTypeTask), auth)
            for (r in taskFold.tasks.values) {
                tasks += Task(r.taskId, g.id, r.title, r.assignee, taskState(r.state), r.note ?: r.result?.summary ?: "", r.progress,
                    r.createdAt, r.updatedAt, r.parent, r.links.orEmpty(), r.creator)
                r.events.firstOrNull()?.let { list += Message(it.id, g.id, r.creator, MessageBody.TaskRef(r.taskId), it.sentAt) }
            }
            for (r in foldApprovals(bodies(msgs, ContentTypeApproval), auth, t).approvals.values) {
                approvals += Approval(r.approvalId, g.id, r.requester, r.taskId, r.action, r.preview ?: r.action,
                    Risk.entries.firstOrNull { it.name.equals(r.risk, true) } ?: Risk.Medium,
                    when (r.state) { "approved" -> ApprovalStatus.Approved; "pending" -> ApprovalStatus.Pending; else -> ApprovalStatus.Denied },
                    r.links.orEmpty())
                list += Message(r.approvalId, g.id, r.requester, MessageBody.ApprovalRef(r.approvalId), r.requestedAt)
                if (r.state == "pending") nextExpiry = minOf(nextExpiry, r.expiresAt)
            }
            list.sortBy { it.at }
            list += unsent.values.filter { it.conversationId == g.id }
            messages[g.id] = list
            // Each sender's newest presence counts, until its time to live runs out.
            for (p in msgs.filter { it.contentType == ContentTypePresence }.groupBy { it.senderInboxId }.values.map { it.last() }) {
                val pr = parsePresence(p.text) ?: continue
                val until = p.sentAtNs / NS_PER_MS + pr.ttlMs
                if (pr.state == "typing" && until > t) {
                    typing[g.id] = typing[g.id].orEmpty() + p.senderInboxId
                    progress[g.id] = progress[g.id].orEmpty() + (p.senderInboxId to ReplyProgress(pr.stage, pr.startedAt, pr.queued))
                    nextExpiry = minOf(nextExpiry, until)
                }
            }
            val readAt = store["read.${g.id}"]?.toLongOrNull() ?: 0L
            val unread = list.count { it.senderId != mine && it.at > readAt }
            val ins = currentInstructions(instructionEvents(msgs)) { it in g.admins || it in g.superAdmins }
            val others = g.members.filter { it != mine }
            convs += Conversation(
                id = g.id,
                title = if (g.dm) others.firstOrNull()?.let { nameOf(it, prof) } ?: g.name else g.name,
                personIds = g.members.filter { it !in registry },
                agentIds = g.members.filter { it in registry },
                unread = unread,
                policy = gi?.policy?.let { ChatPolicy(it.agentsMayAddressAgents, it.localOnlyAgents, it.paused, it.introduceToNewPeople) },
                kind = if (g.dm) ConversationKind.Dm else ConversationKind.Group,
                peerId = if (g.dm) others.firstOrNull() else null,
                budgets = gi?.agents.orEmpty().mapNotNull { (id, a) ->
                    if (a.budgetTokens != null && a.budgetPer != null) id to AgentBudget(a.budgetTokens, a.budgetPer) else null
                }.toMap(),
                ownedByYou = mine != null && mine in g.superAdmins,
                instructions = ins?.body?.let { GroupInstructionsView(it.version, it.text, it.agents, ins.sender, it.at, ins.id) },
                youAreAdmin = mine != null && (mine in g.admins || mine in g.superAdmins),
            )
        }
        convs.sortWith(MostRecentFirst(messages))
        val people = groups.values.flatMap { it.members }.distinct().filter { it !in registry }.map { id ->
            Person(id, nameOf(id, prof), handles[id] ?: (if (id == mine) store["handle"] else null) ?: "",
                roleIn(projectGroup ?: groups.values.firstOrNull { id in it.members }, id), isYou = id == mine,
                profile = prof[id]?.let { PersonProfile(it.about, it.pronouns, it.timeZone, it.links.orEmpty().map { l -> l.url to (l.label ?: "") }, it.status?.text, it.status?.until, it.photo?.data, it.public ?: true) })
        }
        val agents = registry.map { (id, a) -> toAgent(id, a) }
        _state.value = WorkspaceState(
            me = mine?.let { id -> people.firstOrNull { it.id == id } ?: Person(id, store["name"] ?: "", store["handle"] ?: "", Role.Owner, isYou = true) },
            project = store["project.name"]?.let { Project(store["project.id"] ?: "", it, store["project.emoji"] ?: "") },
            people = people,
            agents = agents,
            hosts = hosts(),
            conversations = convs,
            messages = messages,
            tasks = tasks,
            approvals = approvals,
            enrollments = enrollments.map(::toRequest),
            waitingFor = waitingFor,
            invitesCreated = invitesCreated,
            typing = typing,
            progress = progress,
            call = callView,
            callsOn = callsOn,
            signedOut = signedOut,
        )
        if (nextExpiry < scheduled) {
            scheduled = nextExpiry
            scope.launch { rebuildAfterDelay(now()); scheduled = Long.MAX_VALUE }
        }
    }

    private fun instructionEvents(msgs: List<NetMessage>) = msgs.filter { it.contentType == ContentTypeGroupInstructions }
        .map { InstructionsEvent(it.id, it.senderInboxId, it.sentAtNs / NS_PER_MS, parseGroupInstructions(it.text)) }

    private fun bodies(msgs: List<NetMessage>, type: ContentTypeId) = msgs.filter { it.contentType == type }
        .mapNotNull { m -> callBodyOf(m)?.let { FoldInput(m.id, m.senderInboxId, m.sentAtNs / NS_PER_MS, it) } }

    private fun taskState(wire: String): TaskState = when (wire) {
        "running", "in_progress" -> TaskState.InProgress
        "awaiting_approval", "blocked" -> TaskState.AwaitingApproval
        "done" -> TaskState.Done
        "failed" -> TaskState.Failed
        "cancelled" -> TaskState.Cancelled
        else -> TaskState.Open
    }

    private fun callBodyOf(m: NetMessage): Body? = runCatching { Body(Json.parseToJsonElement(m.text).jsonObject) }.getOrNull()

    private fun toMessage(m: NetMessage, gid: String): Message? {
        val at = m.sentAtNs / NS_PER_MS
        return when (m.contentType) {
            ContentTypeAgentMessage -> {
                val b = callBodyOf(m) ?: return null
                val opts = (b.fields["options"] as? JsonArray)?.map { QuickOption.decode(it as? JsonObject) }.orEmpty()
                val usage = b.obj("usage")?.let(::Body)
                Message(m.id, gid, m.senderInboxId, MessageBody.Text(b.str("text") ?: return null), at,
                    trigger = b.str("trigger"), inReplyTo = b.str("inReplyTo"),
                    tokensIn = usage?.int("input"), tokensOut = usage?.int("output"),
                    options = opts.map { QuickAnswer(it.id, it.label, it.recommended == true) },
                    choice = b.str("choice"), thread = b.str("thread"))
            }
            ContentTypeFile -> parseFileMessage(m.text)?.let { f ->
                Message(m.id, gid, m.senderInboxId, MessageBody.File(FileKind.entries.firstOrNull { it.name.equals(f.kind, true) } ?: FileKind.File,
                    f.name, f.mime ?: "application/octet-stream", f.size, f.durationMs, f.transcript, f.caption, f.width, f.height, f.thumbnail), at)
            }
            null -> Message(m.id, gid, m.senderInboxId, MessageBody.Text(m.text), at)
            // Content this client doesn't fold, such as tasks and approvals, shows its fallback text.
            in FOLDED -> null
            else -> m.fallback?.let { Message(m.id, gid, m.senderInboxId, MessageBody.Notice(it), at) }
        }
    }

    private fun toAgent(id: String, a: AgentEntry): Agent {
        val paused = groups.values.filter { id in it.members }.let { gs -> gs.isNotEmpty() && gs.all { info(it)?.policy?.paused == true } }
        val photo = a.photo?.takeIf { photoChecked["$id:${it.sha256}"] == true }
        return Agent(
            id = id, name = a.name, description = a.bio ?: "", operatorId = a.operator, source = AgentSource.AiApp,
            runtime = a.runtime ?: "", model = a.model ?: "", egress = egressOf(a.egress), egressVendor = null,
            tools = emptyList(), sideEffects = emptyList(), commandAcl = aclOf(a.commandsFrom),
            state = if (paused) AgentState.Paused else AgentState.Idle, spentTodayUsd = 0.0, budgetUsd = 0.0,
            fingerprint = emptyList(), bio = a.bio ?: "", dmAllowed = a.dm != null && a.dm != DmFrom.Owner.wire,
            skills = a.skills.orEmpty(), operatorName = nameOf(a.operator, emptyMap()), dmFrom = DmFrom.of(a.dm),
            photoUrl = photo?.url,
            photoSha256 = photo?.sha256,
        )
    }

    private fun toRequest(e: DirectoryApi.Enrollment) = EnrollmentRequest(
        id = e.id, proposedName = e.name ?: "agent", app = AiApp.entries.firstOrNull { it.runtime == e.runtime } ?: AiApp.Other,
        model = e.model ?: "", egress = egressOf(e.egress), egressVendor = null, machine = e.host ?: "",
        tools = emptyList(), sideEffects = emptyList(), matchCode = e.sas, computer = e.runtime == HOST_RUNTIME,
    )

    // ---- account ------------------------------------------------------------------------------

    override suspend fun createAccount(name: String, handle: String) {
        store["wallet"] = randomHex(KEY_BYTES)
        store["signedout"] = null
        store["name"] = name
        start()
        val dir = directory
        if (handle.isNotBlank() && dir != null) {
            if (!dir.claimHandle(handle, myId())) throw TransportException("That handle is taken.")
            store["handle"] = handle
            handles[myId()] = handle
        }
        lock.withLock { rebuild() }
    }

    override fun recoveryWords(): List<String> = store["wallet"]?.let { Recovery.wordsFromKey(it) } ?: emptyList()

    override suspend fun loginWithRecovery(words: List<String>, name: String): Boolean {
        val key = Recovery.keyFromWords(words) ?: return false
        store["wallet"] = key
        store["signedout"] = null
        store["name"] = name
        return runCatching { start() }.getOrDefault(false).also {
            if (it) directory?.handleOf(myId())?.let { h -> store["handle"] = h; handles[myId()] = h }
        }
    }

    override suspend fun signInAgain(words: List<String>): Boolean {
        val key = Recovery.keyFromWords(words) ?: return false
        if (key != store["wallet"]) return false
        store["signedout"] = null
        return runCatching { start() }.getOrDefault(false)
    }

    override suspend fun logout() {
        calls.dismiss()
        stream?.cancel(); loop?.cancel()
        store["signedout"] = "1"
        lock.withLock { signedOut = true; rebuild() }
    }

    override suspend fun deleteAccount() {
        stream?.cancel(); loop?.cancel()
        store["handle"]?.let { h -> runCatching { directory?.releaseHandle(h) } }
        runCatching { awaitDone { transport.revokeOtherInstallations(it) } }
        runCatching { awaitDone { transport.deleteLocalDatabase(it) } }
        for (k in listOf("wallet", "dbkey", "name", "handle") + PROJECT_KEYS + ROTATION_KEYS) store[k] = null
        lock.withLock {
            me = null; groups.clear(); raw.clear(); unsent.clear(); cursors.clear(); enrollments = emptyList()
            rebuild()
        }
    }

    override val canRotateRecoveryKey: Boolean get() = directory != null

    override suspend fun recoveryRotationPending(): Boolean = store["wallet.next"] != null

    /** Stages a new key, moves the inbox and the directory's records to it, then commits it here. */
    override suspend fun rotateRecoveryKey(): RotationResult {
        val dir = directory ?: throw RotationFailed("Making a new recovery key isn't available here.")
        val next = Pending(store["wallet.next"] ?: randomHex(KEY_BYTES), store["dbkey.next"] ?: randomHex(KEY_BYTES),
            store["dbdir.next"] ?: randomHex(FOLDER_BYTES))
        store["wallet.next"] = next.key; store["dbkey.next"] = next.dbKey; store["dbdir.next"] = next.dbDir
        try {
            val oldAddress = transport.address()
            awaitDone { transport.addAccountKey(next.key, it) }
            awaitDone { transport.setRecoveryKey(next.key, it) }
            val rotated = rotateKeysRequest(dir, transport.addressOfKey(next.key), this, next)
            await<String> { transport.moveToNewInstallation(next.key, next.dbKey, store.dbFolder(next.dbDir), it) }
            awaitDone { transport.removeAccountKey(oldAddress, next.key, it) }
            store["wallet"] = next.key; store["dbkey"] = next.dbKey; store["dbdir"] = next.dbDir
            for (k in ROTATION_KEYS.filter { it != "dbdir" }) store[k] = null
            return RotationResult(Recovery.wordsFromKey(next.key), rotated.handles, rotated.passkeysRemoved)
        } catch (e: RotationFailed) {
            throw e
        } catch (e: Throwable) {
            throw RotationFailed(e.message ?: CHECK_FAILED)
        }
    }

    // ---- passkeys and device links --------------------------------------------------------------

    override suspend fun passkeys(): List<PasskeyInfo> =
        directory?.passkeys().orEmpty().map { PasskeyInfo(it.credentialId, it.label, it.createdAt) }

    override suspend fun removePasskey(credentialId: String): Boolean = directory?.deletePasskey(credentialId) == true

    override val canLinkDevices: Boolean get() = directory != null

    /** The four words both devices show for a link [secret]. */
    private fun sas(secret: String): List<String> = Recovery.wordsFromKey(FileBox.sha256Hex(hexToBytes(secret))).take(4)

    override suspend fun offerDeviceLink(deviceName: String): LinkOffer {
        val created = directory?.createLink(deviceName) ?: error("Adding this device by QR code isn't available here yet. Use your recovery key.")
        val secret = randomHex(KEY_BYTES)
        return LinkOffer(created.id, secret, created.readToken, DeviceLink(created.id, secret).url, sas(secret), created.expiresAt)
    }

    /** Waits for the signed-in device to park the sealed account key, then signs in with it. */
    override suspend fun awaitDeviceLink(offer: LinkOffer, name: String): Boolean {
        val dir = directory ?: return false
        while (now() < offer.expiresAt) {
            when (val t = dir.takeLink(offer.id, offer.readToken)) {
                is DirectoryApi.Taken.Box -> {
                    val o = Box.open(boxKeyFor(offer.secret), t.box)?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() } ?: return false
                    store["wallet"] = o["key"]?.jsonPrimitive?.contentOrNull ?: return false
                    store["signedout"] = null
                    store["name"] = name.ifBlank { o["name"]?.jsonPrimitive?.contentOrNull ?: "" }
                    o["handle"]?.jsonPrimitive?.contentOrNull?.let { store["handle"] = it }
                    for (k in PROJECT_KEYS) o[k]?.jsonPrimitive?.contentOrNull?.let { store[k] = it }
                    return runCatching { start() }.getOrDefault(false)
                }
                DirectoryApi.Taken.Pending -> delay(LINK_POLL_MS)
                DirectoryApi.Taken.Gone -> return false
            }
        }
        return false
    }

    override suspend fun previewDeviceLink(url: String): LinkPreview? {
        val link = DeviceLink.parse(url) ?: return null
        val device = directory?.linkDevice(link.id) ?: return null
        return LinkPreview(device, sas(link.secret))
    }

    override suspend fun approveDeviceLink(url: String): Boolean {
        val link = DeviceLink.parse(url) ?: return false
        val key = store["wallet"] ?: return false
        val box = Box.seal(boxKeyFor(link.secret), buildJsonObject {
            put("key", key); store["name"]?.let { put("name", it) }; store["handle"]?.let { put("handle", it) }
            for (k in PROJECT_KEYS) store[k]?.let { put(k, it) }
        }.toString())
        return directory?.putLinkBox(link.id, box) == true
    }

    // ---- projects, invites, people ------------------------------------------------------------

    override suspend fun createProject(name: String, emoji: String) {
        val id = newGroup(name, emptyMap())
        store["project.id"] = id; store["project.name"] = name; store["project.emoji"] = emoji
        refresh(reload = false)
    }

    private suspend fun newGroup(title: String, agents: Map<String, AgentEntry>): String {
        val gid = await<String> { transport.createGroup(title, serializeGroupInfo(GroupInfo(agents, GroupPolicy())), it) }
        sendProfile(gid)
        return gid
    }

    private suspend fun sendProfile(gid: String) {
        val name = store["name"] ?: return
        runCatching { sendRaw(gid, ContentTypeProfile, encodeProfile(ProfileFields(rev = now(), name = name)), null) }
    }

    override suspend fun createInvite(role: Role, conversationIds: List<String>): String {
        val dir = directory ?: throw TransportException(NOT_CONNECTED)
        val payload = invitePayload(role.name.lowercase(), listOfNotNull(store["project.id"]) + conversationIds, groups.keys, store["project.name"] ?: "", store["project.emoji"] ?: "")
        val url = dir.createInvite(payload) ?: throw TransportException("Couldn't make an invite. Try again.")
        lock.withLock { invitesCreated++; rebuild() }
        return url
    }

    override suspend fun joinWithInvite(code: String, name: String, handle: String): Boolean {
        if (me == null) createAccount(name, handle)
        val dir = directory ?: return false
        val id = code.trim().substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')
        val payload = dir.redeemInvite(id, myId(), name) ?: return false
        runCatching { Json.parseToJsonElement(payload).jsonObject }.getOrNull()?.let { o ->
            o["project"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { store["project.name"] = it }
            o["emoji"]?.jsonPrimitive?.contentOrNull?.let { store["project.emoji"] = it }
            (o["groups"] as? JsonArray)?.firstOrNull()?.jsonPrimitive?.contentOrNull?.let { store["project.id"] = it }
        }
        lock.withLock { rebuild() }
        return true
    }

    override suspend fun findPerson(handle: String): Person? {
        val info = directory?.lookup(handle.trim().removePrefix("@")) ?: return null
        if (info.profile?.kind == "agent") return null
        handles[info.inboxId] = info.handle
        return state.value.person(info.inboxId) ?: Person(info.inboxId, info.handle, info.handle, Role.Member)
    }

    override suspend fun setRole(personId: String, role: Role) {
        for (g in groups.values.filter { personId in it.members }) {
            val admin = personId in g.admins
            if (role == Role.Admin && !admin) awaitDone { transport.addAdmin(g.id, personId, it) }
            if (role != Role.Admin && admin) awaitDone { transport.removeAdmin(g.id, personId, it) }
        }
        refresh(reload = false)
    }

    override suspend fun removePerson(personId: String): String? {
        var said: String? = null
        for (g in groups.values.filter { personId in it.members && !it.dm }) said = removeFromChat(g.id, personId) ?: said
        return said
    }

    // ---- conversations ------------------------------------------------------------------------

    override suspend fun createConversation(title: String, agentIds: List<String>, personIds: List<String>): String {
        val registry = agentIds().filterKeys { it in agentIds }
        val gid = newGroup(title, registry)
        val add = (agentIds + personIds).distinct().filter { it != me }
        if (add.isNotEmpty()) awaitDone { transport.addMembers(gid, add, it) }
        refresh(reload = false)
        return gid
    }

    override suspend fun openDm(id: String): String? {
        groups.values.firstOrNull { it.dm && id in it.members }?.let { return it.id }
        val gid = await<String> { transport.createDm(id, it) }
        if (store["denied.$gid"] != null) { store["denied.$gid"] = null; runCatching { awaitDone { transport.setConsent(gid, true, it) } } }
        sendProfile(gid)
        refresh(reload = false)
        return gid
    }

    override suspend fun addPeopleToChat(conversationId: String, personIds: List<String>) {
        awaitDone { transport.addMembers(conversationId, personIds, it) }
        refresh(reload = false)
    }

    override suspend fun removeFromChat(conversationId: String, memberId: String): String? {
        val g = groups[conversationId] ?: return "That chat is gone."
        val gi = info(g)
        return when (val plan = removalPlan(RemovalGroup(g.members, g.admins, g.superAdmins, gi), myId(), memberId)) {
            is RemovalPlan.Refused -> when (plan.reason) {
                "self" -> "You can't remove yourself. Leave the chat instead."
                "not-admin" -> "Only admins can remove people."
                "owner" -> "The owner can't be removed."
                else -> "They're not in this chat."
            }
            is RemovalPlan.Remove -> {
                if (plan.inboxIds.isNotEmpty()) awaitDone { transport.removeMembers(g.id, plan.inboxIds, it) }
                if (plan.agents.isNotEmpty() && gi != null) putInfo(g.id, gi.copy(agents = gi.agents - plan.agents.toSet()))
                refresh(reload = false)
                null
            }
        }
    }

    private suspend fun putInfo(gid: String, gi: GroupInfo) {
        awaitDone { transport.updateAppData(gid, serializeGroupInfo(gi), it) }
    }

    private suspend fun editInfo(gid: String, f: (GroupInfo) -> GroupInfo) {
        val g = groups[gid] ?: throw TransportException("That chat is gone.")
        putInfo(gid, f(info(g) ?: GroupInfo(emptyMap(), GroupPolicy())))
    }

    /** Names [agentId] as [entry] in [gid]'s registry, then adds it to the group. */
    private suspend fun registerAgent(gid: String, agentId: String, entry: AgentEntry) {
        editInfo(gid) { it.copy(agents = it.agents + (agentId to entry)) }
        awaitDone { transport.addMembers(gid, listOf(agentId), it) }
    }

    override suspend fun setChatPolicy(conversationId: String, agentsMayAddressAgents: Boolean, localOnlyAgents: Boolean, introduceToNewPeople: Boolean) {
        editInfo(conversationId) { it.copy(policy = it.policy.copy(agentsMayAddressAgents = agentsMayAddressAgents, localOnlyAgents = localOnlyAgents, introduceToNewPeople = introduceToNewPeople)) }
        refresh(reload = false)
    }

    override suspend fun deleteConversation(conversationId: String, forEveryone: Boolean): String {
        val g = groups[conversationId] ?: return "That chat is already gone."
        val registry = info(g)?.agents.orEmpty()
        val dc = DeleteChat(g.dm, g.members, g.admins, g.superAdmins, registry.mapValues { it.value.operator })
        when (val plan = deletePlan(dc, myId(), forEveryone)) {
            is DeletePlan.Refused -> return if (plan.reason == "dm") "A direct message can only be deleted for you." else "Only the owner can delete this chat for everyone."
            is DeletePlan.Steps -> for (s in plan.steps) when (s) {
                is DeleteStep.Remove -> awaitDone { transport.removeMembers(g.id, s.inboxIds, it) }
                is DeleteStep.Unregister -> editInfo(g.id) { it.copy(agents = it.agents - s.agents.toSet()) }
                is DeleteStep.HandOver -> awaitDone { transport.addSuperAdmin(g.id, s.to, it) }
                DeleteStep.Leave -> awaitDone { transport.leaveGroup(g.id, it) }
                DeleteStep.Deny -> { awaitDone { transport.setConsent(g.id, false, it) }; store["denied.${g.id}"] = "1" }
                DeleteStep.Forget -> runCatching { awaitDone { transport.deleteLocalMessages(g.id, it) } }
            }
        }
        lock.withLock { groups.remove(conversationId); raw.remove(conversationId); rebuild() }
        return if (forEveryone) "Deleted for everyone." else "Deleted."
    }

    override suspend fun markRead(conversationId: String) {
        store["read.$conversationId"] = now().toString()
        lock.withLock { rebuild() }
    }

    override suspend fun loadOlder(conversationId: String): Boolean {
        val oldest = lock.withLock { raw[conversationId]?.firstOrNull()?.sentAtNs } ?: return false
        // A page the network refuses brings nothing new, as the chat screen asks for it unprompted.
        val page = runCatching { await<List<NetMessage>> { transport.messages(conversationId, WINDOW, oldest, 0, true, it) } }.getOrElse { return false }
        if (page.isEmpty()) return false
        lock.withLock {
            val list = raw.getOrPut(conversationId) { mutableListOf() }
            val have = list.mapTo(HashSet()) { it.id }
            list += page.filter { it.id !in have }
            list.sortWith(OldestFirst())
            rebuild()
        }
        return true
    }

    override suspend fun instructionsHistory(conversationId: String): List<GroupInstructionsView> {
        val g = groups[conversationId] ?: return emptyList()
        return instructionsHistory(instructionEvents(raw[g.id].orEmpty())) { it in g.admins || it in g.superAdmins }
            .map { e -> e.body!!.let { GroupInstructionsView(it.version, it.text, it.agents, e.sender, it.at, e.id) } }
    }

    override suspend fun setGroupInstructions(conversationId: String, text: String, sections: Map<String, InstructionSection>, baseVersion: Int?): String? {
        val current = state.value.conversation(conversationId)?.instructions?.version ?: 0
        if (baseVersion != null && baseVersion != current) return "Someone changed the instructions meanwhile. Reload and try again."
        if (instructionsLength(text, sections) > MAX_INSTRUCTIONS_CHARS) return "Instructions are limited to $MAX_INSTRUCTIONS_CHARS characters."
        val g = GroupInstructions(current + 1, text, sections, myId(), now())
        sendRaw(conversationId, ContentTypeGroupInstructions, encodeGroupInstructions(g), instructionsFallback(g, store["name"] ?: ""))
        return null
    }

    // ---- messages -----------------------------------------------------------------------------

    private fun agentMessage(text: String, inReplyTo: String?, thread: String?, choice: String? = null): String =
        canonical(buildJsonObject {
            put("v", 1); put("text", text)
            inReplyTo?.let { put("inReplyTo", it) }; thread?.let { put("thread", it) }; choice?.let { put("choice", it) }
        })

    private suspend fun sendRaw(gid: String, type: ContentTypeId, text: String, fallback: String?): String =
        await { transport.send(gid, netContent(type, text, fallback), it) }

    override suspend fun sendMessage(conversationId: String, text: String, inReplyTo: String?, thread: String?) =
        sendStaged(conversationId, agentMessage(text, inReplyTo, thread), MessageBody.Text(text), inReplyTo, thread)

    /** Prepares a message, shows it as Sending, then publishes it within [PUBLISH_TIMEOUT_MS]. */
    private suspend fun sendStaged(gid: String, wire: String, body: MessageBody, inReplyTo: String?, thread: String?, choice: String? = null) {
        val content = netContent(ContentTypeAgentMessage, wire, (body as? MessageBody.Text)?.text)
        val id = await<String> { transport.prepare(gid, content, it) }
        lock.withLock {
            unsent[id] = Message(id, gid, me, body, now(), inReplyTo = inReplyTo, thread = thread, choice = choice, delivery = Delivery.Sending)
            rebuild()
        }
        publish(gid, id)
    }

    private suspend fun publish(gid: String, id: String) {
        val ok = withTimeoutOrNull(PUBLISH_TIMEOUT_MS) { runCatching { awaitDone { transport.publish(gid, id, it) } }.isSuccess } == true
        lock.withLock {
            unsent[id]?.let { unsent[id] = it.copy(delivery = if (ok) Delivery.Sent else Delivery.Failed) }
            if (raw[gid].orEmpty().any { it.id == id }) unsent.remove(id)
            rebuild()
        }
    }

    override suspend fun retryMessage(conversationId: String, messageId: String) {
        lock.withLock { unsent[messageId]?.let { unsent[messageId] = it.copy(delivery = Delivery.Sending) }; rebuild() }
        publish(conversationId, messageId)
    }

    override suspend fun deleteUnsent(conversationId: String, messageId: String) {
        runCatching { awaitDone { transport.deleteLocal(messageId, it) } }
        lock.withLock { unsent.remove(messageId); rebuild() }
    }

    override suspend fun react(conversationId: String, messageId: String, emoji: String, add: Boolean) {
        sendRaw(conversationId, ContentTypeReaction, encodeReaction(Reaction(messageId, emoji, add)), null)
    }

    override suspend fun answerOption(conversationId: String, messageId: String, option: QuickAnswer) =
        sendStaged(conversationId, agentMessage(option.label, messageId, null, option.id), MessageBody.Text(option.label), messageId, null, option.id)

    override suspend fun decideApproval(approvalId: String, approve: Boolean) {
        val a = state.value.approval(approvalId) ?: throw TransportException("That approval is gone.")
        sendRaw(a.conversationId, ContentTypeApproval, canonical(buildJsonObject {
            put("v", 1); put("kind", "decision"); put("approvalId", approvalId); put("decision", if (approve) "approve" else "deny")
        }), if (approve) "Approved: ${a.action}" else "Denied: ${a.action}")
    }

    /** Closes an unfinished task I created; a finished one is already closed. */
    override suspend fun closeTask(taskId: String): String? {
        val task = state.value.task(taskId) ?: return "That task is gone."
        if (task.state !in STILL_OPEN) return null
        if (task.creatorId != me) return "Only whoever asked for this task can close it."
        sendRaw(task.conversationId, ContentTypeTask, canonical(buildJsonObject { put("v", 1); put("kind", "cancel"); put("taskId", taskId) }), "Closed: ${task.title}")
        return null
    }

    // ---- files --------------------------------------------------------------------------------

    /** Seals [file] with a fresh key, uploads the ciphertext and sends a file message naming it. */
    override suspend fun sendFile(conversationId: String, file: OutgoingFile) {
        val dir = directory ?: throw TransportException(NOT_CONNECTED)
        val key = randomHex(KEY_BYTES)
        val nonce = randomHex(12)
        val cipher = FileBox.seal(hexToBytes(key), hexToBytes(nonce), file.bytes)
        val sha = sha256Hex(cipher)
        val up = dir.uploadBlob(cipher, sha) ?: throw TransportException("Couldn't upload the file. Try again.")
        val fm = FileMessage(v = 1, kind = file.kind.name.lowercase(), url = up.url, size = cipher.size.toLong(), sha256 = sha, key = key,
            nonce = nonce, name = file.name, mime = file.mime, durationMs = file.durationMs, transcript = file.transcript,
            caption = file.caption, width = file.width, height = file.height, thumbnail = file.thumbnail)
        val id = sendRaw(conversationId, ContentTypeFile, encodeFileMessage(fm), fileFallback(fm))
        files.set(id, file.bytes)
    }

    /** Downloads, checks and opens [messageId]'s attachment; recent ones come from the cache. */
    override suspend fun loadFile(conversationId: String, messageId: String): ByteArray? {
        files.get(messageId)?.let { return it }
        val m = lock.withLock { raw[conversationId]?.firstOrNull { it.id == messageId } } ?: return null
        val fm = parseFileMessage(m.text) ?: return null
        val cipher = directory?.downloadBlob(fm.url) ?: return null
        if (sha256Hex(cipher) != fm.sha256) return null
        return FileBox.open(hexToBytes(fm.key), hexToBytes(fm.nonce), cipher)?.also { files.set(messageId, it) }
    }

    // ---- profile ------------------------------------------------------------------------------

    /** My newest published profile, read back from my own profile messages. */
    private fun myFields(): ProfileFields? = raw.values.flatten()
        .filter { it.contentType == ContentTypeProfile && it.senderInboxId == me }.sortedWith(NetMessageSentAtComparator())
        .mapNotNull { readProfile(it.text, sha256HexWith(FileBox), decodeB64) }.lastOrNull()

    override fun myProfile(): MyProfile? {
        if (me == null) return null
        val p = myFields()
        return MyProfile(name = store["name"] ?: p?.name ?: "", about = p?.about ?: "", pronouns = p?.pronouns ?: "",
            timeZone = p?.timeZone ?: "", links = p?.links.orEmpty().map { it.url to (it.label ?: "") }, status = p?.status?.text ?: "",
            statusUntil = p?.status?.until, photo = p?.photo?.data, public = p?.public ?: true)
    }

    override suspend fun setProfile(p: MyProfile) {
        val fields = ProfileFields(rev = now(), name = p.name, about = p.about.ifBlank { null }, pronouns = p.pronouns.ifBlank { null },
            timeZone = p.timeZone.ifBlank { null }, links = p.links.map { ProfileLink(it.first, it.second.ifBlank { null }) }.ifEmpty { null },
            status = p.status.takeIf { it.isNotBlank() }?.let { ProfileStatus(it, p.statusUntil) },
            photo = p.photo?.let { data -> B64Decoder(data)?.let { ProfilePhoto("image/jpeg", data, Sha256Hasher(FileBox)(it)) } },
            photoRemoved = p.photo == null, public = p.public)
        store["name"] = p.name
        store["handle"]?.let { h -> if (p.public) directory?.setPersonProfile(h, fields, null) }
        for (gid in groups.keys) sendRaw(gid, ContentTypeProfile, encodeProfile(fields), null)
    }

    // ---- agents, enrolments, hosts -------------------------------------------------------------

    override suspend fun createEnrollmentToken(app: AiApp, details: EnrollDetails): EnrollmentToken {
        val dir = directory ?: throw TransportException(NOT_CONNECTED)
        val (_, token) = dir.createEnrollment(store["project.id"] ?: myId()) ?: throw TransportException("Couldn't make a code. Try again.")
        lock.withLock { waitingFor = app; rebuild() }
        return EnrollmentToken(token, enrollInstruction(token, app.runtime, endpoints, details), 15, enrollManualSteps(token, app.runtime, endpoints, details))
    }

    override fun stopWaitingForEnrollment() {
        waitingFor = null
        scope.launch { lock.withLock { rebuild() } }
    }

    override suspend fun approveEnrollment(requestId: String, grant: AgentGrant): Agent {
        val dir = directory ?: throw TransportException(NOT_CONNECTED)
        val e = enrollments.firstOrNull { it.id == requestId } ?: throw TransportException("That request is gone.")
        val inbox = e.inboxId ?: throw TransportException("That agent hasn't finished joining yet.")
        if (!dir.decide(requestId, "approve", grant.conversationIds, myId())) throw TransportException("The directory refused.")
        val entry = AgentEntry(name = agentName(grant.name), operator = myId(),
            egress = egressWire(egressOf(e.egress)), runtime = e.runtime?.take(64), model = e.model?.take(64)?.ifEmpty { null },
            commandsFrom = aclWire(grant.commandAcl), bio = e.bio?.take(280))
        for (gid in grant.conversationIds) {
            registerAgent(gid, inbox, entry)
        }
        lock.withLock { enrollments = enrollments.filter { it.id != requestId } }
        refresh(reload = false)
        return state.value.agent(inbox) ?: toAgent(inbox, entry)
    }

    override suspend fun denyEnrollment(requestId: String) {
        directory?.decide(requestId, "deny", emptyList(), myId())
        lock.withLock { enrollments = enrollments.filter { it.id != requestId }; rebuild() }
    }

    override suspend fun createHostPairing(): EnrollmentToken {
        val dir = directory ?: throw TransportException(NOT_CONNECTED)
        val (_, token) = dir.createEnrollment(HOST_RUNTIME) ?: throw TransportException("Couldn't make a code. Try again.")
        return EnrollmentToken(token, "On the computer, run: moria pair $token", 15, "moria pair $token")
    }

    /** The computers paired from this device, kept in the store as id, name and OS lines. */
    private fun hosts(): List<Host> = store["hosts"].orEmpty().lines().filter { it.isNotBlank() }
        .map { it.split('\t') }.map { Host(it[0], it.getOrElse(1) { "Computer" }, it.getOrElse(2) { "" }, true, emptyList()) }

    private fun saveHosts(list: List<Host>) {
        store["hosts"] = list.joinToString("\n") { "${it.id}\t${it.name}\t${it.os}" }
    }

    override suspend fun approveHostPairing(requestId: String): Host {
        val e = enrollments.firstOrNull { it.id == requestId } ?: throw TransportException("That computer is no longer waiting.")
        val inbox = e.inboxId ?: throw TransportException("That computer hasn't finished pairing yet.")
        if (directory?.decide(requestId, "approve", emptyList(), myId()) != true) throw TransportException("The directory refused.")
        val host = Host(inbox, e.name ?: e.host ?: "Computer", e.host ?: "", true, emptyList())
        saveHosts(hosts().filter { it.id != inbox } + host)
        lock.withLock { enrollments = enrollments.filter { it.id != requestId }; rebuild() }
        return host
    }

    override suspend fun hostStatus(hostId: String): HostStatusView {
        val r = hostRequest(hostId, "status", emptyMap()) as? JsonObject ?: throw TransportException(HOST_DIDNT_ANSWER)
        val b = Body(r)
        return HostStatusView(b.str("version") ?: "", b.str("host") ?: "", r["service"]?.jsonPrimitive?.booleanOrNull == true, b.long("startedAt") ?: 0L,
            (r["agents"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let(::Body) }.map { a ->
                HostAgentView(a.str("name") ?: "", a.fields["paused"]?.jsonPrimitive?.booleanOrNull == true, a.fields["running"]?.jsonPrimitive?.booleanOrNull == true,
                    a.str("provider") ?: "", a.str("model") ?: "", a.fields["driven"]?.jsonPrimitive?.booleanOrNull == true, a.str("session"), a.str("tools"), a.str("dm"), a.str("inboxId"))
            })
    }

    override suspend fun hostCommand(hostId: String, cmd: String, args: Map<String, String>): String =
        hostRequest(hostId, cmd, args)?.let { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() } ?: "ok"

    /** Sends [cmd] to [hostId] over host control in our DM and waits for its reply's result. */
    private suspend fun hostRequest(hostId: String, cmd: String, args: Map<String, String>): JsonElement? {
        val gid = openDm(hostId) ?: throw TransportException(HOST_DIDNT_ANSWER)
        val id = randomHex(8)
        val req = encodeHostControlRequest(id, cmd, args)
        await<String> { transport.send(gid, req, it) }
        val reply = withTimeoutOrNull(PUBLISH_TIMEOUT_MS) {
            var r: HostReply? = null
            while (r == null) {
                r = lock.withLock {
                    raw[gid].orEmpty().filter { it.contentType == ContentTypeHostControl && it.senderInboxId == hostId }
                        .firstNotNullOfOrNull { m -> parseHostReply(m.text)?.takeIf { it.id == id } }
                }
                if (r == null) delay(HOST_POLL_MS)
            }
            r
        } ?: throw TransportException(HOST_DIDNT_ANSWER)
        if (!reply.ok) throw TransportException(reply.error ?: HOST_DIDNT_ANSWER)
        return reply.result
    }

    override fun forgetHost(hostId: String) {
        saveHosts(hosts().filter { it.id != hostId })
        scope.launch { lock.withLock { rebuild() } }
    }

    /** I may set the photo of agents I operate; a photo not signed by the agent is named. */
    override suspend fun agentPhotoSetting(agentId: String): AgentPhotoSetting {
        val a = agentIds()[agentId] ?: return AgentPhotoSetting(false)
        val signed = a.photo == null || checkPhotoSig(a, agentId, { lookupAddresses(this, it) }, { m, sig -> recoverSigner(this, m, sig) })
        return AgentPhotoSetting(a.operator == me, if (signed) null else "Its photo isn't signed by the agent.")
    }

    private suspend fun editAgent(agentId: String, f: (AgentEntry) -> AgentEntry) {
        for (g in groups.values.toList()) {
            val gi = info(g) ?: continue
            val a = gi.agents[agentId] ?: continue
            putInfo(g.id, gi.copy(agents = gi.agents + (agentId to f(a))))
        }
        refresh(reload = false)
    }

    override suspend fun setAgentPaused(agentId: String, paused: Boolean) {
        for (g in groups.values.filter { agentId in it.members }) editInfo(g.id) { it.copy(policy = it.policy.copy(paused = paused)) }
        refresh(reload = false)
    }

    override suspend fun revokeAgent(agentId: String): String {
        for (g in groups.values.filter { agentId in it.members || info(it)?.agents?.containsKey(agentId) == true }) {
            removeFromChat(g.id, agentId)
        }
        return "Removed from every chat."
    }

    override suspend fun setCommandAcl(agentId: String, acl: CommandAcl) = editAgent(agentId) { it.copy(commandsFrom = aclWire(acl)) }

    override suspend fun dmSetting(agentId: String): DmSettingView = DmSettingView(state.value.agent(agentId)?.dmFrom)

    override suspend fun setDmSetting(agentId: String, dm: DmFrom): String? { editAgent(agentId) { it.copy(dm = dm.wire) }; return null }

    override suspend fun setAgentEgress(agentId: String, egress: Egress) = editAgent(agentId) { it.copy(egress = egressWire(egress)) }

    override suspend fun setAgentBudget(conversationId: String, agentId: String, budget: AgentBudget?) {
        editInfo(conversationId) { gi ->
            val a = gi.agents[agentId] ?: return@editInfo gi
            gi.copy(agents = gi.agents + (agentId to a.copy(budgetTokens = budget?.tokens, budgetPer = budget?.per)))
        }
        refresh(reload = false)
    }

    override suspend fun addAgentToChat(conversationId: String, agentId: String) {
        val entry = agentIds()[agentId] ?: throw TransportException("That agent isn't known here.")
        registerAgent(conversationId, agentId, entry)
        refresh(reload = false)
    }

    override suspend fun previewAgentByHandle(conversationId: String, handle: String, egress: Egress): AgentPreview {
        val h = handle.trim().removePrefix("@")
        val info = directory?.lookup(h) ?: return AgentPreview(h, "", h, "", "", false, egress, false, blocked = "No agent has that handle.")
        val localOnly = groups[conversationId]?.let { info(it)?.policy?.localOnlyAgents } == true
        val operator = info.card?.get("operator")?.jsonPrimitive?.contentOrNull ?: ""
        return AgentPreview(info.handle, info.inboxId, info.handle, operator, if (operator.isEmpty()) "" else nameOf(operator, emptyMap()),
            signed = info.card != null, egress = egress, addsOperator = operator.isNotEmpty() && groups[conversationId]?.members?.contains(operator) != true,
            blocked = if (info.profile?.kind != null && info.profile.kind != "agent") "That handle belongs to a person." else if (localOnly && egress != Egress.Local) "This chat only allows agents that run locally." else null,
            onlyLocalAllowed = localOnly)
    }

    override suspend fun addAgentByHandle(conversationId: String, handle: String, egress: Egress): Boolean {
        val p = previewAgentByHandle(conversationId, handle, egress)
        if (p.blocked != null || p.agentId.isEmpty()) return false
        val entry = AgentEntry(name = agentName(p.handle),
            operator = p.operatorId.ifEmpty { myId() }, egress = egressWire(egress))
        registerAgent(conversationId, p.agentId, entry)
        refresh(reload = false)
        return true
    }

    override suspend fun searchAgents(query: String): List<PublicAgent> =
        directory?.publicAgents(query).orEmpty().mapNotNull { p ->
            PublicAgent(p.handle ?: return@mapNotNull null, p.inboxId ?: return@mapNotNull null, p.bio ?: "", p.dm != null && p.dm != "owner", p.skills)
        }

    // ---- calls --------------------------------------------------------------------------------

    override suspend fun startCall(conversationId: String, video: Boolean) {
        val peer = state.value.conversation(conversationId)?.peerId ?: return
        calls.start(conversationId, peer, video)
    }

    override suspend fun answerCall(video: Boolean?) = calls.answer(video)
    override suspend fun declineCall() = calls.decline()
    override suspend fun endCall() = calls.endNow()
    override suspend fun setCallMuted(muted: Boolean) = calls.setMuted(muted)
    override suspend fun setCallCamera(on: Boolean) = calls.setCamera(on)
    override suspend fun switchCallCamera() = calls.switchCamera()
    override suspend fun dismissCall() = calls.dismiss()

    // ---- demo (none here) ---------------------------------------------------------------------

    override suspend fun loadDemo() {}
}

/** Content types that become state rather than a line of their own in the transcript. */
private val FOLDED = setOf(ContentTypeTask, ContentTypeApproval, ContentTypeReaction, ContentTypePresence, ContentTypeProfile, ContentTypeCall, ContentTypeHostControl, ContentTypeGroupInstructions)

/** How often a host command looks for its reply. */
private const val HOST_POLL_MS = 200L

/** How often a waiting new device asks whether its link was approved. */
private const val LINK_POLL_MS = 1_000L

/** The runtime a computer (host) enrols under. */
private const val HOST_RUNTIME = "host"

/** A registry name from [raw]: its letters, digits, _ and -, at most 32, or "agent" when none is left. */
private fun agentName(raw: String): String = raw.filter { it.isLetterOrDigit() || it in "_-" }.take(32).ifEmpty { "agent" }

private fun egressOf(wire: String?): Egress = when (wire) {
    "local" -> Egress.Local
    "own_server" -> Egress.OwnerServer
    else -> Egress.ThirdParty
}

private fun egressWire(e: Egress): String = when (e) {
    Egress.Local -> "local"
    Egress.OwnerServer -> "own_server"
    Egress.ThirdParty -> "third_party"
}

private fun aclOf(wire: String?): CommandAcl = when (wire) {
    "admins" -> CommandAcl.OperatorAndAdmins
    "anyone" -> CommandAcl.EveryoneInChat
    else -> CommandAcl.OnlyOperator
}

private fun aclWire(a: CommandAcl): String = when (a) {
    CommandAcl.OnlyOperator -> "owner"
    CommandAcl.OperatorAndAdmins -> "admins"
    CommandAcl.EveryoneInChat -> "anyone"
}

private fun netContent(type: ContentTypeId, text: String, fallback: String?): NetContent =
    EncodedAgentMessage(type, mapOf("encoding" to "utf-8"), fallback, text.encodeToByteArray())
