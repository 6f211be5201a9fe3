/*
 * Wraps a delete-unsent request as a no-argument function that carries its conversation and
 * message, so a caller can fire it later with no arguments.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Deletes an unsent message in a coroutine launched on the given scope. */
internal class DeleteUnsentAction(
    private val scope: CoroutineScope,
    private val core: MoriaCore,
    private val conversationId: String,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        // The call returns at once and the deletion finishes later inside the coroutine.
        scope.launch { core.deleteUnsent(conversationId, message.id) }
    }
}
