/*
 * Holds the prebuilt composable lambdas for two text labels and the desktop menu bar. Each menu
 * item only posts a MenuAction to AppRequests.menuAction, so whatever collects that flow decides
 * what happens. The menuBar lambda nests the four menu lambdas as File, View, Window, Help.
 */
package im.moria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuBarScope
import androidx.compose.ui.window.MenuScope

import im.moria.app.nav.AppRequests
import im.moria.app.nav.MenuAction

/**
 * As an object, each lambda is created once and the same instance is reused on every
 * recomposition.
 */
object SharedComposables {

    /**
     * Label content for a slot whose receiver is RowScope, such as a button's content.
     */
    val tryAgain: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    val copyDetails: @Composable RowScope.() -> Unit = {
        Text("Copy details")
    }

    // Menu shortcuts use the meta (Cmd) modifier.
    val fileMenu: @Composable MenuScope.() -> Unit = {
        Item(
            "New Chat",
            shortcut = KeyShortcut(Key.N, meta = true),
            onClick = { AppRequests.menuAction.tryEmit(MenuAction.NewChat) },
        )
    }

    /**
     * Tab indices are zero-based and follow item order, so Cmd+1 sends SwitchTab(0) for Chats and
     * Cmd+4 sends SwitchTab(3) for People.
     */
    val viewMenu: @Composable MenuScope.() -> Unit = {
        Item("Chats", shortcut = KeyShortcut(Key.One, meta = true), onClick = { AppRequests.menuAction.tryEmit(MenuAction.SwitchTab(0)) })
        Item("Tasks", shortcut = KeyShortcut(Key.Two, meta = true), onClick = { AppRequests.menuAction.tryEmit(MenuAction.SwitchTab(1)) })
        Item("Agents", shortcut = KeyShortcut(Key.Three, meta = true), onClick = { AppRequests.menuAction.tryEmit(MenuAction.SwitchTab(2)) })
        Item("People", shortcut = KeyShortcut(Key.Four, meta = true), onClick = { AppRequests.menuAction.tryEmit(MenuAction.SwitchTab(3)) })
    }

    val windowMenu: @Composable MenuScope.() -> Unit = {
        Item("Settings", shortcut = KeyShortcut(Key.Comma, meta = true), onClick = { AppRequests.menuAction.tryEmit(MenuAction.Settings) })
    }

    /**
     * This item has no keyboard shortcut, unlike the items in the other menus.
     */
    val helpMenu: @Composable MenuScope.() -> Unit = {
        Item("About Moria", onClick = { AppRequests.menuAction.tryEmit(MenuAction.About) })
    }

    val menuBar: @Composable MenuBarScope.() -> Unit = {
        Menu("File", content = fileMenu)
        Menu("View", content = viewMenu)
        Menu("Window", content = windowMenu)
        Menu("Help", content = helpMenu)
    }
}
