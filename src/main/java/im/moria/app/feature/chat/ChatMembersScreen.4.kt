/*
 * Renders a group chat's member screen from the session's live workspace state. It finds the
 * conversation by id and lists only those members that resolve to agents, each with egress and
 * status details. A remove button appears where the user may manage the group or operates that
 * agent. A final row summarises the group instructions and opens their editor.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.model.AgentState
import im.moria.app.model.PrincipalKind
import im.moria.app.nav.Route
import im.moria.app.ui.AgentStatus
import im.moria.app.ui.Avatar
import im.moria.app.ui.EgressChip
import im.moria.app.ui.EmptyState
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup

@Composable
fun ChatMembersScreen(session: MoriaSession, member: ConversationMember) {
    val conversationId = member.conversationId
    // Collecting the workspace as state recomposes the screen on every workspace change, so the
    // conversation lookup reruns and a removed group switches to the empty state.
    val ws by session.workspace.state.collectAsState()
    val conv = ws.conversations.firstOrNull { it.id == conversationId }
    if (conv == null) {
        EmptyState("Not available", "This group is no longer in your workspace.", Modifier.fillMaxSize())
        return
    }
    val canManage = conv.canManage

    val nav = LocalMoriaNav.current.require()
    // removal and mutation state
    var removing by remember { mutableStateOf<String?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // A conversation with no entry in the member map yields an empty list, so the members group
    // renders no rows.
    val members = ws.conversationMembers[conversationId] ?: emptyList()
    // Members whose principalId matches no agent are dropped, and order follows the member list:
    // members [human h1, agent a1] give [a1]. Lookup is a linear search per member.
    val agents = members.mapNotNull { m -> ws.agents.find { it.id == m.principalId } }

    LazyColumn {
        // Fixed item keys keep the two groups' identity stable in the lazy list across
        // recompositions.
        item(key = "members") {
            ListGroup {
                agents.forEach { a ->
                    GroupRow(
                        a.name, operatorName(ws.principals[a.operatorId], "—"),
                        leading = {
                            Avatar(a.name, PrincipalKind.Agent, 36.dp, a.egress, a.state == AgentState.Paused, id = a.id)
                        },
                        trailing = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(horizontalAlignment = Alignment.End) {
                                    EgressChip(a.egress, a.egressVendor)
                                    Spacer(Modifier.height(4.dp))
                                    AgentStatus(a.state)
                                }
                                // Managers and the agent's own operator may remove it.
                                if (canManage || a.operatorId == ws.me?.id) {
                                    // A click clears any earlier failure message before recording
                                    // this agent's id, and the button is disabled whenever busy is
                                    // true.
                                    IconButton(
                                        onClick = {
                                            failure = null
                                            removing = a.id
                                        },
                                        enabled = !busy,
                                    ) {
                                        Icon(
                                            Icons.Outlined.RemoveCircleOutline,
                                            "Remove ${a.name}",
                                            tint = MaterialTheme.colorScheme.error,
                                        )
                                    }
                                }
                            }
                        },
                        onClick = { openAgentNav(nav, ws, a.id) },
                    )
                }
            }
        }
        item(key = "instr") {
            ListGroup {
                // With no instructions set, the editor name falls back to an empty string before
                // the summary is built.
                val editor = conv.instructions?.let { instructionsEditor(ws, it.editorId) } ?: ""
                // The row shows no chevron but still pushes the group instructions route for this
                // conversation.
                GroupRow(
                    "Group instructions",
                    instructionsSummary(conv.instructions, editor),
                    chevron = false,
                    onClick = { nav.push(Route.GroupInstructions(conversationId)) },
                )
            }
        }
    }
}
