/*
 * Shows a chat's members and settings, reading the conversation, its people and its agents from
 * the workspace snapshot on each recomposition. Owners and admins can remove members, add people
 * or agents, change chat policy and invite; anyone can open profiles, mute the chat on this device
 * or delete it. The Remove and Delete buttons only set the `removing` or `deleting` state, which
 * opens one of the two confirmation dialogs at the end of the composable. Confirming clears that
 * state, then launches a coroutine that holds `busy` while the core call runs and writes any error
 * into `failure`, shown above the lists. All this state is keyed on `conversationId`, so opening
 * another chat starts with no dialog, no error and no busy flag.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.rememberWorkspace
import im.moria.app.feature.people.AddPeopleDialog
import im.moria.app.model.ConversationKind
import im.moria.app.model.Role
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.ui.Hero
import im.moria.app.ui.ListGroup
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.QTopBar
import im.moria.app.ui.SecondaryButton
import im.moria.app.ui.WindowClass
import kotlinx.coroutines.launch

@Composable
fun ChatMembersScreen(conversationId: String) {
    val nav = LocalNav.current; val core = LocalCore.current; val scope = rememberCoroutineScope()
    val ws by rememberWorkspace(); val twoPane = LocalWindowClass.current == WindowClass.Expanded
    // If the workspace has no such conversation, the screen draws nothing at all, not even the top
    // bar.
    val conv = ws.conversation(conversationId) ?: return
    // Ids the workspace can't resolve are dropped, so the counts in the header cover resolved
    // members only: three person ids with one unknown show "2 people".
    val people = conv.personIds.mapNotNull { ws.person(it) }
    val agents = conv.agentIds.mapNotNull { ws.agent(it) }
    // The agents the person could now add to this chat — theirs, not already here.
    val addable = ws.agents.filter { it.id !in conv.agentIds && it.operatorId == ws.me?.id }
    // With no signed-in person, both comparisons are false and every manager control stays hidden.
    val canManage = ws.me?.role == Role.Owner || ws.me?.role == Role.Admin
    // Holds the id of the person or agent awaiting confirmation, or null when no remove dialog is
    // open.
    var removing by remember(conversationId) { mutableStateOf<String?>(null) }
    var failure by remember(conversationId) { mutableStateOf<String?>(null) }
    // True only while a delete or remove call is in flight; it disables the Remove buttons and the
    // dialogs' confirm buttons.
    var busy by remember(conversationId) { mutableStateOf(false) }
    var addingPeople by remember(conversationId) { mutableStateOf(false) }
    // null = closed; otherwise whether the chat is deleted for everyone or only for you.
    var deleting by remember(conversationId) { mutableStateOf<Boolean?>(null) }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "Who's here", subtitle = conv.title, onBack = { nav.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 32.dp)) {
            Hero(
                {
                    // Untitled chats fall back to the names of who's in them.
                    Text(
                        conv.title.ifBlank { (people.filter { it.id != ws.me?.id }.map { it.name } + agents.map { it.name }).joinToString() },
                        style = MaterialTheme.typography.headlineSmall,
                    )
                },
                {
                    Text(
                        if (conv.kind == ConversationKind.Group) "Group chat" else "Direct chat",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
            ) { Text("${people.size} people · ${agents.size} agents", style = MaterialTheme.typography.bodySmall) }

            // Cleared each time a Remove or Delete button opens its dialog, so an old error never
            // sits next to a new attempt.
            failure?.let { Text(it, Modifier.fillMaxWidth().padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }

            val isGroup = conv.kind == ConversationKind.Group
            ListGroup(title = "People") {
                for (p in people) {
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // In two panes the profile replaces this screen rather than stacking on it.
                            if (twoPane) nav.pop()
                            nav.push(Route.PersonProfile(p.id))
                        }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(p.name, Modifier.weight(1f))
                        // People can be removed only from group chats and only by owners and
                        // admins.
                        if (canManage && isGroup) {
                            TextButton(onClick = { failure = null; removing = p.id }, enabled = !busy) { Text("Remove") }
                        }
                    }
                }
                // The dialog's first callback closes it and moves on to the invite screen; the
                // second only closes it.
                if (canManage) SecondaryButton("Add a person", { addingPeople = true })
            }
            if (addingPeople) {
                AddPeopleDialog(
                    conversationId,
                    { addingPeople = false; nav.push(Route.Invite(conversationId)) },
                    { addingPeople = false },
                )
            }
            ListGroup(title = "Agents") {
                for (agent in agents) {
                    // Whoever operates an agent may remove it, even without a manager role and in
                    // direct chats too.
                    val mine = agent.operatorId == ws.me?.id
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            if (twoPane) nav.pop()
                            // The agent profile also receives this chat's id, unlike the person
                            // profile.
                            nav.push(Route.AgentProfile(agent.id, conversationId))
                        }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(agent.name, Modifier.weight(1f))
                        if (canManage || mine) {
                            TextButton(onClick = { failure = null; removing = agent.id }, enabled = !busy) { Text("Remove") }
                        }
                    }
                }
            }

            // Agent guidance exists for group chats only; the button also needs a signed-in
            // person.
            if (isGroup) {
                ListGroup(title = "Guidance for agents") {
                    Text(
                        "Rules your agents read before they say anything in ${conv.title.ifBlank { "this chat" }}.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (ws.me != null) SecondaryButton("Open guidance", { nav.push(Route.AgentPrompt(conversationId)) })
                }
            }

            if (addable.isNotEmpty()) {
                ListGroup(title = "Add one of your agents") {
                    for (agent in addable) {
                        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(agent.name, Modifier.weight(1f))
                            // The add runs in the screen's scope without touching `busy` or
                            // `failure`, so its result shows only through the workspace.
                            TextButton(onClick = { scope.launch { core.addAgentToConversation(conversationId, agent.id) } }) { Text("Add") }
                        }
                    }
                }
            }

            ListGroup(title = "Notifications on this device") {
                val notifier = LocalCore.current
                // Read from the core once per conversation; the switch flips local state first,
                // then stores the new value.
                var muted by remember(conversationId) { mutableStateOf(notifier.isMuted(conversationId)) }
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Mute this chat", Modifier.weight(1f))
                    Switch(muted, { muted = it; notifier.setMuted(conversationId, it) })
                }
            }

            // Per-chat settings; only owners and admins see them.
            conv.policy?.let { policy ->
                if (canManage) {
                    ListGroup(title = "Chat settings") {
                        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Agents may start conversations", Modifier.weight(1f))
                            // The switch shows the workspace's policy, so it moves only after the
                            // updated policy comes back; the update copies the policy with just
                            // this flag changed.
                            Switch(policy.agentsMayInitiate, {
                                scope.launch { core.updateChatPolicy(conversationId, policy.copy(agentsMayInitiate = it)) }
                            })
                        }
                    }
                }
            }

            if (canManage) {
                ListGroup(title = "Add an agent by username") {
                    val adder = LocalCore.current
                    val adderScope = rememberCoroutineScope()
                    // Not keyed on the conversation and not cleared after adding; the name is
                    // trimmed before it is sent.
                    var username by remember { mutableStateOf("") }
                    OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
                    SecondaryButton("Add agent", { adderScope.launch { adder.addAgentByUsername(conversationId, username.trim()) } })
                }
            }

            if (canManage) {
                Spacer(Modifier.height(24.dp))
                SecondaryButton("Invite people", { nav.push(Route.Invite(conversationId)) })
            }
            ListGroup(title = "Delete") {
                // `false` opens the dialog for deleting only from your own chats; `true`, offered
                // in groups, deletes for everyone.
                SecondaryButton("Delete “${conv.title}”", { failure = null; deleting = false })
                if (isGroup) SecondaryButton("Delete for everyone", { failure = null; deleting = true })
            }
        }
    }

    // Drawn outside the scrolling column, so the dialog covers the whole screen.
    deleting?.let { everyone ->
        val isGroup = conv.kind == ConversationKind.Group
        // The person's own agents in this chat, named in the warning.
        val mine = agents.filter { it.operatorId == ws.me?.id }
        // When the core says deletion doesn't erase messages, the warning adds that they stay
        // hidden on this computer.
        val kept = if (core.deleteErasesMessages) "" else
            " On this computer the messages stay in Moria's database, hidden."
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    scope.launch {
                        busy = true
                        // On success the screen leaves the back stack; on failure it stays and
                        // shows the error.
                        if (core.deleteConversation(conversationId, everyone)) nav.pop()
                        else failure = "Couldn't delete the chat — check your connection and try again."
                        busy = false
                    }
                }, enabled = !busy) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
            title = { Text(if (everyone) "Delete “${conv.title}” for everyone?" else "Delete “${conv.title}”?") },
            text = {
                val signature = if (isGroup && mine.isNotEmpty()) " ${mine.joinToString { it.name }} will know the chat was deleted." else ""
                Text(
                    (if (everyone) "“${conv.title}” disappears for everyone in it." else "“${conv.title}” disappears from your chats.") +
                        signature + kept,
                )
            },
        )
    }

    removing?.let { id ->
        val agent = ws.agent(id)
        // An agent's name is tried first, then a person's, and "them" if the id matches neither.
        val name = agent?.name ?: ws.person(id)?.name ?: "them"
        // Removing a person also concerns the agents they brought in.
        val theirs = if (agent == null) agents.filter { it.operatorId == id } else emptyList()
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(onClick = {
                    removing = null
                    scope.launch {
                        busy = true
                        // Success clears any earlier error; failure replaces it with the message.
                        failure = if (core.removeFromConversation(conversationId, id)) null
                        else "Couldn't remove them — check your connection and try again."
                        busy = false
                    }
                }, enabled = !busy) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("Cancel") } },
            title = { Text("Remove $name from “${conv.title}”?") },
            text = {
                Text(
                    when {
                        // Agents get their own wording; a person with agents here is reminded that
                        // those agents stay.
                        agent != null -> "$name stops reading and replying here."
                        theirs.isNotEmpty() -> "$name won't see new messages here. Their agents ${theirs.joinToString { it.name }} stay unless you remove them too."
                        else -> "$name won't see new messages here."
                    },
                )
            },
        )
    }
}
