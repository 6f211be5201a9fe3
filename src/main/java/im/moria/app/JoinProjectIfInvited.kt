/*
 * Pushes JoinProject for a pending invite once a project exists; the current-route check stops
 * repeated calls from stacking it twice.
 */
package im.moria.app

import im.moria.app.core.MoriaCore

internal suspend fun inviteEffect(core: MoriaCore, nav: im.moria.app.nav.Navigator, invite: String?) {
    if (invite != null && core.state.value.project != null && nav.current != im.moria.app.nav.Route.JoinProject) {
        nav.push(im.moria.app.nav.Route.JoinProject)
    }
}
