/*
 * Keeps at most one crash trace in an injected string store under three keys: the text, its time
 * and a prompted flag. record writes all three, and can fold a second nearby report into the
 * first. current reads them back and drops anything too far from now, while shouldPrompt adds the
 * flag check. Clearing writes empty strings, which is why an empty text or an unparsable time
 * reads as no crash.
 */
package im.moria.app.core

import kotlin.math.abs

/**
 * Holds a captured crash trace until a later launch, where it can prompt the
 * person once to share it. Traces older than a week are cleared.
 *
 * The kv I/O is injected so the policy is testable off-device.
 */
class CrashStore(
    private val get: (String) -> String?,
    private val put: (String, String) -> Unit,
) {
    /** A captured trace and when it was noted. */
    class Crash(val text: String, val at: Long)

    /** The trace to show, if there is one with a date. A trace without a
     * readable date is not shown; one more than a week away from now in
     * either direction is cleared. */
    fun current(now: Long): Crash? {
        val text = get(TEXT)?.takeIf { it.isNotEmpty() } ?: return null
        val at = get(AT)?.toLongOrNull() ?: return null
        /**
         * Both directions are checked, so a clock moved back by more than a week also clears. A
         * trace exactly a week away is still kept.
         */
        if (now - at > KEEP_MS || at - now > KEEP_MS) {
            clear()
            return null
        }
        return Crash(text, at)
    }

    /** Whether to prompt this launch — at most once per stored crash, then stay quiet. */
    fun shouldPrompt(now: Long): Boolean = current(now) != null && get(PROMPTED) != "1"

    /** Mark this crash seen so it's not prompted again. */
    fun dismissPrompt() = put(PROMPTED, "1")

    /**
     * Keep a trace, capped at [MAX_CHARS]. With [merge], a second report within
     * ten minutes of the stored one is appended to it as a system crash report,
     * unless one was already appended.
     */
    fun record(text: String, at: Long, merge: Boolean = false) {
        val prev = get(TEXT)?.takeIf { it.isNotEmpty() }
        val prevAt = get(AT)?.toLongOrNull()
        val folded =
            merge &&
                prev != null &&
                prevAt != null &&
                abs(at - prevAt) < 10 * 60_000L &&
                SYSTEM !in prev
        // Example: with merge on, a report at 1,300,000 ms after one stored at 1,000,000 is five
        // minutes apart, so it becomes the old text, a blank line, the heading and then the new
        // text.
        val joined = if (folded) prev + "\n\n$SYSTEM\n" + text else text
        // take keeps the leading characters, so when a fold runs past the cap, the appended report
        // loses its end.
        put(TEXT, joined.take(MAX_CHARS))
        // A folded addendum doesn't change when the crash happened.
        if (joined === text) put(AT, at.toString())
        // Every record, folded or not, makes the prompt show again.
        put(PROMPTED, "0")
    }

    fun clear() {
        put(TEXT, "")
        put(AT, "")
        put(PROMPTED, "0")
    }

    companion object {
        // kv keys.
        const val TEXT = "crash.text"
        const val AT = "crash.at"
        const val PROMPTED = "crash.prompted"

        /** A week. */
        const val KEEP_MS = 7L * 24 * 3_600_000

        /** The most of a trace that is kept. */
        const val MAX_CHARS = 12_000

        /** The heading before an appended system crash report. */
        const val SYSTEM = "System crash report:"
    }
}

/** One line naming the app: its [version], [platform] and [os]. */
fun appLine(version: String, platform: String, os: String): String = "Moria $version ($platform; $os)"

/** A crash report: the app line, when it happened (UTC) and the stack trace of [t]. */
fun crashText(t: Throwable, version: String, platform: String, os: String, now: Long): String =
    appLine(version, platform, os) + "\n" + java.time.Instant.ofEpochMilli(now) + "\n\n" + t.stackTraceToString()
