/*
 * Binds a conversation and a message into a quick-answer callback; each invocation launches
 * answerOptionFor in the held scope and returns without waiting for it.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Message
import im.moria.app.model.QuickAnswer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OptionHandler(private val scope: CoroutineScope, private val core: MoriaCore, private val conversationId: String, private val m: Message) : (QuickAnswer) -> Unit {
    override fun invoke(option: QuickAnswer) { scope.launch { answerOptionFor(core, conversationId, m, option) } }
}
