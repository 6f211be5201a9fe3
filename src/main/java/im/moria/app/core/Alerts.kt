/*
 * Turns the difference between two workspace snapshots into desktop notifications. Each chat's
 * mode decides: "all" alerts on every message from someone else, "mentions" only on messages for
 * you (mentions, replies to you, direct messages) and approval requests, "off" on nothing. The
 * chat being looked at never alerts, and neither does a first snapshot or a switch of account.
 */
package im.moria.app.core

import im.moria.app.model.CallPhase
import im.moria.app.model.ConversationKind
import im.moria.app.model.MessageBody
import im.moria.app.model.WorkspaceState

/** One notification to show. */
data class Alert(val title: String, val body: String)

/** The alerts for what is new in [next] since [prev]; [looking] is the chat on screen, [modeOf] a chat's mode. */
fun alertsFor(prev: WorkspaceState?, next: WorkspaceState, looking: String?, modeOf: (String) -> String): List<Alert> {
    val me = next.me ?: return emptyList()
    if (prev == null || prev.me?.id != me.id) return emptyList()
    val alerts = mutableListOf<Alert>()
    fun wanted(cid: String, forMe: Boolean) = cid != looking && when (modeOf(cid)) {
        "off" -> false
        "mentions" -> forMe
        else -> true
    }
    for (c in next.conversations) {
        val seen = prev.messages[c.id].orEmpty().mapTo(HashSet()) { it.id }
        val mine = next.messages[c.id].orEmpty().filter { it.senderId == me.id }.mapTo(HashSet()) { it.id }
        for (m in next.messages[c.id].orEmpty()) {
            if (m.id in seen || m.senderId == me.id) continue
            val text = when (val b = m.body) {
                is MessageBody.Text -> b.text
                is MessageBody.Notice -> b.text
                is MessageBody.Call -> b.text
                is MessageBody.File -> b.caption ?: b.name
                is MessageBody.TaskRef -> next.task(b.taskId)?.title ?: "New task"
                is MessageBody.ApprovalRef -> continue
            }
            val forMe = c.kind == ConversationKind.Dm || m.inReplyTo in mine ||
                text.contains("@${me.handle}", ignoreCase = true) || text.contains("@${me.name}", ignoreCase = true)
            if (!wanted(c.id, forMe)) continue
            val who = next.nameOf(m.senderId)
            alerts += Alert(if (c.kind == ConversationKind.Dm) who else "$who in ${c.title}", text)
        }
    }
    for (ap in next.pendingApprovals) {
        if (prev.approval(ap.id) != null || !wanted(ap.conversationId, true)) continue
        alerts += Alert("${next.nameOf(ap.agentId)} asks for approval", ap.action)
    }
    val call = next.call
    if (call != null && !call.outgoing && call.phase == CallPhase.Ringing && prev.call?.callId != call.callId && wanted(call.conversationId, true)) {
        alerts += Alert(call.callerName ?: next.nameOf(call.peer), if (call.video) "is video calling you" else "is calling you")
    }
    return alerts
}
