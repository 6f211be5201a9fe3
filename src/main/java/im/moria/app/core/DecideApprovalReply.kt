/*
 * Waits briefly, then posts the agent's reply to an approval decision into that approval's
 * conversation. The approve flag picks between a text confirming the push and one declining it.
 */
package im.moria.app.core

import im.moria.app.model.Approval
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.nowMillis
import kotlinx.coroutines.delay

internal suspend fun FakeMoriaCore.decideApprovalReply(approve: Boolean, ap: Approval) {
    delay(900)
    val reply =
        if (approve) "Pushed. The branch is ready for your review, I haven't merged anything."
        else "Understood, I won't push. The changes stay in my worktree if you want to look."
    // The message is labelled as an approval decision and is not linked to an earlier message.
    append(
        Message(
            FakeMoriaCore.id("m"),
            ap.conversationId,
            ap.agentId,
            MessageBody.Text(reply),
            nowMillis(),
            "Approval decision",
        )
    )
}
