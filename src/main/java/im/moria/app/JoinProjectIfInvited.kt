/*
 * Pushes JoinProject for a pending invite once a project exists; the current-route check stops
 * repeated calls from stacking it twice.
 */
package im.moria.app

import im.moria.app.core.MoriaCore
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route

internal suspend fun inviteEffect(core: MoriaCore, nav: Navigator, invite: String?) {
    if (invite != null && core.state.value.project != null && nav.current != Route.JoinProject) {
        nav.push(Route.JoinProject)
    }
}
