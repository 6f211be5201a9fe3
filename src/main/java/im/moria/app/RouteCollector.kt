/*
 * Forwards every emitted route to the navigator's replaceAll, one call per emission, in arrival
 * order.
 */
package im.moria.app

import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import kotlinx.coroutines.flow.FlowCollector

internal class RouteCollector(
    private val nav: Navigator,
) : FlowCollector<Route> {
    override suspend fun emit(value: Route) {
        nav.replaceAll(value)
    }
}
