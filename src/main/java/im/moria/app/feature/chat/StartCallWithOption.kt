/*
 * Starts a call in the conversation with withVideo set to true.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore

internal suspend fun startCallWithOption(core: MoriaCore, conversationId: String) {
    core.startCall(conversationId, withVideo = true)
}
