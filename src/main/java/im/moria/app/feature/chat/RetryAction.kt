/*
 * Retry callback for one message: invoking it launches retryMessageFor in the held scope and
 * returns at once, without awaiting the resend.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RetryAction(private val scope: CoroutineScope, private val core: MoriaCore, private val conversationId: String, private val m: Message) : () -> Unit {
    override fun invoke() { scope.launch { retryMessageFor(core, conversationId, m) } }
}
