/*
 * Computes the UTC start of a budget's current hour, day, week or month window from epoch
 * milliseconds, and formats a token count as a short label.
 */
package im.moria.app.core

import im.moria.app.model.AgentBudget

/** Budget windows and labels. */
object Budget {
    private const val DAY = 86_400_000L

    /**
     * Any period name other than the four listed falls back to the day window.
     */
    fun windowStart(per: String, nowMs: Long): Long = when (per) {
        "hour" -> nowMs - Math.floorMod(nowMs, 3_600_000L)
        "day" -> nowMs - Math.floorMod(nowMs, DAY)
        "week" -> { // Monday 00:00 UTC (epoch day 0 = Thursday)
            val day = Math.floorDiv(nowMs, DAY)
            // Day 4 after the epoch is a Monday: (4 + 3) % 7 = 0. The extra + 7 and % 7 keep days
            // before the epoch within 0..6.
            val dow = ((day + 3) % 7 + 7) % 7 // Mon=0
            nowMs - Math.floorMod(nowMs, DAY) - dow * DAY
        }
        "month" -> monthStart(nowMs) // UTC day-of-month 1 (civil date math)
        else -> nowMs - Math.floorMod(nowMs, DAY)
    }

    private fun monthStart(nowMs: Long): Long {
        val days = Math.floorDiv(nowMs, DAY)
        // civil-from-days → start day-of-month back
        val z = days + 719468
        val era = Math.floorDiv(z, 146097)
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        return (days - (d - 1)) * DAY
    }

    fun label(b: AgentBudget): String {
        val t = b.tokens
        val lit = when {
            // Integer division truncates, so 1,500,000 tokens give "1m" and 2,999 give "2k".
            t >= 1_000_000 -> "${t / 1_000_000}m"
            t >= 1_000 -> "${t / 1_000}k"
            else -> t.toString()
        }
        return "$lit tokens per ${b.per}"
    }
}
