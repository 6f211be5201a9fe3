/*
 * Folds a message stream into mutable per-call records, then derives a status and a display line
 * from each record. foldCalls drops malformed bodies and creates a record from the first invite
 * per callId that does not come from an agent. It passes every later non-agent control for a live
 * call to applyToCall, which updates that same record in place. callStatus reads the record's
 * timestamps and reason, and callLine turns that status into text for one viewer. Records come out
 * in the order their invites appear in msgs.
 */
package im.moria.app.protocol

private const val MS_PER_SEC = 1_000L

/**
 * Fold messages into call records, ordered by when each call started. Each rule below pins
 * the authority a transition needs, so a third participant can't tamper with a call they aren't
 * part of.
 *
 * `isAgent` lets the caller mark agent senders. Messages from an agent are ignored entirely, so
 * an agent can neither start, answer, re-key nor end a call. A client that knows no agent passes
 * no `isAgent`.
 *
 * Malformed call bodies are dropped here, so a misbehaving peer can't create a call record that
 * cannot be joined or ended.
 */
fun foldCalls(
    msgs: List<FoldInput>,
    isAgent: (sender: String) -> Boolean = { false },
): List<CallRecord> {
    // Insertion order is kept, so the result follows invite order in msgs rather than sorting by
    // startedAt.
    val calls = linkedMapOf<String, CallRecord>()
    for (m in msgs.filter { validateCall(it.body).isEmpty() }) {
        val id = m.body.str("callId")!!
        val rec = calls[id]
        if (m.body.kind == "invite") {
            // First valid invite wins a given callId. A duplicate is ignored, so it can't
            // overwrite the original caller/media/inviteId. An agent can't start a call either.
            if (rec == null && !isAgent(m.sender)) calls[id] = CallRecord(id, m.sender, m.body.str("media")!!, m.sentAt, m.id, m.body.str("key")!!, m.body.int("keyIndex") ?: 0)
            continue
        }
        // A control for an unknown or already-ended call is ignored; no call is synthesized.
        if (rec == null || rec.endedAt != null) continue
        if (isAgent(m.sender)) continue // an agent can't drive or join a call
        applyToCall(rec, m)
    }
    return calls.values.toList()
}

private fun applyToCall(rec: CallRecord, m: FoldInput) {
    val b = m.body
    // Before an answer, answeredBy is null and the sender is never null, so only the caller counts
    // as in the call.
    val inCall = m.sender == rec.caller || m.sender == rec.answeredBy
    when (b.kind) {
        "answer" -> if (m.sender != rec.caller && rec.answeredAt == null) {
            rec.answeredAt = m.sentAt
            rec.answeredBy = m.sender
        }
        "key" -> if (inCall) {
            rec.key = b.str("key")!!
            rec.keyIndex = b.int("keyIndex") ?: 0
        }
        "end" -> {
            // A third participant can't end an answered call: only the caller or the answerer
            // may, and the first valid end settles it.
            if (rec.answeredBy == null || inCall) {
                rec.endedAt = m.sentAt
                rec.endedBy = m.sender
                rec.reason = b.str("reason")
                // Derive the duration from the answer time when known; otherwise take the sender's value.
                val a = rec.answeredAt
                // Example: answered at 10_000 and ended at 73_500 gives 63 seconds, because
                // integer division truncates. An end stamped before the answer gives 0.
                val derived = if (a != null) ((m.sentAt - a) / MS_PER_SEC).coerceAtLeast(0) else null
                rec.durationSec = derived ?: b.long("durationSec")
            }
        }
    }
}

/** Lifecycle of a call, as shown on its record's pill. Pure; `now` is the injectable clock. */
fun callStatus(r: CallRecord, now: Long): String {
    if (r.endedAt != null) {
        return when {
            // The declined reason is checked first, so it wins even if the call was answered.
            r.reason == "declined" -> "declined"
            r.answeredAt == null -> "missed"
            else -> "ended"
        }
    }
    if (r.answeredAt != null) return "connected"
    // Past the ring timeout nobody is ringing anymore; show missed even though no end arrived.
    if (now - r.startedAt > CALL_RING_MS) return "missed"
    return "ringing"
}

/** One-line gloss under the pill, from the perspective of `me`. */
fun callLine(r: CallRecord, me: String, now: Long): String = when (callStatus(r, now)) {
    "missed" -> if (r.caller == me) "No answer" else "Missed call"
    "declined" -> "Call declined"
    "connected" -> "Call in progress"
    "ringing" -> "Calling…"
    else -> {
        val what = if (r.media == "video") "Video call" else "Call"
        val dur = r.durationSec
        // An ended call with no known duration drops the media word and shows only "Call ended".
        if (dur != null) "$what, ${callDuration(dur)}" else "Call ended"
    }
}
