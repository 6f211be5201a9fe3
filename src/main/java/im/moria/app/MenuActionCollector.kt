/*
 * Maps menu actions to navigation: NewChat and SwitchTab first reset to Home, then open the
 * new-chat screen or select a home tab by index. Settings and About push on top of whatever stack
 * is current.
 */
package im.moria.app

import im.moria.app.nav.MenuAction
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import kotlinx.coroutines.flow.FlowCollector

internal class MenuActionCollector(
    private val nav: Navigator,
) : FlowCollector<MenuAction> {
    override suspend fun emit(value: MenuAction) {
        when (value) {
            is MenuAction.NewChat -> {
                // Resetting before the push leaves NewChat directly above Home.
                nav.replaceAll(Route.Home)
                nav.push(Route.NewChat)
            }
            is MenuAction.SwitchTab -> {
                nav.replaceAll(Route.Home)
                nav.homeTab = value.index
            }
            is MenuAction.Settings -> nav.push(Route.Settings)
            is MenuAction.About -> nav.push(Route.About)
        }
    }
}

/** Handles one menu action with [nav]. */
internal suspend fun handleMenuAction(nav: Navigator, action: MenuAction) =
    MenuActionCollector(nav).emit(action)
