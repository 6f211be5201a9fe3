/*
 * Logs out, closes the logout confirmation and requests navigation to onboarding.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.nav.AppRequests
import im.moria.app.nav.Route

/** Sign out, then leave for onboarding; a failed logout is ignored. */
private suspend fun signOutAndRoute(
    core: MoriaCore,
    confirmLogout: MutableState<Boolean>,
) {
    runCatching { core.logout() }
    confirmLogout.value = false
    // tryEmit doesn't suspend, so whether the route is delivered depends on the flow's buffer.
    AppRequests.route.tryEmit(Route.Onboarding)
}
