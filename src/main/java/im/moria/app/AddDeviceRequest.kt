/*
 * Pushes AddDevice with the pending device code when core state has me; otherwise drops the
 * deviceLink request.
 */
package im.moria.app

import im.moria.app.core.MoriaCore
import im.moria.app.nav.AppRequests
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route

internal suspend fun deviceCodeEffect(core: MoriaCore, nav: Navigator, deviceCode: String?) {
    val c = deviceCode ?: return
    if (core.state.value.me != null) {
        nav.push(Route.AddDevice(c))
    } else {
        // Without me the request is discarded here, not kept for later.
        AppRequests.deviceLink.value = null
    }
}
