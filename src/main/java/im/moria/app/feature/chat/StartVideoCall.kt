/*
 * Starts a video call in the conversation.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore

internal suspend fun startVideoCall(core: MoriaCore, conversationId: String) {
    core.startCall(conversationId, video = true)
}
