/*
 * Suspends until the drawer is closed, so it needs a coroutine.
 */
package im.moria.app.feature.home

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawer: DrawerState) {
    drawer.close()
}
