/*
 * Checks three helpers: PushRule decides from a message type and its JSON body whether it is
 * pushed, plainError reduces errors to text fit for users, and Budget computes UTC window starts
 * and budget labels.
 */
package im.moria.app.core

import im.moria.app.model.AgentBudget
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RulesTest {
    @Test
    fun pushRuleKeepsQuietTypesAndStatesSilent() {
        // Plain text is always pushed, even with an empty body.
        assertTrue(PushRule.shouldPush("text", "{}"))
        assertFalse(PushRule.shouldPush("reaction", """{"emoji":"x"}"""))
        assertTrue(PushRule.shouldPush("call", """{"v":1,"kind":"invite"}"""))
        // Whitespace in the JSON doesn't matter; an ended call is pushed only when missed, not
        // when ended normally.
        assertTrue(PushRule.shouldPush("call", """{"kind": "end", "reason": "missed"}"""))
        assertFalse(PushRule.shouldPush("call", """{"kind":"end","reason":"ended"}"""))
        assertTrue(PushRule.shouldPush("task", """{"kind":"result"}"""))
        // Of task statuses, awaiting_approval is pushed while running stays quiet.
        assertTrue(PushRule.shouldPush("task", """{"kind":"status","state":"awaiting_approval"}"""))
        assertFalse(PushRule.shouldPush("task", """{"kind":"status","state":"running"}"""))
        assertTrue(PushRule.shouldPush("approval", """{"kind":"request"}"""))
        assertFalse(PushRule.shouldPush("approval", """{"kind":"decision"}"""))
        // A kind that isn't a string doesn't count as a request.
        assertFalse(PushRule.shouldPush("approval", """{"kind":1}"""))
    }

    @Test
    fun plainErrorHidesInternalsAndNamesNetworkTrouble() {
        // null and blank input both give the generic text.
        assertEquals(GENERIC_TEXT, plainError(null as Throwable?))
        assertEquals(GENERIC_TEXT, plainError("  "))
        // Messages about an unavailable service or a timeout become the network text.
        assertEquals(NETWORK_TEXT, plainError(RuntimeException("grpc unavailable")))
        assertEquals(NETWORK_TEXT, plainError("Request timed out"))
        // Library internals, long 0x-prefixed hex strings and messages over 200 characters are
        // hidden behind the generic text.
        assertEquals(GENERIC_TEXT, plainError("libxmtp: inbox id mismatch"))
        assertEquals(GENERIC_TEXT, plainError("0x" + "ab".repeat(20) + " is unknown"))
        assertEquals(GENERIC_TEXT, plainError("a".repeat(201)))
        // A short plain message passes through trimmed.
        assertEquals("That handle is taken.", plainError(" That handle is taken. "))
    }

    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test
    fun budgetWindowsStartAtTheUtcHourDayMondayAndFirstOfMonth() {
        val now = ms("2024-03-14T15:30:12Z") // a Thursday
        assertEquals(ms("2024-03-14T15:00:00Z"), Budget.windowStart("hour", now))
        assertEquals(ms("2024-03-14T00:00:00Z"), Budget.windowStart("day", now))
        // Weeks start on Monday: Thursday the 14th goes back to Monday the 11th.
        assertEquals(ms("2024-03-11T00:00:00Z"), Budget.windowStart("week", now))
        assertEquals(ms("2024-03-01T00:00:00Z"), Budget.windowStart("month", now))
        // On the last second of a leap February the month still starts on the 1st.
        assertEquals(ms("2024-02-01T00:00:00Z"), Budget.windowStart("month", ms("2024-02-29T23:59:59Z")))
        // An unknown period falls back to the day window.
        assertEquals(ms("2024-03-14T00:00:00Z"), Budget.windowStart("fortnight", now))
        val beforeEpoch = ms("1969-12-31T12:00:00Z") // a Wednesday
        // Before 1970 the millis are negative; the window still goes back to the Monday and the
        // 1st of the month, not forward.
        assertEquals(ms("1969-12-29T00:00:00Z"), Budget.windowStart("week", beforeEpoch))
        assertEquals(ms("1969-12-01T00:00:00Z"), Budget.windowStart("month", beforeEpoch))
        // Labels round down: 1,500,000 shows as 1m and 2,999 as 2k.
        assertEquals("1m tokens per day", Budget.label(AgentBudget(1_500_000, "day")))
        assertEquals("2k tokens per week", Budget.label(AgentBudget(2_999, "week")))
    }
}
