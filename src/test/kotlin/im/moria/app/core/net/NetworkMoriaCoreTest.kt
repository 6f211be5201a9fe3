/*
 * Exercises NetworkMoriaCore end to end against one MemNet, one MemDirectory and MemTransport
 * instances, so several cores in a test reach each other only through those shared objects. Each
 * test builds cores with core(), drives them through accounts, projects, invites, messages, calls,
 * agents, device links, key rotation and files, then reads the result from core.state.value. Where
 * a result arrives asynchronously, until polls that state until it holds or five seconds pass.
 * Tests also read and change net and dir directly to force failures, such as failing publishes,
 * refused rotations or altered blobs. Every core runs in one supervisor scope, which close cancels
 * after each test.
 */
package im.moria.app.core.net

import im.moria.app.core.OutgoingFile
import im.moria.app.core.RotationFailed
import im.moria.app.model.AgentBudget
import im.moria.app.model.AgentGrant
import im.moria.app.model.AgentState
import im.moria.app.model.AiApp
import im.moria.app.model.ApprovalStatus
import im.moria.app.model.Risk
import im.moria.app.model.TaskState
import im.moria.app.protocol.ContentTypeApproval
import im.moria.app.protocol.ContentTypeId
import im.moria.app.protocol.ContentTypeTask
import im.moria.app.protocol.EncodedAgentMessage
import im.moria.app.model.CallPhase
import im.moria.app.model.CommandAcl
import im.moria.app.model.Egress
import im.moria.app.model.Delivery
import im.moria.app.model.FileKind
import im.moria.app.model.MessageBody
import im.moria.app.model.Role
import im.moria.app.model.WorkspaceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NetworkMoriaCoreTest {
    /**
     * Shared by every core and transport in a test, so groups, messages and inbox keys published
     * by one are visible to the others and to the assertions.
     */
    private val net = MemNet()
    /**
     * Directory server that all cores reach through DirectoryApi; tests read its enrollments,
     * decisions, rotations and blobs and set refuseRotation on it.
     */
    private val dir = MemDirectory()
    /**
     * With a SupervisorJob, one failing child coroutine doesn't cancel the other cores' background
     * work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Each call builds a new core with a fresh temporary key directory; passing a transport lets
     * the test keep hold of it, for example to set failPublish.
     */
    private fun core(t: MemTransport = MemTransport(net)) = NetworkMoriaCore(
        t, DirectoryApi(dir.base, t, dir.http), KeyStore(Files.createTempDirectory("keys").toFile()),
        Endpoints.forHost("localhost"), scope = scope,
    )

    /**
     * Checks the predicate every 20 ms; withTimeout throws after 5 seconds if it never holds, so a
     * missing update fails the test instead of hanging it.
     */
    private fun until(core: NetworkMoriaCore, what: (WorkspaceState) -> Boolean) = runBlocking<Unit> {
        withTimeout(5_000) { while (!what(core.state.value)) delay(20) }
    }

    /**
     * Runs after each test so the cores' coroutines and the directory don't outlive it.
     */
    @AfterTest
    fun close() { scope.cancel(); dir.close() }

    /** Ada makes a project and invites Bob; Bob joins, and each sees the other's messages. */
    private fun twoInOneChat(): Triple<NetworkMoriaCore, NetworkMoriaCore, String> = runBlocking {
        val ada = core()
        ada.createAccount("Ada", "ada")
        ada.createProject("Apollo", "🚀")
        // The project's id is its group id: invites, net.messages and net.groups are all keyed by
        // it.
        val gid = ada.state.value.project!!.id
        // The invite carries the Member role and access to the project group.
        val link = ada.createInvite(Role.Member, listOf(gid))
        val bob = core()
        assertTrue(bob.joinWithInvite(link, "Bob", "bob"))
        // Before returning, the creator polls and the joiner refreshes without a reload, so each
        // test starts from workspaces that already include the join.
        ada.poll()
        bob.refresh(reload = false)
        Triple(ada, bob, gid)
    }

    @Test
    fun accountProjectInviteAndMessagesRebuildBothWorkspaces() = runBlocking<Unit> {
        val (ada, bob, gid) = twoInOneChat()
        val a = ada.state.value
        assertEquals("Apollo", a.project!!.name)
        // A new account's recovery phrase has 24 words.
        assertEquals(24, ada.recoveryWords().size)
        assertEquals(Role.Owner, a.me!!.role)
        assertEquals("Apollo", bob.state.value.project!!.name)
        // The joiner's only conversation is the project group.
        assertEquals(listOf(gid), bob.state.value.conversations.map { it.id })

        bob.sendMessage(gid, "hello Ada")
        // Delivery is asynchronous, so the test waits until the text is in the creator's state.
        until(ada) { s -> s.messages[gid].orEmpty().any { (it.body as? MessageBody.Text)?.text == "hello Ada" } }
        val got = ada.state.value.messages[gid]!!.single { it.body == MessageBody.Text("hello Ada") }
        assertEquals(bob.state.value.me!!.id, got.senderId)
        // The joiner is named from the join and handled from the directory's reverse lookup.
        val bobPerson = ada.state.value.person(got.senderId)!!
        assertEquals("Bob", bobPerson.name)
        assertEquals("bob", bobPerson.handle)
        // One incoming message counts as one unread; markRead brings it to 0 without any waiting.
        assertEquals(1, ada.state.value.conversation(gid)!!.unread)
        ada.markRead(gid)
        assertEquals(0, ada.state.value.conversation(gid)!!.unread)

        // Ada's name comes to Bob through her profile message in the group.
        assertEquals("Ada", bob.state.value.person(ada.state.value.me!!.id)!!.name)

        // The reply carries the received message's id, which the joiner's copy must show as
        // inReplyTo.
        ada.sendMessage(gid, "hi Bob", inReplyTo = got.id)
        until(bob) { s -> s.messages[gid].orEmpty().any { it.inReplyTo == got.id } }
        ada.react(gid, got.id, "👍", add = true)
        until(ada) { s -> s.messages[gid]!!.single { it.id == got.id }.reactions.isNotEmpty() }
        // The reaction's sender list holds just the reacting account's id.
        assertEquals(listOf(ada.state.value.me!!.id), ada.state.value.messages[gid]!!.single { it.id == got.id }.reactions.single().senders)
    }

    @Test
    fun anInviteAlwaysJoinsTheProjectAndAChatsInviteThatChatToo() = runBlocking<Unit> {
        val (ada, _, project) = twoInOneChat()
        // A chat created with no agents and no people.
        val chat = ada.createConversation("Design", emptyList(), emptyList())
        val carol = core()
        // An invite that lists no chats still joins the project, so the third account ends up with
        // the project group alone.
        assertTrue(carol.joinWithInvite(ada.createInvite(Role.Member, emptyList()), "Carol", "carol"))
        val dan = core()
        // An invite that lists the chat joins both that chat and the project.
        assertTrue(dan.joinWithInvite(ada.createInvite(Role.Member, listOf(chat)), "Dan", "dan"))
        ada.poll()
        for (c in listOf(carol, dan)) c.refresh(reload = false)
        assertEquals(listOf(project), carol.state.value.conversations.map { it.id })
        assertEquals("Apollo", carol.state.value.project!!.name)
        assertEquals(setOf(project, chat), dan.state.value.conversations.map { it.id }.toSet())
        assertEquals(project, dan.state.value.project!!.id)
        // Joining puts the inviter and the joiner in each other's people list.
        assertTrue(ada.state.value.me!!.id in carol.state.value.people.map { it.id })
        assertTrue(carol.state.value.me!!.id in ada.state.value.people.map { it.id })
    }

    @Test
    fun sendShowsSendingThenFailedAndRetrySends() = runBlocking<Unit> {
        val t = MemTransport(net)
        val ada = core(t)
        // An empty handle is accepted at account creation.
        ada.createAccount("Ada", "")
        ada.createProject("P", "x")
        val gid = ada.state.value.project!!.id
        // With publishing failing, sendMessage doesn't throw; the message stays in local state
        // marked Failed.
        t.failPublish = true
        ada.sendMessage(gid, "lost")
        val failed = ada.state.value.messages[gid]!!.single { it.body == MessageBody.Text("lost") }
        assertEquals(Delivery.Failed, failed.delivery)
        t.failPublish = false
        // Retry reuses the same message id, and the network ends up holding exactly one copy under
        // it.
        ada.retryMessage(gid, failed.id)
        until(ada) { s -> s.messages[gid]!!.single { it.id == failed.id }.delivery == Delivery.Sent }
        assertEquals(1, net.messages[gid]!!.count { it.id == failed.id })

        t.failPublish = true
        ada.sendMessage(gid, "drop me")
        val unsent = ada.state.value.messages[gid]!!.single { it.body == MessageBody.Text("drop me") }
        // deleteUnsent drops the failed message from local state right away.
        ada.deleteUnsent(gid, unsent.id)
        assertTrue(ada.state.value.messages[gid]!!.none { it.id == unsent.id })
    }

    @Test
    fun handlesResolveAndTakenHandleFails() = runBlocking<Unit> {
        val (ada, bob, _) = twoInOneChat()
        // Lookup accepts a leading @ and other letter case: "@Bob" finds the account whose handle
        // is "bob".
        assertEquals(bob.state.value.me!!.id, ada.findPerson("@Bob")!!.id)
        assertNull(ada.findPerson("nobody"))
        // The handle "ada" is already taken, so a second account asking for it gets a
        // TransportException.
        assertFailsWith<TransportException> { core().createAccount("Other Ada", "ada") }
    }

    @Test
    fun removalFollowsThePlan() = runBlocking<Unit> {
        val (ada, bob, gid) = twoInOneChat()
        val adaId = ada.state.value.me!!.id
        val bobId = bob.state.value.me!!.id
        // Refusals come back as sentences for the user; null means the removal happened.
        assertEquals("Only admins can remove people.", bob.removeFromChat(gid, adaId))
        assertEquals("You can't remove yourself. Leave the chat instead.", ada.removeFromChat(gid, adaId))
        assertNull(ada.removeFromChat(gid, bobId))
        // A successful removal shows in the group's member list on the network.
        assertFalse(bobId in net.groups[gid]!!.members)
        // Deleting for everyone is refused for a direct message.
        assertEquals("A direct message can only be deleted for you.", ada.deleteConversation(ada.openDm(bobId)!!, forEveryone = true))
    }

    @Test
    fun callsRingThePeerAndADeclineEndsThemForBoth() = runBlocking<Unit> {
        val (ada, bob, _) = twoInOneChat()
        val dm = ada.openDm(bob.state.value.me!!.id)!!
        // The joiner refreshes after openDm so the new direct message is in its workspace.
        bob.refresh(reload = false)
        ada.startCall(dm)
        // On the callee's side the call is Ringing and not outgoing.
        until(bob) { it.call?.phase == CallPhase.Ringing && !it.call!!.outgoing }
        assertEquals("Ada", bob.state.value.call!!.callerName)
        bob.declineCall()
        // The decline reaches the caller twice: as the call's ended text and as a Call message in
        // the direct message.
        until(ada) { it.call?.ended == "Call declined" }
        until(ada) { s -> s.messages[dm].orEmpty().any { it.body == MessageBody.Call("Call declined") } }
    }

    @Test
    fun anEnrolledAgentIsApprovedIntoItsChatsAndItsSettingsLiveInTheGroup() = runBlocking<Unit> {
        val ada = core()
        ada.createAccount("Ada", "ada")
        ada.createProject("P", "x")
        val gid = ada.state.value.project!!.id
        // The token comes with the command line to run, and the workspace records which app is
        // being enrolled.
        val token = ada.createEnrollmentToken(AiApp.ClaudeCode)
        assertTrue("moria agent enroll --token ${token.token}" in token.instruction)
        assertEquals(AiApp.ClaudeCode, ada.state.value.waitingFor)
        // A 64-character inbox for the agent, made of two characters repeated 32 times.
        val agentInbox = "ab".repeat(32)
        // Acts as the agent's side: the single pending enrollment is claimed with that inbox and a
        // proposed name, which the creator's poll then shows as a request.
        dir.claim(dir.enrollments.keys.single(), agentInbox, "builder")
        ada.poll()
        val req = ada.state.value.enrollments.single()
        assertEquals("builder", req.proposedName)
        // The grant lists the project group among its chats, so approval puts the agent there; the
        // agent's id is its inbox.
        val agent = ada.approveEnrollment(req.id, AgentGrant("builder", emptyList(), CommandAcl.OperatorAndAdmins, listOf(gid), 5.0))
        // The directory records the decision as "approve" under the request id.
        assertEquals("approve", dir.decisions[req.id])
        assertEquals(agentInbox, agent.id)
        assertEquals(listOf(agentInbox), ada.state.value.conversation(gid)!!.agentIds)
        assertEquals(CommandAcl.OperatorAndAdmins, ada.state.value.agent(agentInbox)!!.commandAcl)
        // Egress and budget are written into the group's appData, which is why the JSON on the
        // network contains them.
        ada.setAgentEgress(agentInbox, Egress.Local)
        ada.setAgentBudget(gid, agentInbox, AgentBudget(1000, "day"))
        assertTrue("\"egress\":\"local\"" in net.groups[gid]!!.appData)
        assertEquals(AgentBudget(1000, "day"), ada.state.value.conversation(gid)!!.budgets[agentInbox])
        // Pausing changes the agent's state in the workspace.
        ada.setAgentPaused(agentInbox, true)
        assertEquals(AgentState.Paused, ada.state.value.agent(agentInbox)!!.state)
    }

    @Test
    fun tasksAndApprovalsFoldFromTheChatAndAreDecidedThroughIt() = runBlocking<Unit> {
        val ada = core()
        ada.createAccount("Ada", "ada")
        ada.createProject("P", "x")
        val gid = ada.state.value.project!!.id
        // Connects an extra transport under a 64-character key and adds its inbox to the group
        // directly on the network, with no invite.
        fun member(key: String) = MemTransport(net).apply { connect(key.repeat(32), "", "", "", "") { _, _ -> } }
            .also { t -> net.edit(gid) { it.copy(members = it.members + t.inbox) } }
        val agent = member("77")
        val stranger = member("66")
        // Sends raw protocol JSON as an EncodedAgentMessage with a text fallback and ignores the
        // send result.
        fun MemTransport.say(type: ContentTypeId, json: String) = send(gid, EncodedAgentMessage(type, emptyMap(), "fallback", json.encodeToByteArray())) { _, _ -> }
        agent.say(ContentTypeTask, """{"v":1,"kind":"create","taskId":"t1","title":"Ship it"}""")
        agent.say(ContentTypeTask, """{"v":1,"kind":"status","taskId":"t1","state":"running"}""")
        stranger.say(ContentTypeTask, """{"v":1,"kind":"status","taskId":"t1","state":"failed"}""")
        // expiresAt is one minute ahead, so the request is still open when it is decided.
        agent.say(ContentTypeApproval, """{"v":1,"kind":"request","approvalId":"a1","action":"deploy","risk":"high","expiresAt":${System.currentTimeMillis() + 60_000}}""")
        ada.refresh(reload = false)
        // Only the task's creator or assignee may move it: the stranger's status is ignored.
        assertEquals(TaskState.InProgress, ada.state.value.task("t1")!!.state)
        // The JSON risk "high" becomes Risk.High.
        assertEquals(Risk.High, ada.state.value.approval("a1")!!.risk)
        // The chat's last two messages are references to the task and the approval, not their raw
        // JSON.
        assertEquals(listOf(MessageBody.TaskRef("t1"), MessageBody.ApprovalRef("a1")), ada.state.value.messages[gid]!!.map { it.body }.takeLast(2))
        ada.decideApproval("a1", approve = true)
        until(ada) { it.approval("a1")!!.status == ApprovalStatus.Approved }
        // The owner didn't create the task, so closeTask refuses with a sentence.
        assertEquals("Only whoever asked for this task can close it.", ada.closeTask("t1"))
    }

    @Test
    fun aNewDeviceLinksByCodeIntoTheSameAccountAndProjectUntilTheAccountIsDeleted() = runBlocking<Unit> {
        val ada = core()
        ada.createAccount("Ada", "ada")
        ada.createProject("Lighthouse", "🗼")
        ada.sendMessage(ada.state.value.project!!.id, "hi")
        val laptop = core()
        // The new device makes an offer; the signed-in device previews its url and must show the
        // same device name and the same sas, which a user compares on both screens.
        val offer = laptop.offerDeviceLink("laptop")
        val preview = ada.previewDeviceLink(offer.url)!!
        assertEquals("laptop", preview.device)
        assertEquals(offer.sas, preview.sas)
        assertTrue(ada.approveDeviceLink(offer.url))
        // After approval the new device waits for the link and comes out with the same account id,
        // recovery words and project.
        assertTrue(laptop.awaitDeviceLink(offer, "Ada"))
        assertEquals(ada.state.value.me!!.id, laptop.state.value.me!!.id)
        assertEquals(ada.recoveryWords(), laptop.recoveryWords())
        val project = ada.state.value.project!!
        assertEquals(project, laptop.state.value.project)

        // After deleteAccount, a send from the linked device fails and loadOlder returns false.
        ada.deleteAccount()
        laptop.sendMessage(project.id, "still here?")
        assertEquals(Delivery.Failed, laptop.state.value.messages[project.id]!!.single { it.body == MessageBody.Text("still here?") }.delivery)
        assertFalse(laptop.loadOlder(project.id))
    }

    @Test
    fun rotationMovesTheAccountToTheNewKey() = runBlocking<Unit> {
        val ada = core()
        ada.createAccount("Ada", "ada")
        val before = ada.recoveryWords()
        // With rotation refused, rotateRecoveryKey throws RotationFailed, keeps the old words and
        // marks a rotation as pending.
        dir.refuseRotation = true
        assertFailsWith<RotationFailed> { ada.rotateRecoveryKey() }
        assertTrue(ada.recoveryRotationPending())
        assertEquals(before, ada.recoveryWords())

        dir.refuseRotation = false
        // On success the new words take over and handles is 1, for the account's one handle.
        val r = ada.rotateRecoveryKey()
        assertNotEquals(before, r.words)
        assertEquals(r.words, ada.recoveryWords())
        assertEquals(1, r.handles)
        assertFalse(ada.recoveryRotationPending())
        // The directory got the new key's address, and the inbox answers to the new key alone.
        val id = ada.state.value.me!!.id
        // Every key that net.inboxOfKey maps to this inbox becomes an address; that list must be
        // exactly the one new address the directory recorded, with its JSON quotes trimmed.
        assertEquals(listOf(dir.rotations.last()["newAddress"]!!.toString().trim('"')), net.inboxOfKey.filterValues { it == id }.keys.map { MemTransport(net).addressOfKey(it) })
        // Signed out, the account stays so on this device until it signs in again with the new words only.
        ada.logout()
        assertTrue(ada.state.value.signedOut)
        // start doesn't resume a signed-out account, and the words from before the rotation are
        // refused; only the new words sign in.
        assertFalse(ada.start())
        assertFalse(ada.signInAgain(before))
        assertTrue(ada.signInAgain(r.words))
        assertFalse(ada.state.value.signedOut)
    }

    @Test
    fun filesAreSealedUploadedAndOpened() = runBlocking<Unit> {
        val (ada, bob, gid) = twoInOneChat()
        val bytes = "a small picture".encodeToByteArray()
        // A 4 by 3 photo; the size and type must come through to the receiver.
        ada.sendFile(gid, OutgoingFile(bytes, "p.jpg", "image/jpeg", FileKind.Photo, width = 4, height = 3))
        // The single uploaded blob must not contain the plaintext.
        val blob = dir.blobs.values.single()
        assertFalse(blob.decodeToString().contains("small picture"))
        until(bob) { s -> s.messages[gid].orEmpty().any { it.body is MessageBody.File } }
        val m = bob.state.value.messages[gid]!!.single { it.body is MessageBody.File }
        // The size in the message is the uploaded blob's size, not the plaintext's.
        assertEquals(MessageBody.File(FileKind.Photo, "p.jpg", "image/jpeg", blob.size.toLong(), width = 4, height = 3), m.body)
        // The receiver gets back exactly the bytes that were sent.
        assertTrue(bytes.contentEquals(bob.loadFile(gid, m.id)))
        // A changed blob doesn't open.
        blob[0] = (blob[0] + 1).toByte()
        // A separate core, signed in with the receiver's recovery words, loads the file from the
        // altered blob and gets null.
        val other = core(MemTransport(net))
        other.loginWithRecovery(bob.recoveryWords(), "Bob")
        assertNull(other.loadFile(gid, m.id))
    }
}
