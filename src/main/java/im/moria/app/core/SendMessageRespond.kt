package im.moria.app.core

import im.moria.app.model.Agent
import im.moria.app.model.Person

/**
 * Forwards a sent message to respond, passing on only the sender's name rather than the whole
 * Person.
 */
internal suspend fun FakeMoriaCore.sendMessageRespond(
    agent: Agent,
    cid: String,
    text: String,
    allowed: Boolean,
    me: Person,
    thread: String?,
) {
    respond(agent, cid, text, allowed, me.name, thread)
}
