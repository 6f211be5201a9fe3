/*
 * Once a quick-answer option is picked, this waits briefly and then posts a text message from the
 * agent. The message echoes the option's label, names who answered and refers back to the original
 * message.
 */
package im.moria.app.core

import im.moria.app.model.Agent
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.Person
import im.moria.app.model.QuickAnswer
import im.moria.app.nowMillis
import kotlinx.coroutines.delay

internal suspend fun FakeMoriaCore.answerOptionReply(
    agent: Agent?,
    conversationId: String,
    option: QuickAnswer,
    me: Person,
    messageId: String,
) {
    // With no agent there is nobody to reply, so nothing is posted.
    if (agent == null) return
    delay(900)
    append(
        Message(
            FakeMoriaCore.id("m"), conversationId, agent.id,
            MessageBody.Text("Got it: ${option.label}."),
            nowMillis(), "Answered by ${me.name}", messageId,
        )
    )
}
