/*
 * Checks CrashStore over a plain map standing in for persistent key-value storage. One trace is
 * kept at a time with its time; shouldPrompt offers it until dismissed or replaced. A system
 * report close after an app trace can be merged into it once, and traces more than KEEP_MS from
 * now in either direction are dropped.
 */
package im.moria.app.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CrashStoreTest {
    private val kv = mutableMapOf<String, String>()
    /**
     * get and put read and write the map, so tests can look at the stored raw text under
     * CrashStore.TEXT.
     */
    private val store = CrashStore(get = { kv[it] }, put = { k, v -> kv[k] = v })

    @Test
    fun recordsOneTraceAndPromptsForItOnce() {
        // With nothing recorded there is nothing to prompt for.
        assertFalse(store.shouldPrompt(1_000))
        store.record("boom", at = 1_000)
        assertEquals("boom", store.current(2_000)?.text)
        assertTrue(store.shouldPrompt(2_000))
        store.dismissPrompt()
        assertFalse(store.shouldPrompt(2_000))
        // A new trace brings the prompt back after a dismissal.
        store.record("again", at = 3_000)
        assertTrue(store.shouldPrompt(3_000))
        // A 20,000-character trace is stored cut to MAX_CHARS.
        assertEquals(CrashStore.MAX_CHARS, run { store.record("x".repeat(20_000), 4_000); kv[CrashStore.TEXT]!!.length })
    }

    @Test
    fun aNearbySystemReportFoldsIntoTheStoredTraceOnce() {
        store.record("app", at = 1_000_000)
        store.record("system", at = 1_300_000, merge = true)
        // Merged text is the app trace, a blank line, the SYSTEM header and the system report; the
        // time stays the app trace's.
        assertEquals("app\n\n${CrashStore.SYSTEM}\nsystem", store.current(1_300_000)?.text)
        assertEquals(1_000_000, store.current(1_300_000)?.at)
        store.record("second system", at = 1_400_000, merge = true)
        // A trace that already holds a merge isn't merged into again; the new report replaces it.
        assertEquals("second system", store.current(1_400_000)?.text)
        store.record("late", at = 1_400_000 + 10 * 60_000, merge = true)
        // Ten minutes later the merge flag doesn't fold the report in; it replaces the trace.
        assertEquals("late", store.current(2_000_000)?.text)
    }

    @Test
    fun aTraceOutsideAWeekEitherWayIsCleared() {
        store.record("old", at = 0)
        // Exactly KEEP_MS after recording the trace is still kept; one millisecond later it is
        // gone.
        assertEquals("old", store.current(CrashStore.KEEP_MS)?.text)
        assertNull(store.current(CrashStore.KEEP_MS + 1))
        // Clearing writes an empty text rather than removing the key.
        assertEquals("", kv[CrashStore.TEXT])
        store.record("future", at = 2 * CrashStore.KEEP_MS + 10)
        // A trace KEEP_MS + 10 ms in the future counts as outside the window too, and isn't
        // prompted for.
        assertNull(store.current(CrashStore.KEEP_MS))
        assertFalse(store.shouldPrompt(CrashStore.KEEP_MS))
    }
}
