/*
 * Keeps navigation state in Compose snapshot state, a route list plus a tab index, so composables
 * reading it recompose on change.
 */
package im.moria.app.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Tiny stack-based navigator: the selected home tab is [homeTab], every screen is on [stack].
 *
 * Two-pane: when the top of [stack] is a *detail* screen, [open] replaces it instead of
 * pushing, so details don't pile up.
 */
class Navigator(start: Route) {
    val stack: SnapshotStateList<Route> = mutableStateListOf<Route>(start)
    var homeTab by mutableIntStateOf(0)
    /**
     * Relies on the stack never being empty, which pop and replaceAll keep.
     */
    val current: Route get() = stack.last()
    val canPop: Boolean get() = stack.size > 1

    fun push(route: Route) {
        stack.add(route)
    }

    /** Back: never empties the stack. */
    fun pop() {
        if (canPop) stack.removeAt(stack.lastIndex)
    }

    /** Reset to a single root. */
    fun replaceAll(route: Route) {
        stack.clear()
        stack.add(route)
    }

    /** Swap the top screen. */
    fun replaceTop(route: Route) {
        // With a single entry, this swaps the root itself.
        stack[stack.lastIndex] = route
    }

    /** Open a detail [route], replacing the current detail on two-pane layouts. */
    fun open(route: Route, twoPane: Boolean) {
        // On two-pane with a detail on top, opening another route keeps the stack size unchanged;
        // otherwise the stack grows by one.
        if (twoPane && current.isDetail) replaceTop(route) else push(route)
    }
}
