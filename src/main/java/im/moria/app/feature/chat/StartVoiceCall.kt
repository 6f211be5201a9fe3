/*
 * Starts a call in the conversation, leaving video at its default (audio).
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore

internal suspend fun startVoiceCall(core: MoriaCore, conversationId: String) {
    core.startCall(conversationId)
}
