/*
 * Opens the tapped chat id as a Chat route pushed on top of Home, but only once a project is
 * loaded.
 */
package im.moria.app

import im.moria.app.core.MoriaCore

internal suspend fun openChatEffect(core: MoriaCore, nav: im.moria.app.nav.Navigator, tapped: String?) {
    val id = tapped ?: return
    if (core.state.value.project == null) return
    nav.replaceAll(im.moria.app.nav.Route.Home)
    nav.push(im.moria.app.nav.Route.Chat(id))
    // Cleared only after navigating, so both early returns leave the request set.
    im.moria.app.nav.AppRequests.openChat.value = null
}
