/*
 * Turns the transport's done callbacks into suspending calls: an error text, or a missing value,
 * becomes a TransportException.
 */
package im.moria.app.core.net

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Waits for a `done(value, error)` callback and returns its value. */
suspend fun <T> await(block: ((T?, String?) -> Unit) -> Unit): T = suspendCancellableCoroutine { c ->
    block { value, err ->
        if (c.isActive) {
            if (err == null && value != null) c.resume(value)
            else c.resumeWithException(TransportException(err ?: "no answer"))
        }
    }
}

/** Waits for a `done(error)` callback. */
suspend fun awaitDone(block: ((String?) -> Unit) -> Unit): Unit = suspendCancellableCoroutine { c ->
    block { err ->
        if (c.isActive) {
            if (err == null) c.resume(Unit) else c.resumeWithException(TransportException(err))
        }
    }
}
