/*
 * Checks that UsageCounts posts a usage ping at most once a day while enabled, tries again after a
 * refused post, and posts nothing once disabled. Each test backs it with an in-memory key-value
 * map and a fake poster that records every URL and body.
 */
package im.moria.app.core

import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals

class UsageCountsTest {
    private val kv = mutableMapOf<String, String>()
    private val posted = mutableListOf<Pair<String, String>>()
    private var status = 200
    /**
     * The hooks are read, write and post; the poster answers with status as read at call time, so
     * a test can change it between calls.
     */
    private val usage = UsageCounts({ kv[it] }, { k, v -> kv[k] = v }, { url, body -> posted += url to body; status })

    @Test
    fun pingsAtMostOnceADayWhileSwitchedOn() = runTest {
        val day = UsageCounts.DAY_MS
        usage.pingIfDue("https://dir.example/", "desktop-linux", "1.0.0", 1_000)
        // The trailing slash on the base URL is dropped, so only one slash comes before v1/usage.
        assertEquals(listOf("https://dir.example/v1/usage" to """{"platform":"desktop-linux","version":"1.0.0"}"""), posted)
        usage.pingIfDue("https://dir.example", "desktop-linux", "1.0.0", 1_000 + day - 1)
        assertEquals(1, posted.size)
        usage.pingIfDue("https://dir.example", "desktop-linux", "1.0.0", 1_000 + day)
        assertEquals(2, posted.size)
        // A time earlier than the last ping (500 after 1,000 + day) still counts as due.
        usage.pingIfDue("https://dir.example", "desktop-linux", "1.0.0", 500)
        assertEquals(3, posted.size)
        usage.enabled = false
        usage.pingIfDue("https://dir.example", "desktop-linux", "1.0.0", 10 * day)
        assertEquals(3, posted.size)
    }

    @Test
    fun aRefusedPingIsTriedAgainAtTheNextCheck() = runTest {
        status = 503
        usage.pingIfDue("https://dir.example", "desktop-linux", "1.0.0", 1_000)
        status = 202
        usage.pingIfDue("https://dir.example", "desktop-linux", "1.0.0", 2_000)
        // The 503 at 1,000 was not recorded as a ping, so 2,000 posts again; 3,000 is then within
        // the day.
        usage.pingIfDue("https://dir.example", "desktop-linux", "1.0.0", 3_000)
        assertEquals(2, posted.size)
    }
}
