/*
 * Exercises FakeMoriaCore, the in-memory core that plays a whole project, on virtual time. Its
 * delayed steps (delivery, agent progress and replies, enrolment requests, call connection) run in
 * backgroundScope, so advanceTimeBy moves them forward and they end with the test. Each test loads
 * the demo project and then checks the state flow and the values returned by core calls. Calls
 * returning String? give null on success and a message on refusal.
 */
package im.moria.app.core

import im.moria.app.model.AgentGrant
import im.moria.app.model.AiApp
import im.moria.app.model.ApprovalStatus
import im.moria.app.model.CallPhase
import im.moria.app.model.CommandAcl
import im.moria.app.model.Delivery
import im.moria.app.model.Egress
import im.moria.app.model.EnrollDetails
import im.moria.app.model.MessageBody
import im.moria.app.model.QuickAnswer
import im.moria.app.model.Role
import im.moria.app.model.TaskState
import im.moria.app.protocol.ReactionCount
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

@OptIn(ExperimentalCoroutinesApi::class)
class FakeMoriaCoreTest {
    /**
     * Loads the demo project into a core bound to the test's background scope.
     */
    private suspend fun TestScope.demo() = FakeMoriaCore(backgroundScope).also { it.loadDemo() }
    private fun FakeMoriaCore.messages(cid: String) = state.value.messages[cid].orEmpty()
    /**
     * Only text bodies are kept; other message kinds are skipped.
     */
    private fun FakeMoriaCore.texts(cid: String) = messages(cid).mapNotNull { (it.body as? MessageBody.Text)?.text }

    @Test
    fun aSentMessageIsDeliveredAndTheAgentAnswersThroughProgress() = runTest {
        val core = demo()
        core.sendMessage("c-builder", "fix the test")
        val sent = core.messages("c-builder").last()
        assertEquals(Delivery.Sending, sent.delivery)
        // Delivery is marked Sent after 800 ms, when the agent also reports the "received" stage.
        advanceTimeBy(801)
        assertEquals(Delivery.Sent, core.messages("c-builder").last().delivery)
        assertEquals("received", core.state.value.progress["c-builder"]?.get("a-builder")?.stage)
        // Each further 800 ms moves the agent on: "working" with typing shown, then the reply.
        advanceTimeBy(800)
        assertEquals("working", core.state.value.progress["c-builder"]?.get("a-builder")?.stage)
        assertEquals(listOf("a-builder"), core.state.value.typing["c-builder"])
        advanceTimeBy(800)
        val reply = core.messages("c-builder").last()
        assertEquals("a-builder", reply.senderId)
        assertTrue("fix the test" in (reply.body as MessageBody.Text).text)
        // The reply clears the progress and raises unread to 1 until markRead.
        assertTrue(core.state.value.progress["c-builder"].isNullOrEmpty())
        assertEquals(1, core.state.value.conversation("c-builder")!!.unread)
        core.markRead("c-builder")
        assertEquals(0, core.state.value.conversation("c-builder")!!.unread)
    }

    @Test
    fun anAgentAnswersOnlyWhenAddressedAndRefusesThoseItsAclLeavesOut() = runTest {
        val core = demo()
        core.sendMessage("c-general", "morning all")
        advanceTimeBy(5_000)
        // A message that doesn't address an agent gets no answer; the user's own text stays last.
        assertEquals("morning all", core.texts("c-general").last())
        // scout obeys only its operator, Sam.
        core.sendMessage("c-general", "@scout find the changelog")
        advanceTimeBy(5_000)
        // The refusal names the sender and the only person the agent obeys.
        assertTrue(core.texts("c-general").last().startsWith("Sorry You, only Sam Rivera"))
        core.setCommandAcl("a-scout", CommandAcl.EveryoneInChat)
        core.setAgentPaused("a-scout", true)
        core.sendMessage("c-general", "@scout again")
        advanceTimeBy(5_000)
        // With the ACL opened but the agent paused, nothing answers.
        assertEquals("@scout again", core.texts("c-general").last())
    }

    @Test
    fun retryResendsOnlyAFailedMessageAndOnlyUnsentOnesCanBeDeleted() = runTest {
        val core = demo()
        // m-d6 is a message the demo project holds as failed; retry sends it through the normal
        // delivery delay.
        core.retryMessage("c-general", "m-d6")
        assertEquals(Delivery.Sending, core.messages("c-general").first { it.id == "m-d6" }.delivery)
        advanceTimeBy(801)
        assertEquals(Delivery.Sent, core.messages("c-general").first { it.id == "m-d6" }.delivery)
        // Once sent, the message can't be deleted, so it remains.
        core.deleteUnsent("c-general", "m-d6")
        assertTrue(core.messages("c-general").any { it.id == "m-d6" })
        core.sendMessage("c-general", "oops")
        val unsent = core.messages("c-general").last().id
        // No time has passed, so this message is still sending and may be deleted.
        core.deleteUnsent("c-general", unsent)
        assertFalse(core.messages("c-general").any { it.id == unsent })
    }

    @Test
    fun reactionsCountEachSenderOnceAndVanishWhenEmpty() = runTest {
        val core = demo()
        fun reactions() = core.messages("c-general").first { it.id == "m-d1" }.reactions
        core.react("c-general", "m-d1", "👍", true)
        // The same sender reacting twice with the same emoji is counted once.
        core.react("c-general", "m-d1", "👍", true)
        core.react("c-general", "m-d1", "🎉", true)
        // Each emoji lists its senders, in the order the emojis were first added.
        assertEquals(listOf(ReactionCount("👍", listOf("u-you")), ReactionCount("🎉", listOf("u-you"))), reactions())
        core.react("c-general", "m-d1", "👍", false)
        // Taking back the only 👍 removes the entry entirely.
        assertEquals(listOf("🎉"), reactions().map { it.emoji })
    }

    @Test
    fun quickAnswersAndApprovalsAreSettledAndTheAgentReplies() = runTest {
        val core = demo()
        // Answering takes effect at once: the choice is recorded on m-d4 and the agent's reply, in
        // reply to it, follows without delay.
        core.answerOption("c-general", "m-d4", QuickAnswer("main", "main"))
        val reply = core.messages("c-general").last()
        assertEquals("main", core.messages("c-general").first { it.id == "m-d4" }.choice)
        assertEquals("Got it: main.", (reply.body as MessageBody.Text).text)
        assertEquals("m-d4", reply.inReplyTo)
        // Approving ap-push also finishes task t-login and posts a message beginning "Pushed.".
        core.decideApproval("ap-push", true)
        val s = core.state.value
        assertEquals(ApprovalStatus.Approved, s.approval("ap-push")!!.status)
        assertEquals(TaskState.Done, s.task("t-login")!!.state)
        assertTrue(core.texts("c-general").last().startsWith("Pushed."))
        // closeTask gives null on success and marks the task Cancelled.
        assertNull(core.closeTask("t-deps"))
        assertEquals(TaskState.Cancelled, core.state.value.task("t-deps")!!.state)
    }

    @Test
    fun anEnrolmentArrivesAfterTheDelayAndBecomesAnAgentWhenApproved() = runTest {
        val core = demo()
        val token = core.createEnrollmentToken(AiApp.Codex, EnrollDetails(name = "coder"))
        // The instruction shown to the user contains the token.
        assertTrue(token.token in token.instruction)
        assertEquals(AiApp.Codex, core.state.value.waitingFor)
        // The enrolment request arrives 5 s after the token, and the wait then ends.
        advanceTimeBy(5_001)
        val req = core.state.value.enrollments.single()
        assertEquals("coder", req.proposedName)
        assertNull(core.state.value.waitingFor)
        // The agent's name comes from the request, its operator is the user, and it joins the
        // listed chat.
        val agent = core.approveEnrollment(req.id, AgentGrant("", listOf("Read code"), CommandAcl.OnlyOperator, listOf("c-general"), 5.0))
        val s = core.state.value
        assertEquals("coder", agent.name)
        assertTrue(s.enrollments.isEmpty())
        assertTrue(agent.id in s.conversation("c-general")!!.agentIds)
        assertEquals("u-you", s.agent(agent.id)!!.operatorId)
        // Stopping the wait drops the request that would have come; a denied one is gone.
        core.createEnrollmentToken(AiApp.Goose)
        core.stopWaitingForEnrollment()
        // Stopping the wait means no request arrives even after the delay.
        advanceTimeBy(6_000)
        assertTrue(core.state.value.enrollments.isEmpty())
        core.createEnrollmentToken(AiApp.Goose)
        advanceTimeBy(5_001)
        core.denyEnrollment(core.state.value.enrollments.single().id)
        assertTrue(core.state.value.enrollments.isEmpty())
    }

    @Test
    fun aPairedComputerReportsAndTakesCommands() = runTest {
        val core = demo()
        core.createHostPairing()
        // A pairing request arrives after 800 ms, marked as coming from a computer.
        advanceTimeBy(801)
        val req = core.state.value.enrollments.single { it.computer }
        val host = core.approveHostPairing(req.id)
        assertTrue(core.state.value.hosts.any { it.id == host.id })
        // A pause command sent to the demo host shows both in the host's status and in the agent's
        // state label.
        core.hostCommand("h-demo", "agent.pause", mapOf("name" to "builder"))
        assertTrue(core.hostStatus("h-demo").agents.single().paused)
        assertEquals("Paused", core.state.value.agent("a-builder")!!.state.label)
        core.forgetHost(host.id)
        assertFalse(core.state.value.hosts.any { it.id == host.id })
    }

    @Test
    fun rolesRemovalAndInvites() = runTest {
        val core = demo()
        core.setRole("u-lee", Role.Member)
        assertEquals(Role.Member, core.state.value.person("u-lee")!!.role)
        // Removal gives null on success and a message when the person is no longer in the chat.
        assertNull(core.removeFromChat("c-general", "u-priya"))
        assertFalse("u-priya" in core.state.value.conversation("c-general")!!.personIds)
        assertEquals("They aren't in this chat.", core.removeFromChat("c-general", "u-priya"))
        assertEquals("You can't remove yourself.", core.removePerson("u-you"))
        // Removing a person from the project also takes them out of each chat.
        assertNull(core.removePerson("u-sam"))
        assertNull(core.state.value.person("u-sam"))
        assertFalse("u-sam" in core.state.value.conversation("c-general")!!.personIds)

        val link = core.createInvite(Role.Member, listOf("c-general"))
        // An invite link carries its id in the path and its secret after #.
        assertTrue(link.matches(Regex("""^https://(www\.)?app\.example/i/[^/#?]+#.+""")))
        core.removeFromChat("c-general", "u-you")
        // An unknown invite is refused.
        assertFalse(core.joinWithInvite("https://app.example/i/nope#x", "You", "you"))
        assertTrue(core.joinWithInvite(link, "You", "you"))
        assertTrue("u-you" in core.state.value.conversation("c-general")!!.personIds)
        // Using the same link a second time is refused.
        assertFalse(core.joinWithInvite(link, "You", "you"))
        // Without an account here, an invite makes one as it joins.
        val fresh = core.createInvite(Role.Observer, emptyList())
        core.deleteAccount()
        // After deleteAccount the invite creates an account; the handle is given with @ but found
        // without it.
        assertTrue(core.joinWithInvite(fresh, "Ana", "@ana"))
        // The new account takes the invite's role and becomes the user, in the inviting project,
        // with 24 recovery words.
        assertEquals(Role.Observer, core.findPerson("ana")!!.role)
        assertEquals(core.findPerson("ana"), core.state.value.me)
        assertEquals("Harbor", core.state.value.project!!.name)
        assertEquals(24, core.recoveryWords().size)
    }

    @Test
    fun groupInstructionsKeepVersionsAndRefuseAStaleBase() = runTest {
        val core = demo()
        // The first version needs a null base; each later one must name the current version.
        assertNull(core.setGroupInstructions("c-general", "Be brief.", emptyMap(), null))
        assertNull(core.setGroupInstructions("c-general", "Be brief. Ask first.", emptyMap(), 1))
        // A base of 1 is stale once version 2 exists, so the change is refused and the text stays.
        assertTrue(core.setGroupInstructions("c-general", "Other", emptyMap(), 1) != null)
        // History lists versions newest first.
        assertEquals(listOf(2, 1), core.instructionsHistory("c-general").map { it.version })
        assertEquals("Be brief. Ask first.", core.state.value.conversation("c-general")!!.instructions!!.text)
        core.setRole("u-you", Role.Member)
        // As a Member the user may not set a group's instructions.
        assertTrue(core.setGroupInstructions("c-builder", "Hi", emptyMap(), null) != null)
    }

    @Test
    fun chatPolicyGatesAgentsByEgress() = runTest {
        val core = demo()
        core.setChatPolicy("c-general", agentsMayAddressAgents = true, localOnlyAgents = true, introduceToNewPeople = false)
        val p = core.state.value.conversation("c-general")!!.policy!!
        assertTrue(p.agentsMayAddressAgents && p.localOnlyAgents && !p.introduceToNewPeople)
        // With localOnlyAgents set, a third-party agent is blocked in the preview and can't be
        // added.
        assertTrue(core.previewAgentByHandle("c-general", "@translator", Egress.ThirdParty).blocked != null)
        assertFalse(core.addAgentByHandle("c-general", "@translator", Egress.ThirdParty))
        // A local agent is allowed, and the preview says its operator will join the chat too.
        assertTrue(core.previewAgentByHandle("c-general", "@translator", Egress.Local).addsOperator)
        assertTrue(core.addAgentByHandle("c-general", "@translator", Egress.Local))
        val general = core.state.value.conversation("c-general")!!
        assertTrue("inbox-translator" in general.agentIds && "u-op-translator" in general.personIds)
        // Once the operator is in the chat, the preview no longer adds them.
        assertFalse(core.previewAgentByHandle("c-general", "@translator", Egress.Local).addsOperator)
        // An unknown handle can't be added.
        assertFalse(core.addAgentByHandle("c-general", "@nobody", Egress.Local))
    }

    @Test
    fun theAccountSignsOutAndBackInOnlyWithItsWords() = runTest {
        val core = FakeMoriaCore(backgroundScope)
        core.createAccount("Ada", "@ada")
        val words = core.recoveryWords()
        assertEquals(24, words.size)
        core.logout()
        assertTrue(core.state.value.signedOut)
        // The same words in another order don't sign in.
        assertFalse(core.signInAgain(words.reversed()))
        assertTrue(core.signInAgain(words))
        assertFalse(core.state.value.signedOut)
        core.deleteAccount()
        assertNull(core.state.value.me)
        // Missing one word, the recovery fails; the full list restores the account with the name
        // given.
        assertFalse(core.loginWithRecovery(words.drop(1), "Ada"))
        assertTrue(core.loginWithRecovery(words, "Ada"))
        assertEquals("Ada", core.state.value.me!!.name)
    }

    @Test
    fun anOutgoingCallRingsConnectsAndEnds() = runTest {
        val core = demo()
        core.startCall("c-sam")
        assertEquals(CallPhase.Ringing, core.state.value.call!!.phase)
        assertEquals("u-sam", core.state.value.call!!.peer)
        // The demo peer answers after about 1.5 s.
        advanceTimeBy(1_501)
        assertEquals(CallPhase.Connected, core.state.value.call!!.phase)
        core.setCallMuted(true)
        assertTrue(core.state.value.call!!.muted)
        core.setCallCamera(true)
        // Turning the camera on gives the camera error text for the "none" case as the call
        // notice.
        assertEquals(cameraErrorText("none"), core.state.value.call!!.notice)
        core.endCall()
        assertEquals(CallPhase.Ended, core.state.value.call!!.phase)
        // The ended call stays shown for ENDED_SHOWN_MS, then clears.
        advanceTimeBy(ENDED_SHOWN_MS + 1)
        assertNull(core.state.value.call)
        // A group has no peer to call.
        core.startCall("c-general")
        assertNull(core.state.value.call)
    }
}
