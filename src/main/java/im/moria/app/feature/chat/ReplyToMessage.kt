/*
 * Builds a ReplyTarget from one message and stores it in the reply state, reading the workspace
 * state when invoked rather than when constructed.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.WorkspaceState

/**
 * Sets the composer's reply target to the given message, quoting its sender
 * ("You" for the current user) and its text, if any.
 */
internal class ReplyToMessage(
    private val m: Message,
    private val ws: State<WorkspaceState>,
    private val reply: MutableState<ReplyTarget?>,
) : () -> Unit {
    override fun invoke() {
        // When me is null its id reads as null, so the sender is named through nameOf; any body
        // other than MessageBody.Text gives an empty preview.
        reply.value = ReplyTarget(
            id = m.id,
            who = if (m.senderId == ws.value.me?.id) "You" else ws.value.nameOf(m.senderId),
            text = (m.body as? MessageBody.Text)?.text.orEmpty(),
        )
    }
}
