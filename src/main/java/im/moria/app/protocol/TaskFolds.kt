/*
 * Replays task and approval messages into records, oldest first by (sentAt, id). A task starts
 * with "create" and changes through "assign", "status", "result" and "cancel"; an approval starts
 * with "request" and is settled once by "decision". Whoever may not make a change, or names an
 * unknown record, is kept in the ignored lists instead, so a misbehaving member can't move state.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Folds task messages; [auth] says who may create, assign and cancel. */
fun foldTasks(msgs: List<FoldInput>, auth: Authorizer): TaskFold {
    // Insertion order keeps tasks in the order their create messages were accepted.
    val tasks = LinkedHashMap<String, TaskRecord>()
    // Ignored messages that cannot be attached to any task record end up here.
    val orphans = ArrayList<Ignored>()
    // Sorting by sentAt, then id, makes the result independent of input order. A status sent at 5
    // for a task created at 7 is seen first and orphaned as unknown-task.
    for (m in msgs.sortedWith(compareBy({ it.sentAt }, { it.id }))) {
        val b = m.body
        // A message with no kind or no taskId is dropped without being recorded anywhere.
        val kind = b.kind ?: continue
        val id = b.str("taskId") ?: continue
        // An ignored message goes onto the task's own list when a record exists, otherwise into
        // orphans.
        fun ignore(t: TaskRecord?, reason: String) {
            val i = Ignored(m.id, kind, m.sender, m.sentAt, reason)
            if (t != null) t.ignored += i else orphans += i
        }
        val t = tasks[id]
        if (kind == "create") {
            val title = b.str("title")
            when {
                // The first create in sorted order wins, and a later one is logged on that record
                // as duplicate.
                t != null -> ignore(t, "duplicate")
                title.isNullOrBlank() -> ignore(null, "no-title")
                !auth.mayCreate(m.sender) -> ignore(null, "not-allowed")
                else -> tasks[id] = TaskRecord(
                    id, m.sender, b.str("parent"), title, b.str("spec"), b.str("assignee"), "open", b.str("risk"),
                    b.long("due"), createdAt = m.sentAt, updatedAt = m.sentAt,
                ).also { it.events += Event(m.id, kind, m.sender, m.sentAt) }
            }
            // A create never falls through to the update path below, whatever its outcome.
            continue
        }
        if (t == null) { ignore(null, "unknown-task"); continue }
        // The assignee is the one current at this point in the replay, so after an assign the new
        // assignee may report and the old one may not.
        val worker = m.sender == t.assignee || m.sender == t.creator
        // Each branch yields whether the change was applied. An unknown kind yields false and is
        // recorded as not-allowed.
        val ok = when (kind) {
            "assign" -> auth.mayAssign(m.sender, t).also { if (it) t.assignee = b.str("assignee") }
            "status" -> (worker && b.str("state") != null).also {
                if (it) {
                    t.state = b.str("state")!!
                    // Progress is clamped, so 150 becomes 100 and -5 becomes 0. A missing value
                    // keeps the previous one.
                    b.int("progress")?.let { p -> t.progress = p.coerceIn(0, 100) }
                    b.str("note")?.let { n -> t.note = n }
                    parseLinks(b.fields["links"])?.let { l -> t.links = l }
                }
            }
            "result" -> (worker && b.str("summary") != null).also {
                if (it) {
                    t.result = TaskResult(b.str("summary")!!, b.strList("artifacts"), b.str("diffRef"))
                    // Only an explicit JSON false marks the task failed. True, a missing value or
                    // a non-boolean value gives done.
                    t.state = if ((b.fields["ok"] as? JsonPrimitive)?.booleanOrNull == false) "failed" else "done"
                }
            }
            "cancel" -> auth.mayCancel(m.sender, t).also { if (it) t.state = "cancelled" }
            else -> false
        }
        // Accepted changes bump updatedAt and are logged as events. Refusals go on the task's
        // ignored list.
        if (ok) { t.updatedAt = m.sentAt; t.events += Event(m.id, kind, m.sender, m.sentAt) } else ignore(t, "not-allowed")
    }
    return TaskFold(tasks, orphans)
}

/** Folds approval messages; a decision counts once, before [now] passes the request's expiry. */
fun foldApprovals(msgs: List<FoldInput>, auth: Authorizer, now: Long): ApprovalFold {
    val approvals = LinkedHashMap<String, ApprovalRecord>()
    val orphans = ArrayList<Ignored>()
    for (m in msgs.sortedWith(compareBy({ it.sentAt }, { it.id }))) {
        val b = m.body
        val kind = b.kind ?: continue
        val id = b.str("approvalId") ?: continue
        val a = approvals[id]
        // A null reason means the message was applied.
        val reason = when (kind) {
            "request" -> {
                val action = b.str("action")
                val risk = b.str("risk")
                val expires = b.long("expiresAt")
                // The duplicate check comes first, so a second request for a known id is logged on
                // that record even when it is also malformed.
                if (a != null) "duplicate" else if (action == null || risk == null || expires == null) "malformed" else {
                    approvals[id] = ApprovalRecord(
                        id, m.sender, b.str("taskId"), action, b.obj("params"), risk, b.str("preview"),
                        parseLinks(b.fields["links"]), expires, "pending", requestedAt = m.sentAt,
                    )
                    null
                }
            }
            "decision" -> when {
                // Checks run in this order and the first failure is the reason recorded. A second
                // decision after an accepted one gets decided.
                a == null -> "unknown-approval"
                a.state != "pending" -> "decided"
                // The comparison is strict: a decision sent exactly at expiresAt still counts.
                m.sentAt > a.expiresAt -> "expired"
                !auth.mayApprove(m.sender, a.risk) -> "not-allowed"
                // A missing decision is null, which is not in the set, so it is malformed.
                b.str("decision") !in setOf("approve", "deny") -> "malformed"
                else -> {
                    a.decision = b.str("decision")
                    a.state = if (a.decision == "approve") "approved" else "denied"
                    a.decidedBy = m.sender
                    a.decisionParams = b.obj("params")
                    a.note = b.str("note")
                    a.decidedAt = m.sentAt
                    null
                }
            }
            else -> "unknown-kind"
        }
        // Ignored messages attach to the approval when one exists, otherwise to orphans.
        if (reason != null) (a?.ignored ?: orphans) += Ignored(m.id, kind, m.sender, m.sentAt, reason)
    }
    // Expiry here uses the caller's now, while decisions are judged by their sentAt. With
    // expiresAt 100, a decision sent at 90 stands even when now is 200. An undecided request with
    // now equal to expiresAt stays pending.
    for (a in approvals.values) if (a.state == "pending" && now > a.expiresAt) a.state = "expired"
    return ApprovalFold(approvals, orphans)
}
