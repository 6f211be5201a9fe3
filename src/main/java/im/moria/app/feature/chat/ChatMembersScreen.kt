/*
 * Shows a chat's members and settings, reading the conversation, its people and its agents from
 * the workspace snapshot on each recomposition. Owners and admins can remove members, add people
 * or agents, change chat policy and invite; anyone can open profiles and the group instructions,
 * pick how this device notifies about the chat, or delete it. The Remove and Delete buttons only
 * set the `removing` or `deleting` state, which opens one of the two confirmation dialogs at the
 * end of the composable. Confirming clears that state, then launches a coroutine that holds `busy`
 * while the core call runs and writes any error into `failure`, shown above the lists. All this
 * state is keyed on `conversationId`, so opening another chat starts with no dialog, no error and
 * no busy flag. The sections below the screen are its pieces; the state holders are passed down
 * unchanged, so every piece works on the same values.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.rememberWorkspace
import im.moria.app.feature.agents.AgentAdderDialog
import im.moria.app.feature.agents.AllowOthersDialog
import im.moria.app.feature.agents.rememberAgentAdder
import im.moria.app.feature.people.AddPeopleDialog
import im.moria.app.model.Agent
import im.moria.app.model.AgentState
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import im.moria.app.model.Egress
import im.moria.app.model.Person
import im.moria.app.model.PrincipalKind
import im.moria.app.model.Role
import im.moria.app.model.WorkspaceState
import im.moria.app.model.runByLine
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.Q
import im.moria.app.theme.forText
import im.moria.app.ui.AgentStatus
import im.moria.app.ui.Avatar
import im.moria.app.ui.EgressChip
import im.moria.app.ui.GroupRow
import im.moria.app.ui.Hero
import im.moria.app.ui.ListGroup
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.QTopBar
import im.moria.app.ui.SecondaryButton
import im.moria.app.ui.WindowClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ChatMembersScreen(conversationId: String) {
    val nav = LocalNav.current; val core = LocalCore.current; val scope = rememberCoroutineScope()
    val workspace = rememberWorkspace(); val ws by workspace
    val twoPane = LocalWindowClass.current == WindowClass.Expanded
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
    val removingState = remember(conversationId) { mutableStateOf<String?>(null) }
    var removing by removingState
    val failureState = remember(conversationId) { mutableStateOf<String?>(null) }
    val failure by failureState
    // True only while a delete or remove call is in flight; it disables the Remove buttons and the
    // dialogs' confirm buttons.
    val busyState = remember(conversationId) { mutableStateOf(false) }
    val addingPeopleState = remember(conversationId) { mutableStateOf(false) }
    var addingPeople by addingPeopleState
    // null = closed; otherwise whether the chat is deleted for everyone or only for you.
    val deletingState = remember(conversationId) { mutableStateOf<Boolean?>(null) }
    var deleting by deletingState

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "Who's here", subtitle = conv.title, onBack = { nav.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 32.dp)) {
            Hero(
                {
                    // Untitled chats fall back to the names of who's in them.
                    MembersTitle(
                        conv.title.ifBlank { (people.filter { it.id != ws.me?.id }.map { it.name } + agents.map { it.name }).joinToString() },
                    )
                },
                {
                    Text(
                        if (conv.kind == ConversationKind.Group) "Group chat" else "Direct chat",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                avatar = { MembersChatMark(conv, people, agents, workspace) },
            ) { MembersSummary(people, agents) }

            // Cleared each time a Remove or Delete button opens its dialog, so an old error never
            // sits next to a new attempt.
            failure?.let { Text(it, Modifier.fillMaxWidth().padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }

            val isGroup = conv.kind == ConversationKind.Group
            ListGroup(title = "People") {
                MembersList(people, canManage, isGroup, addingPeopleState, nav, twoPane, failureState, removingState, busyState)
            }
            // The dialog's first callback closes it and moves on to the invite screen; the
            // second only closes it.
            if (addingPeople) {
                AddPeopleDialog(
                    conversationId,
                    { openInvite(nav, conversationId, addingPeopleState) },
                    { addingPeople = false },
                )
            }
            ListGroup(title = "Agents") {
                AgentsList(agents, conversationId, nav, twoPane, workspace, canManage, failureState, removingState, busyState)
            }

            // Agent guidance exists for group chats only.
            if (isGroup) {
                ListGroup(title = "Guidance for agents") {
                    // With no instructions set, the editor name falls back to an empty string before
                    // the summary is built.
                    val editor = conv.instructions?.let { ws.instructionsEditor(it.editorId) } ?: ""
                    // The row shows no chevron but still pushes the group instructions route for this
                    // conversation.
                    GroupRow(
                        "Group instructions",
                        instructionsSummary(conv.instructions, editor),
                        chevron = false,
                        divider = false,
                        onClick = { nav.push(Route.GroupInstructions(conversationId)) },
                    )
                }
            }

            if (addable.isNotEmpty()) {
                ListGroup(title = "Add one of your agents") {
                    // The add runs in the screen's scope without touching `busy` or `failure`, so
                    // its result shows only through the workspace.
                    AddParticipantsSheet(addable, scope, core, conversationId)
                }
            }

            ListGroup(title = "Notifications on this device") {
                NotificationModePicker(conversationId)
            }

            // Per-chat settings; only owners and admins see them.
            conv.policy?.let { policy ->
                if (canManage) {
                    ListGroup(title = "Chat settings") {
                        // The switches show the workspace's policy, so they move only after the
                        // updated policy comes back; each update copies the policy with just its
                        // flag changed.
                        agentRows(policy, scope, core, conversationId)
                    }
                }
            }

            if (canManage) {
                ListGroup(title = "Add an agent by username") {
                    ChatMembersAddSection(conversationId)
                }
            }

            if (canManage) {
                Spacer(Modifier.height(24.dp))
                SecondaryButton("Invite people", { nav.push(Route.Invite(conversationId)) })
            }
            ListGroup(title = "Delete") {
                // `false` opens the dialog for deleting only from your own chats; `true`, offered
                // to a group's owner, deletes for everyone.
                DeleteRows(isGroup, conv, failureState, deletingState)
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
            confirmButton = { DeleteButton(deletingState, scope, busyState, core, conversationId, everyone, nav, failureState) },
            dismissButton = { CancelButton(deletingState) },
            title = { deleteTitle(everyone, conv) },
            text = { RemovalNote(everyone, isGroup, conv, mine, kept) },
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
            confirmButton = { ChatMembersRemoveButton(removingState, scope, busyState, failureState, core, conversationId, id) },
            dismissButton = { ChatMembersCancelButton(removingState) },
            title = { ChatMembersRemoveQuestion(name, conv) },
            text = { ChatMembersRemoveExplanation(agent, name, theirs) },
        )
    }
}

/*
 * Builds the pieces of a chat's members screen: a large chat mark, the chat title, a count of
 * people and agents, one row per member, and an "Add people" row shown to managers of group chats.
 * The caller owns the state holders for the failure text, the member being removed, the busy flag
 * and the adding-people flag, and passes them down unchanged. Member rows hand the failure,
 * removing and busy holders to their trailing controls, so every row works on the same values.
 * Tapping another member opens their profile through the Navigator, while the add row only sets
 * addingPeople to true.
 */
// Chat mark shown at the top of the members screen.
@Composable
private fun MembersChatMark(
    conv: Conversation,
    people: List<Person>,
    agents: List<Agent>,
    ws: State<WorkspaceState>,
) {
    // Reading the workspace value during composition makes this mark recompose when the workspace
    // state changes, which keeps the current user passed as me up to date.
    ChatMark(conv, people, agents, workspaceValue(ws).me, 84.dp)
}

@Composable
private fun MembersTitle(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.headlineSmall.forText(title),
    )
}

// "N people and M agents" line under the title.
@Composable
private fun ColumnScope.MembersSummary(people: List<Person>, agents: List<*>) {
    // People are always counted, even at zero, and the agents clause appears only when there are
    // agents: 1 person and no agents gives "1 person", and 3 people with 2 agents gives "3 people
    // and 2 agents".
    Text(
        "${people.size} ${if (people.size == 1) "person" else "people"}" +
            if (agents.isNotEmpty()) {
                " and ${agents.size} ${if (agents.size == 1) "agent" else "agents"}"
            } else {
                ""
            },
        color = Q.colors.inkSoft,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun ColumnScope.MembersList(
    people: List<Person>,
    canManage: Boolean,
    isGroup: Boolean,
    addingPeople: MutableState<Boolean>,
    nav: Navigator,
    twoPane: Boolean,
    failure: MutableState<String?>,
    removing: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    people.forEachIndexed { i, p ->
        val title = if (p.isYou) "${p.name} (you)" else p.name
        // listOfNotNull drops the missing note, so a member without the exclusion shows just
        // "@handle" with no trailing separator.
        val subtitle = listOfNotNull(
            "@${p.handle}",
            if (p.excludeFromAgents) "Agents don't read this person's messages" else null,
        ).joinToString(" \u00b7 ")
        // Your own row isn't clickable; everyone else's opens their profile.
        val onClick: (() -> Unit)? = if (!p.isYou) {
            // Keying remember on nav, p and twoPane keeps the same click lambda across
            // recompositions until one of those changes.
            remember(nav, p, twoPane) { { nav.open(Route.Person(p.id), twoPane) } }
        } else {
            null
        }
        // Every row but the last gets a divider, and so does the last one when the add row follows
        // it. With 3 people, row i = 2 equals lastIndex, so it gets a divider only when canManage
        // && isGroup.
        GroupRow(
            title,
            subtitle,
            leading = { MemberAvatar(p) },
            destructive = false,
            divider = i < people.lastIndex || (canManage && isGroup),
            // People can be removed only from group chats and only by owners and admins.
            trailing = { MemberRoleRow(p, canManage && isGroup, failure, removing, busy) },
            onClick = onClick,
        )
    }
    if (canManage && isGroup) {
        // This uses the same condition as the last member's divider. The row has no divider of its
        // own because nothing comes after it.
        GroupRow(
            "Add people",
            "From your other chats, or by username",
            icon = Icons.Outlined.PersonAdd,
            destructive = false,
            iconTint = MaterialTheme.colorScheme.primary,
            titleColor = MaterialTheme.colorScheme.primary,
            divider = false,
            onClick = remember(addingPeople) { { setAddingPeopleValue(addingPeople, true) } },
        )
    }
}

@Composable
private fun MemberAvatar(p: Person) {
    Avatar(p.name, PrincipalKind.Human, 36.dp, id = p.id)
}

/**
 * These helpers only read or write .value on the holder they are given, so reads and writes go
 * straight to the caller's shared state.
 */
private fun workspaceValue(ws: State<WorkspaceState>): WorkspaceState {
    return ws.value
}

private fun removingValue(removing: MutableState<String?>): String? {
    return removing.value
}

private fun setRemovingValue(removing: MutableState<String?>, s: String?) {
    removing.value = s
}

private fun failureValue(failure: MutableState<String?>): String? {
    return failure.value
}

fun setFailureValue(failure: MutableState<String?>, s: String?) {
    failure.value = s
}

private fun busyValue(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

fun setBusyValue(busy: MutableState<Boolean>, b: Boolean) {
    busy.value = b
}

private fun addingPeopleValue(addingPeople: MutableState<Boolean>): Boolean {
    return addingPeople.value
}

private fun setAddingPeopleValue(addingPeople: MutableState<Boolean>, b: Boolean) {
    addingPeople.value = b
}

private fun deletingValue(deleting: MutableState<Boolean?>): Boolean? {
    return deleting.value
}

private fun setDeletingValue(deleting: MutableState<Boolean?>, b: Boolean?) {
    deleting.value = b
}

/*
 * Builds the Compose parts of a chat's member screen: the trailing role label and remove button
 * for a person row, a helper that opens the invite route, and the list of agents. Rows never
 * remove anyone themselves. The remove button only clears failure and stores the target id in
 * removing, and busy disables it, so whoever holds those three shared states carries out the
 * removal. The agent list reads the workspace state for each row's owner name and this chat's
 * messages.
 */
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
            leading = {
                Avatar(a.name, PrincipalKind.Agent, 36.dp, a.egress, a.state == AgentState.Paused, id = a.id)
            },
            trailing = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    agentRowExtra(a)
                    agentRowActions(canManage, a, failure, removing, ws, busy)
                }
            },
            chevron = false,
            divider = isLast.not(),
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

/*
 * Renders the add-agent form inside a chat-members column. Typed handles are filtered as the user
 * types, a chip row picks the egress, and the button passes both to the shared adder's start
 * together with the conversation id. The adder reports back through a callback whose message
 * becomes the status line. Both dialogs get the same adder instance that the button starts.
 */
// Form for adding an agent by handle, with the claimed egress, through the shared AgentAdder.
@Composable
internal fun ColumnScope.ChatMembersAddSection(conversationId: String) {
    val adder = rememberAgentAdder()
    AgentAdderDialog(adder)
    AllowOthersDialog(adder)

    // Plain remember keeps these values across recompositions but not across activity recreation.
    var handle by remember { mutableStateOf("") }
    var egress by remember { mutableStateOf(Egress.ThirdParty) }
    var status by remember { mutableStateOf<String?>(null) }

    Column(Modifier.padding(16.dp)) {
        // Each edit keeps only letters, digits and underscores, then lowercases, so "Re-Search!"
        // becomes "research". It also clears any old status.
        OutlinedTextField(
            value = handle,
            onValueChange = { next ->
                handle = next.filter { it.isLetterOrDigit() || it == '_' }.lowercase()
                status = null
            },
            modifier = Modifier.fillMaxWidth(),
            readOnly = false,
            label = { Text("Agent handle") },
            placeholder = { Text("e.g. research or kit") },
            singleLine = true,
            shape = MaterialTheme.shapes.small,
        )
        Spacer(Modifier.height(8.dp))
        val style = MaterialTheme.typography.bodySmall
        Text(
            text = "Where does it send what it reads? Your claim, shown to everyone here, used only when the agent hasn't published its own details.",
            color = Q.colors.inkSoft,
            style = style,
        )
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips get the current egress and a setter that writes the chosen value back into
            // state.
            egressOptions(egress) { egress = it }
        }
        // A message that starts with "Added" is shown in the local colour. Any other message shows
        // in the error colour.
        status?.let {
            Text(
                text = it,
                color = if (it.startsWith("Added")) Q.colors.local
                else MaterialTheme.colorScheme.error,
                style = style,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The length check runs on the filtered text, so typing "a-b" leaves "ab" and keeps the
        // button disabled.
        SecondaryButton(
            text = "Add agent",
            enabled = handle.length >= 3,
            onClick = remember(adder, conversationId) {
                {
                    adder.start(conversationId, null, handle, egress) { message ->
                        status = message
                    }
                }
            },
        )
    }
}

/*
 * Builds the chat screen's controls for choosing where data goes (egress) and for deleting a chat.
 * These pieces share MutableState holders: `deleting` picks which confirmation is open, `failure`
 * holds an error text, and `busy` is set through a callback while the deletion runs. The rows open
 * a confirmation, and the buttons then close it, either by cancelling or by launching
 * `deleteConversation`.
 */
/**
 * One chip per Egress option. There is a single value, so at most one chip shows as selected,
 * for example "My server" when the value is OwnerServer; a tap hands its option to onSelect.
 */
@Composable
private fun FlowRowScope.egressOptions(egress: Egress, onSelect: (Egress) -> Unit) {
    listOf(
        Egress.Local to "Stays local",
        Egress.OwnerServer to "My server",
        Egress.ThirdParty to "An AI company",
    ).forEach { (e, label) ->
        FilterChip(
            selected = egress == e,
            onClick = { onSelect(e) },
            label = { Text(label) },
        )
    }
}

// deleting: null closes the confirmation, false asks to delete the chat, true to delete it for everyone.
@Composable
private fun ColumnScope.DeleteRows(isGroup: Boolean, conv: Conversation, failure: MutableState<String?>, deleting: MutableState<Boolean?>) {
    // The divider is drawn only when the "Delete for everyone" row follows. Tapping the row clears
    // any old failure so that it does not show beside a new confirmation.
    GroupRow(
        "Delete chat", if (isGroup) "Leave it and remove it from your devices" else "Remove it from your devices",
        Icons.Outlined.Delete, chevron = false, tint = MaterialTheme.colorScheme.error,
        trailingColor = MaterialTheme.colorScheme.error, divider = isGroup && conv.ownedByYou,
    ) { failure.value = null; deleting.value = false }
    // Only the owner of a group can delete it for everyone.
    if (isGroup && conv.ownedByYou) {
        // Sets `deleting` to true, which asks for the delete-for-everyone confirmation.
        GroupRow(
            "Delete for everyone", "Remove everyone and close the chat",
            Icons.Outlined.DeleteForever, chevron = false, tint = MaterialTheme.colorScheme.error,
            trailingColor = MaterialTheme.colorScheme.error, divider = false,
        ) { failure.value = null; deleting.value = true }
    }
}

@Composable
private fun DeleteButton(
    deleting: MutableState<Boolean?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    core: MoriaCore,
    conversationId: String,
    everyone: Boolean,
    nav: Navigator,
    failure: MutableState<String?>,
) {
    // The button is disabled while busy, so repeated taps cannot start a second deletion. The
    // confirmation closes before the coroutine starts.
    TextButton(
        enabled = !busy.value,
        onClick = { deleting.value = null; scope.launch { deleteConversation(core, conversationId, everyone, nav, { busy.value = it }, { failure.value = it }) } },
    ) { deleteActionLabel() }
}

/**
 * Only closes the confirmation and leaves `busy` and `failure` as they are.
 */
@Composable
private fun CancelButton(deleting: MutableState<Boolean?>) = TextButton({ deleting.value = null }) { cancelLabel() }

@Composable
private fun deleteActionLabel() = Text(
    "Delete",
    color = MaterialTheme.colorScheme.error,
)

@Composable
private fun cancelLabel() = Text("Cancel")

/**
 * For example, a chat titled "Team" with everyone set to true gives "Delete Team for everyone?".
 */
@Composable
private fun deleteTitle(everyone: Boolean, conv: Conversation) =
    Text(if (everyone) "Delete ${conv.title} for everyone?" else "Delete ${conv.title}?")


/**
 * Runs one member removal through the core and reports the outcome through two shared states: busy
 * stays true while the call runs, and failure holds the error text to show, or null. The core
 * answers with the sentence to show when the removal didn't happen.
 */
private suspend fun removeMember(
    core: MoriaCore,
    conversationId: String,
    memberId: String,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    // A second tap while a removal is still running returns here without calling the core, so two
    // removals never overlap.
    if (busy.value) return
    busy.value = true
    // Clears the previous error before the new attempt so an old message does not linger after a
    // retry.
    failure.value = null
    runCatching { core.removeFromChat(conversationId, memberId) }
        .onSuccess { failure.value = it; busy.value = false }
        .onFailure {
            // Falls back to a generic message when the exception carries none; busy is reset on
            // both paths so the buttons work again.
            failure.value = it.message ?: "Couldn't do that."
            busy.value = false
        }
}

@Composable
private fun RemovalNote(
    everyone: Boolean,
    isGroup: Boolean,
    conv: Conversation,
    mine: List<Agent>,
    kept: String,
) {
    // Describes what the removal does: for everyone, for leaving a group (with your own agents),
    // or for a direct chat.
    val note =
        when {
            // The everyone case is checked before isGroup, so closing a group for everyone never
            // shows the leaving-a-group text.
            everyone ->
                "Everyone is removed and the chat closes. People keep what they already have, and agents can't un-read what they've seen."
            isGroup -> {
                // With agents named A and B this adds " Your agents here (A, B) leave with you.";
                // with none it adds nothing.
                val mineNote =
                    if (mine.isEmpty()) ""
                    else " Your agents here (${mine.joinToString { it.name }}) leave with you."
                "You leave the chat and it's removed from your devices. The others keep it and everything already sent.$mineNote"
            }
            else ->
                "It's removed from your devices. ${conv.title} keeps their copy. It comes back if you message them again."
        }
    // kept is appended as given, so the caller supplies any leading space it needs.
    Text(note + kept)
}

@Composable
private fun ChatMembersRemoveQuestion(name: String, conv: Conversation) {
    Text("Remove $name from ${conv.title}?")
}

@Composable
private fun ChatMembersCancelButton(removing: MutableState<String?>) {
    // Cancel only clears the pending removal id, which dismisses the question without touching the
    // core.
    TextButton(onClick = { removing.value = null }, content = { Text("Cancel") })
}

@Composable
private fun ChatMembersRemoveButton(
    removing: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    core: MoriaCore,
    conversationId: String,
    id: String,
) {
    // Clearing removing first closes the question at once; the removal then runs in scope and
    // reports through busy and failure.
    TextButton(
        onClick = {
            removing.value = null
            scope.launch { removeMember(core, conversationId, id, busy, failure) }
        },
        content = { Text("Remove") },
    )
}

@Composable
private fun ChatMembersRemoveExplanation(agent: Agent?, name: String, theirs: List<Agent>) {
    // An agent being removed keeps what it already saw and what it already sent to its model;
    // a person being removed takes their agents in this chat with them.
    val text =
        if (agent != null) {
            // Names the agent's egress vendor when it is known, otherwise falls back to the
            // generic phrase.
            val vendor = agent.egressVendor ?: "its model"
            "$name stops reading this chat. It can't un-read what it has already seen, or take back what it already sent to $vendor."
        } else {
            // Built like mineNote above: an empty list adds nothing, otherwise the names are
            // joined with commas.
            val theirsNote =
                if (theirs.isEmpty()) ""
                else " The agents they run here (${theirs.joinToString { it.name }}) leave with them."
            "They stop getting new messages here. They keep what they have already read.$theirsNote"
        }
    Text(text)
}

/**
 * Deletes the chat through the core. When the chat is gone afterwards the screen leaves the back
 * stack; when it is still there, the core's sentence says why and shows as the failure. A thrown
 * error shows as a plain sentence too. busy is on for the whole call.
 */
private suspend fun deleteConversation(
    core: MoriaCore,
    conversationId: String,
    everyone: Boolean,
    nav: Navigator,
    setBusy: (Boolean) -> Unit,
    setFailure: (String?) -> Unit,
) {
    setBusy(true)
    try {
        val said = core.deleteConversation(conversationId, everyone)
        if (core.state.value.conversation(conversationId) == null) nav.pop() else setFailure(said)
    } catch (e: Exception) {
        setFailure(plainError(e))
    } finally {
        setBusy(false)
    }
}

/*
 * The agent rows' own parts: where the agent sends what it reads and what it is doing, then a
 * remove button where the user may manage the group or operates that agent.
 */
@Composable
private fun agentRowExtra(a: Agent) {
    Column(horizontalAlignment = Alignment.End) {
        EgressChip(a.egress, a.egressVendor)
        Spacer(Modifier.height(4.dp))
        AgentStatus(a.state)
    }
}

@Composable
private fun agentRowActions(
    canManage: Boolean,
    a: Agent,
    failure: MutableState<String?>,
    removing: MutableState<String?>,
    ws: State<WorkspaceState>,
    busy: MutableState<Boolean>,
) {
    // Managers and the agent's own operator may remove it.
    if (canManage || a.operatorId == ws.value.me?.id) {
        // A click clears any earlier failure message before recording this agent's id, and the
        // button is disabled whenever busy is true.
        IconButton(
            onClick = {
                failure.value = null
                removing.value = a.id
            },
            enabled = !busy.value,
        ) {
            Icon(
                Icons.Outlined.RemoveCircleOutline,
                "Remove ${a.name}",
                tint = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/** A chat's mark: the other one's avatar in a direct chat, else the chat's initials. */
@Composable
internal fun ChatMark(conv: Conversation, people: List<Person>, agents: List<Agent>, me: Person?, size: Dp) {
    val direct = conv.kind == ConversationKind.Dm
    val other = if (direct) people.firstOrNull { it.id != me?.id } else null
    val agent = if (direct && other == null) agents.firstOrNull() else null
    when {
        other != null -> Avatar(other.name, PrincipalKind.Human, size, id = other.id)
        agent != null -> Avatar(agent.name, PrincipalKind.Agent, size, agent.egress, id = agent.id)
        else -> Avatar(conv.title.ifBlank { "#" }, PrincipalKind.Human, size)
    }
}
