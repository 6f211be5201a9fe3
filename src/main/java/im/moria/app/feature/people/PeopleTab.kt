/*
 * The People tab: everyone in the project, each row opening that person's page through nav.open
 * with the expanded-window flag. Inviting someone is the Home screen's button on this tab.
 */
package im.moria.app.feature.people

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.model.PrincipalKind
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.WindowClass

/**
 * Reads the workspace state through rememberWorkspace, so the list is rebuilt when that state
 * changes. ws.people supplies the rows in their stored order, and ws.project's name heads the
 * group. Each row's click hands the person's id and the current window class to nav.open.
 */
@Composable
fun PeopleTab() {
    val nav = LocalNav.current
    val ws by rememberWorkspace()
    // Worked out again on each composition, so a row click passes the window class in effect at
    // that moment, not the one from when the screen opened.
    val twoPane = LocalWindowClass.current == WindowClass.Expanded
    val people = ws.people
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp)) {
        item {
            ListGroup(header = ws.project?.name ?: "People") {
                // none { !it.isYou } is true for an empty list and for a list holding only this
                // account, so in both cases the hint shows above any rows.
                if (people.none { !it.isYou }) Text(
                    "No one else yet. Invite people with a link.", Modifier.padding(16.dp),
                    color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium,
                )
                // A person who has left keeps a row, but shows a fixed subtitle in place of handle
                // and role. Every row except the last draws a divider.
                people.forEachIndexed { i, p ->
                    GroupRow(
                        title = if (p.isYou) "${p.name} (you)" else p.name,
                        subtitle = if (p.left) "No longer in your chats" else "@${p.handle} · ${p.role.label}",
                        leading = { Avatar(p.name, PrincipalKind.Human, 40.dp, id = p.id) },
                        divider = i < people.lastIndex,
                        onClick = { nav.open(Route.Person(p.id), twoPane) },
                    )
                }
            }
        }
    }
}
