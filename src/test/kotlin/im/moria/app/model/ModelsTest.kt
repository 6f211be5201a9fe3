/*
 * Tests the chat-level task helpers: which of a chat's tasks the working banner keeps and in what
 * order, how its title counts running against failed tasks, and how much quiet time it takes
 * before the stalled, stale and reply-progress labels appear.
 */
package im.moria.app.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ModelsTest {
    /**
     * Every task gets the same "c1" argument that workingTasks filters on below, so only state,
     * times and parent differ between tasks.
     */
    private fun task(id: String, state: TaskState, startedAt: Long?, updatedAt: Long? = null, parent: String? = null) =
        Task(id, "c1", id, null, state, "", startedAt = startedAt, updatedAt = updatedAt, parentId = parent)

    @Test
    fun workingBannerKeepsRunningAndRecentFailuresOfTheChat() {
        val now = 10 * 60 * 60 * 1000L
        val tasks = listOf(
            task("late", TaskState.InProgress, startedAt = 500),
            task("early", TaskState.AwaitingApproval, startedAt = 100),
            task("failedRecently", TaskState.Failed, startedAt = now - 1000),
            task("failedLongAgo", TaskState.Failed, startedAt = 0, updatedAt = now - FAILED_SHOWN_MS),
            task("sub", TaskState.InProgress, startedAt = 1, parent = "early"),
            task("done", TaskState.Done, startedAt = 1),
        )
        val working = workingTasks(tasks, "c1", now)
        // Early (started at 100) sorts before late (started at 500). The banner leaves out the
        // subtask, the done task and the failure whose update is exactly FAILED_SHOWN_MS old.
        assertEquals(listOf("early", "late", "failedRecently"), working.map { it.id })
        assertEquals("Working on 2 tasks · 1 failed", workingTitle(working))
        assertEquals("1 task failed", workingTitle(working.takeLast(1)))
    }

    @Test
    fun quietTasksAreLabelledAtThirtyMinutesAndAfterADay() {
        val t = task("t", TaskState.InProgress, startedAt = 0)
        assertNull(t.stalledLabel(STALLED_MS - 1))
        assertEquals("no update for 1 h 35 min", t.stalledLabel(95 * 60 * 1000L))
        val day = 24L * 60 * 60 * 1000
        // Exactly one day gives no stale label, and 47 hours still reads as 1 day.
        assertNull(t.staleLabel(day))
        assertEquals("No update for 1 day", t.staleLabel(47 * 60 * 60 * 1000L))
        assertEquals("Sam is working… 1:15 · 2 waiting", progressLabel("Sam", ReplyProgress("working", 0, 2), 75_000))
    }
}
