/*
 * Builds the Compose parts of a chat's member screen: the trailing role label and remove button
 * for a person row, a helper that opens the invite route, and the list of agents. Rows never
 * remove anyone themselves. The remove button only clears failure and stores the target id in
 * removing, and busy disables it, so whoever holds those three shared states carries out the
 * removal. The agent list reads the workspace state for each row's owner name and this chat's
 * messages.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.model.Agent
import im.moria.app.model.Person
import im.moria.app.model.Role
import im.moria.app.model.runByLine
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.Q
import im.moria.app.ui.GroupRow

// Trailing part of a person row: the role label and, for managers, a remove button
// (never for yourself or the owner).
@Composable
private fun MemberRoleRow(
    p: Person,
    canManage: Boolean,
    failure: MutableState<String?>,
    removing: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = p.role.label,
            color = Q.colors.inkSoft,
            style = MaterialTheme.typography.labelMedium,
        )
        // The button appears only for managers, and never on your own row or on the owner's row.
        // While busy is true it is shown but disabled.
        if (canManage && !p.isYou && p.role != Role.Owner) {
            IconButton(
                onClick = remember(failure, removing, p) {
                    {
                        // Clearing the old error first lets a new attempt start without a stale
                        // message from the last one.
                        failure.value = null
                        // Storing the id is all the click does; the shared removing state is what
                        // names the member to remove.
                        removing.value = p.id
                    }
                },
                enabled = !busy.value,
            ) {
                Icon(
                    imageVector = Icons.Outlined.RemoveCircleOutline,
                    contentDescription = "Remove ${p.name}",
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

private fun openInvite(nav: Navigator, conversationId: String, addingPeople: MutableState<Boolean>) {
    // The flag is set false before the push, so the add-people state is off whenever the invite
    // route opens.
    addingPeople.value = false
    nav.push(Route.Invite(conversationId))
}

@Composable
private fun ColumnScope.AgentsList(
    agents: List<Agent>,
    conversationId: String,
    nav: Navigator,
    twoPane: Boolean,
    ws: State<WorkspaceState>,
    canManage: Boolean,
    failure: MutableState<String?>,
    removing: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // An empty list shows only the placeholder. Otherwise a note about encryption and agents heads
    // the rows.
    if (agents.isEmpty()) {
        Text(
            text = "No agents in this chat.",
            modifier = Modifier.padding(16.dp),
            color = Q.colors.inkSoft,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        Text(
            text = "Encrypted end to end between members. An agent is a member: whoever runs it can read what it reads, and a dashed ring means it also sends that to an AI company.",
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
            color = Q.colors.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    agents.forEachIndexed { i, a ->
        val messages = ws.value.messages[conversationId] ?: emptyList()
        // Tokens the agent itself reported for its messages in this chat.
        val used = messages.filter { it.senderId == a.id }.sumOf { (it.tokensIn ?: 0) + (it.tokensOut ?: 0) }
        // A blank model or bio and a zero token count become null and are dropped by
        // listOfNotNull. The rest are joined with a middle dot.
        val summary = listOfNotNull(
            runByLine(a.trust, ws.value.ownerName(a)),
            a.model.takeUnless { it.isBlank() },
            a.bio.takeUnless { it.isBlank() },
            if (used > 0) "$used tokens used here (its own count)" else null,
        ).joinToString(" \u00b7 ")
        // Every row except the last gets a divider.
        val isLast = i == agents.lastIndex
        GroupRow(
            title = a.name,
            subtitle = summary,
            leading = { agentRowExtra(a) },
            chevron = false,
            divider = isLast.not(),
            trailing = { agentRowActions(canManage, a, failure, removing, ws, busy) },
            onClick = remember(nav, a, twoPane) {
                {
                    // twoPane is passed along with the route. It is also a remember key, so the
                    // click lambda is rebuilt when it, nav or the agent changes.
                    nav.open(Route.AgentDetail(a.id), twoPane)
                }
            },
        )
    }
}
