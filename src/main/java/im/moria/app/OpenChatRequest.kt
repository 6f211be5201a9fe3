/*
 * Opens the tapped chat id as a Chat route pushed on top of Home, but only once a project is
 * loaded.
 */
package im.moria.app

import im.moria.app.core.MoriaCore
import im.moria.app.nav.AppRequests
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route

internal suspend fun openChatEffect(core: MoriaCore, nav: Navigator, tapped: String?) {
    val id = tapped ?: return
    if (core.state.value.project == null) return
    nav.replaceAll(Route.Home)
    nav.push(Route.Chat(id))
    // Cleared only after navigating, so both early returns leave the request set.
    AppRequests.openChat.value = null
}
