/*
 * Closed set of menu commands carried by AppRequests.menuAction.
 */
package im.moria.app.nav

sealed interface MenuAction {
    data object NewChat : MenuAction
    data class SwitchTab(val index: Int) : MenuAction
    data object Settings : MenuAction
    data object About : MenuAction
}
