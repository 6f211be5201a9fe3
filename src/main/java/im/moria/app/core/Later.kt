/*
 * Delays, then runs a block that outer cancellation cannot interrupt.
 */
package im.moria.app.core

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Waits [ms] milliseconds, then runs [block] in a [NonCancellable] context so that it finishes once started.
 */
internal suspend fun later(ms: Long, block: suspend () -> Unit) {
    // Cancellation during this wait skips block entirely.
    delay(ms)
    withContext(NonCancellable) { block() }
}
