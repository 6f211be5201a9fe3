/*
 * The home screen: the four tabs of Tab in a bottom bar (compact windows) or a rail (wider ones),
 * the selected tab's body, a drawer opened from the Menu icon, a Settings icon and the per-tab
 * button of Fab. The selected tab is nav.homeTab, an index into Tab.entries, so the menu's
 * SwitchTab actions and a tap here move the same value. When App passes a detail, the list pane
 * keeps a fixed width and the detail screen fills the rest of the window.
 */
package im.moria.app.feature.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.feature.agents.AgentsTab
import im.moria.app.feature.chat.ChatsTab
import im.moria.app.feature.people.PeopleTab
import im.moria.app.feature.tasks.TasksTab
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.WindowClass
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(detail: (@Composable () -> Unit)? = null) {
    val nav = LocalNav.current
    val ws by rememberWorkspace()
    val scope = rememberCoroutineScope()
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // Compact windows get the bottom bar and the Menu icon in the top bar; wider ones the rail.
    val rail = LocalWindowClass.current != WindowClass.Compact
    val tab = Tab.entries[nav.homeTab]
    val title = ws.project?.let { "${it.emoji} ${it.name}" } ?: "Moria"
    // Tasks has no button of its own.
    val fab = when (tab) {
        Tab.Chats -> Fab("New chat", Icons.Outlined.Edit) { nav.push(Route.NewChat) }
        Tab.Tasks -> null
        Tab.Agents -> Fab("Connect an agent", Icons.Outlined.SmartToy) { nav.push(Route.ConnectAgent) }
        Tab.People -> Fab("Invite", Icons.Outlined.PersonAdd) { nav.push(Route.Invite()) }
    }
    val menuButton: @Composable () -> Unit = {
        IconButton(onClick = { scope.launch { openDrawer(drawer) } }) {
            // Menu icon; the string is the icon's accessibility content description.
            Icon(Icons.Outlined.Menu, "Menu")
        }
    }

    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet {
                Text(title, Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
                Tab.entries.forEach { t ->
                    NavigationDrawerItem(
                        label = { Text(t.label) },
                        icon = { Icon(if (t == tab) t.selectedIcon else t.icon, null) },
                        selected = t == tab,
                        onClick = { nav.homeTab = t.ordinal; scope.launch { closeDrawer(drawer) } },
                    )
                }
                NavigationDrawerItem(
                    label = { Text("Settings") },
                    icon = { Icon(Icons.Outlined.Settings, null) },
                    selected = false,
                    onClick = { scope.launch { closeDrawer(drawer) }; nav.push(Route.Settings) },
                )
            }
        },
    ) {
        Row(Modifier.fillMaxSize()) {
            if (rail) {
                NavigationRail(header = { menuButton() }) {
                    Tab.entries.forEach { t ->
                        NavigationRailItem(
                            selected = t == tab,
                            onClick = { nav.homeTab = t.ordinal },
                            icon = { Icon(if (t == tab) t.selectedIcon else t.icon, null) },
                            label = { Text(t.label) },
                        )
                    }
                }
            }
            Scaffold(
                modifier = if (detail != null) Modifier.width(400.dp) else Modifier.weight(1f),
                topBar = {
                    TopAppBar(
                        title = { Text(title) },
                        navigationIcon = { if (!rail) menuButton() },
                        actions = {
                            IconButton(onClick = { nav.push(Route.Settings) }) {
                                // Settings icon, labelled for accessibility like the Menu icons.
                                Icon(Icons.Outlined.Settings, "Settings")
                            }
                        },
                    )
                },
                bottomBar = {
                    if (!rail) NavigationBar {
                        Tab.entries.forEach { t ->
                            NavigationBarItem(
                                selected = t == tab,
                                onClick = { nav.homeTab = t.ordinal },
                                icon = { Icon(if (t == tab) t.selectedIcon else t.icon, null) },
                                label = { Text(t.label) },
                            )
                        }
                    }
                },
                floatingActionButton = {
                    fab?.let { f ->
                        ExtendedFloatingActionButton(
                            onClick = f.onClick,
                            icon = { Icon(f.icon, null) },
                            text = { Text(f.label) },
                        )
                    }
                },
            ) { padding ->
                AnimatedContent(tab, Modifier.padding(padding), label = "tab") { t -> TabBody(t) }
            }
            if (detail != null) {
                VerticalDivider()
                Box(Modifier.weight(1f)) { detail() }
            }
        }
    }
}

// Content shown for the currently selected tab.
@Composable
private fun TabBody(tab: Tab) {
    // Each of the four Tab values maps to one feature screen, and there is no else branch.
    when (tab) {
        Tab.Chats -> ChatsTab()
        Tab.Tasks -> TasksTab()
        Tab.Agents -> AgentsTab()
        Tab.People -> PeopleTab()
    }
}
