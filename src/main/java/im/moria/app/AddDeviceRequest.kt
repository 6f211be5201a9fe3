/*
 * Pushes AddDevice with the pending device code when core state has me; otherwise drops the
 * deviceLink request.
 */
package im.moria.app

import im.moria.app.core.MoriaCore

internal suspend fun deviceCodeEffect(core: MoriaCore, nav: im.moria.app.nav.Navigator, deviceCode: String?) {
    val c = deviceCode ?: return
    if (core.state.value.me != null) {
        nav.push(im.moria.app.nav.Route.AddDevice(c))
    } else {
        // Without me the request is discarded here, not kept for later.
        im.moria.app.nav.AppRequests.deviceLink.value = null
    }
}
