/*
 * Cancellation handle that NetTransport.streamAllMessages returns to callers.
 */
package im.moria.app.core.net

// A handle to stop a running stream.
interface NetStream {
    fun cancel()
}
