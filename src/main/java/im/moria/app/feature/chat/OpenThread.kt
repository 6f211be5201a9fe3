/*
 * A no-argument callback that opens the thread route for one message in a conversation, passing
 * twoPane on to the navigator unchanged.
 */
package im.moria.app.feature.chat

import im.moria.app.model.Message
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route

internal class OpenThread(private val nav: Navigator, private val conversationId: String, private val m: Message, private val twoPane: Boolean) : () -> Unit {
    override fun invoke() { nav.open(Route.Thread(conversationId, m.id), twoPane) }
}
