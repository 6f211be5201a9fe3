/*
 * The Chats tab: a row of Filter chips over the conversations of the workspace snapshot. Each row
 * shows the chat's avatar, title, last message, how many approvals wait on this device and the
 * unread label, and opens the chat through nav.open with the expanded-window flag. Pending agent
 * enrollments show as one banner above the list.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Badge
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import im.moria.app.model.MessageBody
import im.moria.app.model.PrincipalKind
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar
import im.moria.app.ui.GroupRow
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.WindowClass

/**
 * Reads the navigator, the workspace snapshot and the window class, then rebuilds the filtered
 * list on every recomposition. The list keeps the snapshot's conversation order. The chosen filter
 * lives only in this composable's remembered state.
 */
@Composable
fun ChatsTab() {
    val nav = LocalNav.current
    val ws by rememberWorkspace()
    // True only for the Expanded window class. It is passed as the second argument of nav.open
    // when a row is tapped.
    val twoPane = LocalWindowClass.current == WindowClass.Expanded
    // Held with plain remember, so it goes back to All whenever the tab leaves composition.
    var filter by remember { mutableStateOf(Filter.All) }
    val shown = ws.conversations.filter { c ->
        when (filter) {
            Filter.All -> true
            Filter.Unread -> c.unread > 0
            Filter.Direct -> c.kind == ConversationKind.Dm
            Filter.Groups -> c.kind == ConversationKind.Group
            // A chat counts as an agent chat if it lists any agent ids or if its peer id resolves
            // to an agent. A direct chat with an agent therefore shows under both Direct and
            // Agents.
            Filter.Agents -> c.agentIds.isNotEmpty() || ws.agent(c.peerId) != null
        }
    }

    // Padding is set only on the sides and bottom, so the first item sits flush with the top.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp)) {
        // The banner shows the count of all pending enrollments, but a tap opens the review of
        // only the first one. With 3 pending it reads "3 requests…", and the tap pushes
        // ReviewEnrollment for enrollments[0].
        if (ws.enrollments.isNotEmpty()) {
            item { EnrollmentBanner(ws.enrollments.size) { nav.push(Route.ReviewEnrollment(ws.enrollments.first().id)) } }
        }
        item {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips come in the enum's declaration order. Tapping one sets filter, which
                // recomputes shown on the next recomposition.
                Filter.entries.forEach { f ->
                    FilterChip(selected = f == filter, onClick = { filter = f }, label = { Text(f.label) })
                }
            }
        }
        // The chips stay above this message. The wording depends on the filter: only All suggests
        // starting a chat, and any other filter says the filter matched nothing.
        if (shown.isEmpty()) {
            item {
                Text(
                    if (filter == Filter.All) "No chats yet. Start one with New chat." else "No chats here.",
                    Modifier.padding(vertical = 16.dp),
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Rows are keyed by conversation id, so each row keeps its identity when the order
        // changes. Lazy list keys must be unique, so a repeated id would fail.
        items(shown, key = { it.id }) { c ->
            ChatRow(ws, c) { nav.open(Route.Chat(c.id), twoPane) }
        }
    }
}

@Composable
private fun ChatRow(ws: WorkspaceState, c: Conversation, onClick: () -> Unit) {
    // A non-null agent for the peer id decides both avatars below. Group chats whose peer id is
    // not an agent get the human avatar.
    val peerAgent = ws.agent(c.peerId)
    // Counts the approvals in this chat that wait on this device. The label below shows only when
    // it is above zero, for example 2 gives "2 waiting on you".
    val waiting = ws.waitingOnMe(c.id)
    GroupRow(
        title = c.title,
        subtitle = ws.messages[c.id]?.lastOrNull()?.let { m -> ws.preview(m.body) },
        leading = {
            if (peerAgent != null) {
                // Agent avatars use the agent's own name, egress and id, not the chat title.
                Avatar(peerAgent.name, PrincipalKind.Agent, 44.dp, peerAgent.egress, id = peerAgent.id)
            } else {
                // Human avatars use the chat title as the name and the peer id as the id.
                Avatar(c.title, PrincipalKind.Human, 44.dp, id = c.peerId)
            }
        },
        trailing = {
            Column(horizontalAlignment = Alignment.End) {
                if (waiting > 0) {
                    Text("$waiting waiting on you", color = Q.colors.needs, style = MaterialTheme.typography.labelSmall)
                }
                // The badge shows the preformatted unreadLabel, not the raw count, and appears
                // only when unread is above zero.
                if (c.unread > 0) Badge { Text(c.unreadLabel) }
            }
        },
        chevron = false,
        onClick = onClick,
    )
}

// One line for the last message of a chat.
private fun WorkspaceState.preview(body: MessageBody): String = when (body) {
    is MessageBody.Text -> body.text
    is MessageBody.Notice -> body.text
    is MessageBody.Call -> body.text
    is MessageBody.File -> body.caption ?: body.name
    is MessageBody.TaskRef -> task(body.taskId)?.title ?: "Task"
    is MessageBody.ApprovalRef -> approval(body.approvalId)?.action ?: "Approval"
}
