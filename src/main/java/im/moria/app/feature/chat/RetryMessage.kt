/*
 * Asks the core to resend a message, identified by its conversation and id.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Message

internal suspend fun retryMessageFor(core: MoriaCore, conversationId: String, m: Message) {
    core.retryMessage(conversationId, m.id)
}
