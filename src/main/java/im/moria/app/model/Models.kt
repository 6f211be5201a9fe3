/*
 * Turns task, reply-progress and workspace state into the short strings and yes/no answers the
 * chat screen shows. Each function that depends on the time takes it as an argument instead of
 * reading a clock, so the same inputs always give the same result. workingTasks picks the tasks
 * for the working banner and workingTitle counts them. stalledLabel and staleLabel flag quiet
 * tasks at two scales, thirty minutes and over a day.
 */
package im.moria.app.model

/**
 * Threshold in milliseconds; a task quiet for exactly this long already gets a stalled label.
 */
const val STALLED_MS = 30L * 60 * 1000 // 30 min

// How long a failed task still counts among the working tasks.
const val FAILED_SHOWN_MS = 60L * 60 * 1000 // 1 h

// "no update for …" once an in-progress task has been quiet for STALLED_MS, else null.
fun Task.stalledLabel(now: Long): String? {
    if (state != TaskState.InProgress) return null
    // Prefers the last update and falls back to the start; a task with neither gets no label.
    val at = updatedAt ?: startedAt ?: return null
    val idle = now - at
    if (idle < STALLED_MS) return null
    val min = idle / 60000
    // Minutes are truncated; e.g. 95 min idle gives "1 h 35 min", and 45 min gives "45 min".
    val span = if (min < 60) "$min min" else "${min / 60} h ${min % 60} min"
    return "no update for $span"
}

// Progress line for a pending reply: received, working (with elapsed time and queued count), otherwise thinking.
// [nowMs] drives the elapsed timer; [p] null gives the thinking line.
fun progressLabel(name: String, p: ReplyProgress?, nowMs: Long): String = when (p?.stage) {
    "working" -> {
        // The timer appears only when a start time is known; e.g. 75 000 ms gives " 1:15".
        val elapsed = p.startedAt?.let { " " + elapsed(nowMs - it) }.orEmpty()
        val queued = p.queued.let { n -> if (n > 0) " · $n waiting" else "" }
        "$name is working…$elapsed$queued"
    }
    "received" -> "$name got your message"
    else -> "$name is thinking…"
}

// m:ss, never negative.
private fun elapsed(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}

// Which CLI a runtime label maps to: anything containing "codex" → codex, "Claude Code" and its spellings →
// claude-code, unknown → null.
fun driveKindFor(runtime: String): String? = when {
    runtime.contains("codex", ignoreCase = true) -> "codex"
    runtime.contains(Regex("claude[\\s_-]*code", RegexOption.IGNORE_CASE)) -> "claude-code"
    else -> null
}

// How the client words who runs an agent, by how far that claim could be checked.
fun runByLine(trust: Trust, owner: String): String = when (trust) {
    Trust.Verified -> "Run by $owner"
    Trust.AgentOnly -> "Run by $owner, says the agent"
    Trust.Unsigned -> "Run by $owner, as entered by whoever added it"
    Trust.Invalid -> "Details don't match their signatures"
    Trust.Unchecked -> "Run by $owner (can't check on this device)"
}

// The conversation's top-level tasks still shown as working: in progress, awaiting approval, or failed within
// FAILED_SHOWN_MS. Earliest start first; tasks without a start time go last.
fun workingTasks(tasks: List<Task>, conversationId: String, now: Long): List<Task> = tasks
    .filter { it.conversationId == conversationId && it.parentId == null &&
        (it.state == TaskState.InProgress || it.state == TaskState.AwaitingApproval ||
         (it.state == TaskState.Failed && (now - (it.updatedAt ?: it.startedAt ?: 0L)) < FAILED_SHOWN_MS)) }
    .sortedBy { it.startedAt ?: Long.MAX_VALUE }

// The working banner's title: the running count, the failed count, or both.
fun workingTitle(tasks: List<Task>): String {
    val failed = tasks.count { it.state == TaskState.Failed }
    val running = tasks.size - failed
    val run = if (running == 1) "Working on 1 task" else "Working on $running tasks"
    // Used alone only when nothing is running; e.g. 2 running and 1 failed gives "Working on 2
    // tasks · 1 failed".
    val fail = if (failed == 1) "1 task failed" else "$failed tasks failed"
    return when {
        failed == 0 -> run
        running == 0 -> fail
        else -> "$run · $failed failed"
    }
}

private const val DAY_MS = 24L * 60 * 60 * 1000

// "No update for N days" once an unfinished task has been quiet for more than a day, else null.
fun Task.staleLabel(now: Long): String? {
    if (state == TaskState.Done || state == TaskState.Failed || state == TaskState.Cancelled) return null
    val at = updatedAt ?: startedAt ?: return null
    val quiet = now - at
    // Exactly one day of quiet still counts as fresh; days are truncated, so 47 h gives "1 day".
    if (quiet <= DAY_MS) return null
    val days = quiet / DAY_MS
    return "No update for $days ${if (days == 1L) "day" else "days"}"
}

// Calls are offered only when calls are on, in a DM with a person who is neither an agent nor yourself.
fun WorkspaceState.canCall(c: Conversation): Boolean = callsOn &&
    c.kind == ConversationKind.Dm && c.peerId != null && agent(c.peerId) == null && c.peerId != me?.id
