/*
 * Relays each AppRequests.route request to the navigator while collection runs.
 */
package im.moria.app

internal suspend fun navigationEffect(nav: im.moria.app.nav.Navigator) {
    im.moria.app.nav.AppRequests.route.collect(RouteCollector(nav))
}
