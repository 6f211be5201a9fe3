/*
 * Maps menu actions to navigation: NewChat and SwitchTab first reset to Home, then open the
 * new-chat screen or select a home tab by index. Settings and About push on top of whatever stack
 * is current.
 */
package im.moria.app

import kotlinx.coroutines.flow.FlowCollector

internal class MenuActionCollector(
    private val nav: im.moria.app.nav.Navigator,
) : FlowCollector<im.moria.app.nav.MenuAction> {
    override suspend fun emit(value: im.moria.app.nav.MenuAction) {
        when (value) {
            is im.moria.app.nav.MenuAction.NewChat -> {
                // Resetting before the push leaves NewChat directly above Home.
                nav.replaceAll(im.moria.app.nav.Route.Home)
                nav.push(im.moria.app.nav.Route.NewChat)
            }
            is im.moria.app.nav.MenuAction.SwitchTab -> {
                nav.replaceAll(im.moria.app.nav.Route.Home)
                nav.homeTab = value.index
            }
            is im.moria.app.nav.MenuAction.Settings -> nav.push(im.moria.app.nav.Route.Settings)
            is im.moria.app.nav.MenuAction.About -> nav.push(im.moria.app.nav.Route.About)
        }
    }
}

/** Handles one menu action with [nav]. */
internal suspend fun handleMenuAction(nav: im.moria.app.nav.Navigator, action: im.moria.app.nav.MenuAction) =
    MenuActionCollector(nav).emit(action)
