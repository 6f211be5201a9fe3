/*
 * Suspends until the drawer is open, so it needs a coroutine.
 */
package im.moria.app.feature.home

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawer: DrawerState) {
    drawer.open()
}
