/*
 * Drives CallController through CallDeps fakes on virtual time: sent signals pile up in sent, each
 * view update lands in view, and the clock is the test scheduler's. The fake room never reports
 * anything by itself, so the tests call its hooks to play peers joining, leaving, failing to
 * decrypt or disconnecting. Timeouts fire only through advanceTimeBy, and the controller's jobs
 * run in backgroundScope so they end with the test.
 */
package im.moria.app.core

import im.moria.app.model.CallPhase
import im.moria.app.model.CallView
import im.moria.app.protocol.Body
import im.moria.app.protocol.CALL_RING_MS
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

@OptIn(ExperimentalCoroutinesApi::class)
class CallControllerTest {
    /** A room that reports nothing by itself; the test fires its hooks. */
    private class Room : CallMedia {
        /**
         * The hooks of the latest join; an earlier call's hooks stay alive in any copy a test
         * keeps.
         */
        var hooks: CallHooks? = null
        /**
         * Counts leave calls so a test can check the session was left exactly once.
         */
        var left = 0
        override suspend fun openMic(): String? = null
        override suspend fun join(url: String, token: String, key: String, keyIndex: Int, allowed: List<String>, hooks: CallHooks): CallSession {
            this.hooks = hooks
            return object : CallSession {
                override suspend fun setMuted(muted: Boolean) {}
                override suspend fun leave() { left++ }
            }
        }
    }

    private val room = Room()
    private val sent = mutableListOf<Body>()
    private var view: CallView? = null
    /**
     * The last CallDeps lambda reports the scheduler's current time, so the controller's idea of
     * now moves with advanceTimeBy.
     */
    private fun TestScope.controller() = CallController(
        CallDeps({ "me" }, { "Me" }, { _, b -> sent += b }, { CallToken("wss://x", "t") }, { listOf(it) }, room, { view = it }, { testScheduler.currentTime }),
        backgroundScope,
    )
    /**
     * An invite signal with a fresh call id and key, named as coming from Sam.
     */
    private fun invite(media: String = "audio") = callBody("invite", newCallId(), "media" to media, "key" to newCallKey(), "callerName" to "Sam")
    /**
     * One peer reported as encrypted, allowed and heard, the state that counts as connected.
     */
    private fun heard(video: Boolean = false) = listOf(CallPeer("sam", encrypted = true, allowed = true, heard = true, video = video))

    @Test
    fun anUnansweredCallEndsAsNoAnswerAndTellsThePeerItWasMissed() = runTest {
        val c = controller()
        c.start("c1", "sam", video = false)
        assertEquals("invite", sent.single().kind)
        // Waits past the ring time plus the grace for a missing peer; one millisecond less would
        // not end the call.
        advanceTimeBy(CALL_RING_MS + PEER_GONE_MS + 1)
        assertEquals(CallPhase.Ended, view!!.phase)
        assertEquals("No answer", view!!.ended)
        assertEquals("missed", sent.last().str("reason"))
        // Ending also leaves the media room once.
        assertEquals(1, room.left)
        // After ENDED_SHOWN_MS the ended view is dropped.
        advanceTimeBy(ENDED_SHOWN_MS + 1)
        assertNull(view)
    }

    @Test
    fun anIncomingCallRingsAndIsAnsweredOrDeclined() = runTest {
        val c = controller()
        c.onSignal("c1", "sam", invite("video"), testScheduler.currentTime)
        assertEquals(CallPhase.Ringing, view!!.phase)
        assertTrue(view!!.video && !view!!.outgoing)
        assertEquals("Sam", view!!.callerName)
        // A second invite meanwhile is answered busy.
        c.onSignal("c1", "kim", invite(), testScheduler.currentTime)
        // single also shows that ringing itself sent nothing; the only signal is the busy reply.
        assertEquals("busy", sent.single().str("reason"))
        c.answer(video = false)
        assertEquals(CallPhase.Connecting, view!!.phase)
        assertEquals("answer", sent.last().kind)
        // Once the room reports the peer heard with video, the call is connected and shows the
        // peer's video.
        room.hooks!!.onPeers(heard(video = true))
        assertEquals(CallPhase.Connected, view!!.phase)
        assertTrue(view!!.peerVideo)
        c.dismiss()
        assertNull(view)

        c.onSignal("c1", "sam", invite(), testScheduler.currentTime)
        c.decline()
        assertEquals("declined", sent.last().str("reason"))
        assertEquals("Call declined", view!!.ended)
        // An invite older than the ring and its grace is history, not a call.
        advanceTimeBy(ENDED_SHOWN_MS + 1)
        // The timestamp lies one millisecond beyond the ring time plus grace before now.
        c.onSignal("c1", "sam", invite(), testScheduler.currentTime - CALL_RING_MS - PEER_GONE_MS - 1)
        assertNull(view)
    }

    @Test
    fun theRoomsReportsWarnAndEndTheCurrentCallOnly() = runTest {
        val c = controller()
        c.start("c1", "sam", video = false)
        val hooks = room.hooks!!
        // An unencrypted, disallowed extra peer doesn't stop the call connecting but raises
        // NOT_ENCRYPTED.
        hooks.onPeers(heard() + CallPeer("eve", encrypted = false, allowed = false, heard = false))
        assertEquals(CallPhase.Connected, view!!.phase)
        assertEquals(NOT_ENCRYPTED, view!!.warning)
        // A decrypt error replaces the earlier warning.
        hooks.onDecryptError("sam")
        assertEquals(CANT_DECRYPT, view!!.warning)
        // The peer leaves and does not come back within PEER_GONE_MS.
        hooks.onPeers(emptyList())
        advanceTimeBy(PEER_GONE_MS + 1)
        assertEquals(CallPhase.Ended, view!!.phase)
        // The peer is told the call ended normally, unlike the "missed" of an unanswered call.
        assertEquals("ended", sent.last().str("reason"))
        advanceTimeBy(ENDED_SHOWN_MS + 1)

        c.start("c1", "sam", video = false)
        // runCurrent lets any work the hook started run before the check, so an ignored stale hook
        // is really ignored and not merely pending.
        hooks.onDisconnected() // the old call's hooks
        runCurrent()
        assertEquals(CallPhase.Ringing, view!!.phase)
        room.hooks!!.onDisconnected()
        runCurrent()
        assertEquals(CallPhase.Ended, view!!.phase)
    }
}
