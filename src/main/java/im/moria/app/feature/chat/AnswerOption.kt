/*
 * Sends a chosen quick answer to the core, keyed by the conversation and only the message's id.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Message
import im.moria.app.model.QuickAnswer

internal suspend fun answerOptionFor(core: MoriaCore, conversationId: String, m: Message, option: QuickAnswer) {
    core.answerOption(conversationId, m.id, option)
}
