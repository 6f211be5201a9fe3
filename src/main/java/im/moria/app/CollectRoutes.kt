/*
 * Relays each AppRequests.route request to the navigator while collection runs.
 */
package im.moria.app

import im.moria.app.nav.AppRequests
import im.moria.app.nav.Navigator

internal suspend fun navigationEffect(nav: Navigator) {
    AppRequests.route.collect(RouteCollector(nav))
}
