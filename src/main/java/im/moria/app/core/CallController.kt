/*
 * Runs the one live call: it keeps the current call in [CallController.active], sends the signalling
 * bodies through CallDeps, joins the call room through CallMedia, and pushes every new CallView
 * through CallDeps.changed. Timers (ringing, a vanished peer, the ended view lingering) run on the
 * given scope; hooks from a replaced or ended call are ignored.
 */
package im.moria.app.core

import im.moria.app.model.CallPhase
import im.moria.app.model.CallView
import im.moria.app.protocol.Body
import im.moria.app.protocol.CALL_RING_MS
import im.moria.app.protocol.validateCall
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Told when the microphone can't be opened for a call. */
private const val MIC_UNAVAILABLE = "Moria can't use the microphone. Allow it in Settings."

/** One call: its latest view, its keyring seed, the joined session and the running timer. */
internal class Active(var view: CallView, val key: String, val keyIndex: Int = 0) {
    var session: CallSession? = null
    var timer: Job? = null
}

internal class CallController(internal val deps: CallDeps, private val scope: CoroutineScope) {
    /** The current call; null when idle. */
    internal var active: Active? = null

    /** Changes the current call's view and hands it to the UI. */
    internal fun set(f: (CallView) -> CallView) {
        val cur = active ?: return
        cur.view = f(cur.view)
        deps.changed(cur.view)
    }

    private fun live(): Active? = active?.takeIf { it.view.phase != CallPhase.Ended }

    /** Call the DM peer [peer] in [conversationId]. Does nothing while another call is live. */
    suspend fun start(conversationId: String, peer: String, video: Boolean) {
        if (live() != null) return
        val name = deps.myName()?.lines()?.firstOrNull()?.trim()?.take(MAX_CALLER_NAME)?.ifBlank { null }
        val cur = Active(
            CallView(newCallId(), conversationId, peer, true, CallPhase.Ringing, deps.now(), callerName = name, video = video, cameras = deps.media.cameraCount()),
            newCallKey(),
        )
        val callId = cur.view.callId
        active = cur
        deps.changed(cur.view)
        cur.timer = scope.launch { delay(CALL_RING_MS + RING_GRACE_MS); noAnswerAfter(callId) }
        deps.media.openMic()?.let { return finish(cur, MIC_UNAVAILABLE) }
        connect(cur) {
            deps.send(conversationId, callBody("invite", callId, "media" to if (video) "video" else "audio", "key" to cur.key, "keyIndex" to 0, "callerName" to name))
            ringPeer(callId, peer)
        }
        if (video) setCamera(true)
    }

    /** Answer the ringing incoming call; [video] null keeps the invite's media. */
    suspend fun answer(video: Boolean? = null) {
        val cur = live()?.takeIf { !it.view.outgoing && it.view.phase == CallPhase.Ringing } ?: return
        cur.timer?.cancel()
        set { it.copy(phase = CallPhase.Connecting) }
        deps.media.openMic()?.let { return finish(cur, MIC_UNAVAILABLE) }
        connect(cur) { deps.send(cur.view.conversationId, callBody("answer", cur.view.callId)) }
        if (video ?: cur.view.video) setCamera(true)
    }

    /** Sends what [first] sends, then joins the room; a failure ends the call with its text. */
    private suspend fun connect(cur: Active, first: suspend () -> Unit) {
        try {
            first()
            val t = deps.token(cur.view.callId)
            val session = deps.media.join(t.url, t.token, cur.key, cur.keyIndex, deps.addressesOf(cur.view.peer), hooks(cur))
            if (active === cur && cur.view.phase != CallPhase.Ended) cur.session = session else session.leave()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            finish(cur, (e as? CallServerException)?.message ?: CALL_SERVER_UNREACHABLE)
        }
    }

    private fun hooks(cur: Active) = object : CallHooks {
        override fun onPeers(peers: List<CallPeer>) = notifyPeers(cur, peers)
        override fun onDecryptError(identity: String?) = showDecryptError(cur)
        override fun onDisconnected() { scope.launch { endIfCurrent(cur) } }
        override fun onPeerVideo(on: Boolean) = notifyPeerVideo(cur, on)
    }

    /** Decline the ringing incoming call. */
    suspend fun decline() {
        val cur = live()?.takeIf { !it.view.outgoing && it.view.phase == CallPhase.Ringing } ?: return
        runCatching { deps.send(cur.view.conversationId, callBody("end", cur.view.callId, "reason" to "declined")) }
        finish(cur, "Call declined")
    }

    /** Hang up the current call, telling the peer. */
    internal suspend fun endNow() {
        val cur = live() ?: return
        val duration = cur.view.connectedAt?.let { ((deps.now() - it) / 1000).coerceIn(0, 86_400) }
        runCatching { deps.send(cur.view.conversationId, callBody("end", cur.view.callId, "reason" to "ended", "durationSec" to duration)) }
        finish(cur, null)
    }

    /** The ring ran out: the caller tells the peer it was missed. */
    internal suspend fun noAnswer(callId: String) {
        val cur = live()?.takeIf { it.view.callId == callId && it.view.phase == CallPhase.Ringing } ?: return
        if (cur.view.outgoing) runCatching { deps.send(cur.view.conversationId, callBody("end", callId, "reason" to "missed")) }
        finish(cur, if (cur.view.outgoing) "No answer" else "Missed call")
    }

    /** Drop the call's view here without telling anyone. */
    suspend fun dismiss() {
        val cur = active ?: return
        stop(cur)
        active = null
        deps.changed(null)
    }

    suspend fun setMuted(muted: Boolean) {
        val cur = live() ?: return
        cur.session?.setMuted(muted)
        set { it.copy(muted = muted) }
    }

    /** Send the camera ([on]) or stop it; a failure leaves the call audio only, with its reason. */
    suspend fun setCamera(on: Boolean) {
        val cur = live() ?: return
        if (!on) {
            deps.media.closeCamera()
            return set { it.copy(camera = false, notice = null) }
        }
        val code = deps.media.openCamera()
        if (code != "ok") return set { it.copy(camera = false, notice = cameraErrorText(code)) }
        if (cur.session?.publishCamera() != "ok") {
            deps.media.closeCamera()
            return set { it.copy(camera = false, notice = CAMERA_NOT_SENT) }
        }
        set { it.copy(camera = true, notice = null) }
    }

    suspend fun switchCamera() {
        if (live() == null) return
        deps.media.switchCamera()?.let { code -> set { it.copy(notice = cameraErrorText(code)) } }
    }

    /** What the room reports: a heard, allowed, encrypted peer connects the call; none left ends it after a grace. */
    internal fun onPeers(cur: Active, peers: List<CallPeer>) {
        if (active !== cur || cur.view.phase == CallPhase.Ended) return
        val here = peers.any { it.allowed && it.encrypted && it.heard }
        if (here) cur.timer?.cancel()
        else if (cur.view.phase == CallPhase.Connected && cur.timer?.isActive != true) {
            cur.timer = scope.launch { delay(PEER_GONE_MS); endIfCurrent(cur) }
        }
        set {
            it.copy(
                phase = if (here) CallPhase.Connected else it.phase,
                connectedAt = it.connectedAt ?: deps.now().takeIf { here },
                warning = if (peers.any { p -> !p.encrypted }) NOT_ENCRYPTED else it.warning.takeIf { w -> w != NOT_ENCRYPTED },
                peerVideo = peers.any { p -> p.video },
            )
        }
    }

    internal fun onPeerVideo(cur: Active, on: Boolean) {
        if (active !== cur || cur.view.phase == CallPhase.Ended) return
        set { it.copy(peerVideo = on) }
    }

    /** A validated signalling [body] from [sender] in [conversationId], sent at [sentAt]. */
    suspend fun onSignal(conversationId: String, sender: String, body: Body, sentAt: Long) {
        if (validateCall(body).isNotEmpty() || sender == deps.me()) return
        val callId = body.str("callId")!!
        val cur = live()
        if (body.kind == "invite") {
            if (deps.now() - sentAt > CALL_RING_MS + RING_GRACE_MS || cur?.view?.callId == callId) return
            if (cur != null) {
                runCatching { deps.send(conversationId, callBody("end", callId, "reason" to "busy")) }
                return
            }
            val next = Active(
                CallView(
                    callId, conversationId, sender, false, CallPhase.Ringing, deps.now(),
                    callerName = body.str("callerName")?.take(MAX_CALLER_NAME), video = body.str("media") == "video", cameras = deps.media.cameraCount(),
                ),
                body.str("key")!!, body.int("keyIndex") ?: 0,
            )
            active = next
            deps.changed(next.view)
            next.timer = scope.launch { delay(CALL_RING_MS - (deps.now() - sentAt).coerceAtLeast(0)); noAnswerAfter(callId) }
            return
        }
        if (cur == null || cur.view.callId != callId) return
        when (body.kind) {
            "answer" -> if (cur.view.outgoing && cur.view.phase == CallPhase.Ringing) set { it.copy(phase = CallPhase.Connecting) }
            "end" -> finish(cur, when (body.str("reason")) {
                "declined" -> "Call declined"
                "busy" -> "They're on another call."
                "missed" -> "Missed call"
                else -> null
            })
        }
    }

    /** Leave the room and stop the camera and timers of [cur]. */
    private suspend fun stop(cur: Active) {
        cur.timer?.takeIf { it !== currentCoroutineContext()[Job] }?.cancel()
        cur.session?.let { s -> cur.session = null; runCatching { s.leave() } }
        if (cur.view.camera) runCatching { deps.media.closeCamera() }
    }

    /** End [cur] with [text] shown, then clear the view after ENDED_SHOWN_MS. */
    private suspend fun finish(cur: Active, text: String?) {
        stop(cur)
        cur.view = cur.view.copy(phase = CallPhase.Ended, ended = text, camera = false)
        if (active !== cur) return
        deps.changed(cur.view)
        scope.launch { later(ENDED_SHOWN_MS) { if (active === cur) { active = null; deps.changed(null) } } }
    }
}
