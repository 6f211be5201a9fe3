/*
 * Forwards every emitted route to the navigator's replaceAll, one call per emission, in arrival
 * order.
 */
package im.moria.app

import kotlinx.coroutines.flow.FlowCollector

internal class RouteCollector(
    private val nav: im.moria.app.nav.Navigator,
) : FlowCollector<im.moria.app.nav.Route> {
    override suspend fun emit(value: im.moria.app.nav.Route) {
        nav.replaceAll(value)
    }
}
