/*
 * Schedules one delayed rebuild for the core's scheduled expiry.
 */
package im.moria.app.core.net

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

// Waits until just past the next expiry, then rebuilds under the lock.
internal suspend fun NetworkMoriaCore.rebuildAfterDelay(now: Long): Unit {
        // Delay is in milliseconds, with a 100 ms margin; expiry 5000 and now 4800 wait 300 ms.
        delay(scheduled - now + 100)

        lock.withLock {
            rebuild()
        }
    }
