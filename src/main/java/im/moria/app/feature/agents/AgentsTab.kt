/*
 * Renders the agents tab as one scrolling list. From top to bottom it shows pending enrollment
 * banners, an empty-state prompt, the user's own agents, other people's agents, a search over
 * public agents, and the user's computers with an online dot. Workspace data comes from
 * rememberWorkspace, and every agent row opens its detail route through nav.open together with the
 * expanded-window flag. On entry, and again whenever the set of host ids changes, one coroutine
 * per host calls loadHostAgents. The search section keeps its own query, result and dialog state,
 * and hands each add to the shared adder from rememberAgentAdder.
 */
package im.moria.app.feature.agents

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.feature.chat.EnrollmentBanner
import im.moria.app.model.Agent
import im.moria.app.model.AgentState
import im.moria.app.model.ConversationKind
import im.moria.app.model.Egress
import im.moria.app.model.PrincipalKind
import im.moria.app.model.PublicAgent
import im.moria.app.model.Role
import im.moria.app.model.WorkspaceState
import im.moria.app.model.runByLine
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.LocalCore
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.theme.Q
import im.moria.app.theme.forText
import im.moria.app.ui.AgentStatus
import im.moria.app.ui.Avatar
import im.moria.app.ui.EgressChip
import im.moria.app.ui.EmptyState
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.WindowClass
import kotlinx.coroutines.launch

/**
 * The window class is read on every composition, so a resize that crosses into or out of Expanded
 * changes how agent rows open, even for rows already on screen.
 */
@Composable
fun AgentsTab() {
    val nav = LocalNav.current
    val ws by rememberWorkspace()
    val twoPane = LocalWindowClass.current == WindowClass.Expanded
    // Agents the user operates, and everyone else's.
    val mine = ws.agents.filter { it.operatorId == ws.me?.id }
    // The two filters are exact complements, so every agent lands in exactly one group. While
    // ws.me is null the comparison is against null, so an agent counts as mine only if its
    // operatorId is null as well.
    val others = ws.agents.filter { it.operatorId != ws.me?.id }

    // Ask each of your computers what it has started.
    val core = LocalCore.current
    val hostIds = ws.hosts.map { it.id }
    // Keyed by the id list's contents, so recomposition with the same hosts does not reload. Going
    // from hosts [a, b] to [a, b, c] cancels the running loads and starts all three again, because
    // the child launches belong to the effect's scope.
    LaunchedEffect(hostIds) {
        hostIds.forEach { id -> launch { loadHostAgents(core, id) } }
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp)) {
        // Pending enrollments to review.
        ws.enrollments.forEach { e ->
            item(key = e.id) { EnrollmentBanner(1) { nav.push(Route.ReviewEnrollment(e.id)) } }
        }

        // The empty state covers only the agent groups; the search section and the computers group
        // below are still composed.
        if (ws.agents.isEmpty()) {
            item {
                EmptyState(
                    title = "No agents yet",
                    detail = "Connect Claude Code, Codex, Gemini CLI, Junie or a model on your own computer. It takes about a minute.",
                    actionLabel = "Connect an agent",
                    onAction = { nav.push(Route.ConnectAgent) },
                )
            }
        }

        if (mine.isNotEmpty()) {
            item {
                ListGroup(header = "Your agents") {
                    // Every row except the last draws a divider. With three agents, indices 0 and
                    // 1 get one and index 2, equal to lastIndex, does not.
                    mine.forEachIndexed { i, a ->
                        AgentRow(a, runBy = null, divider = i < mine.lastIndex) {
                            nav.open(Route.AgentDetail(a.id), twoPane)
                        }
                    }
                }
            }
        }

        if (others.isNotEmpty()) {
            item {
                ListGroup(header = "Other people's agents") {
                    // Unlike your own agents, these rows get a subtitle built from the agent's
                    // trust and its owner's name; passing null for your own makes AgentRow fall
                    // back to the runtime.
                    others.forEachIndexed { i, a ->
                        AgentRow(a, runBy = runByLine(a.trust, ws.ownerName(a)), divider = i < others.lastIndex) {
                            nav.open(Route.AgentDetail(a.id), twoPane)
                        }
                    }
                }
            }
        }

        // Composed whatever the agent count, so public agents can be searched even from the empty
        // state.
        item { FindAgent(ws) }

        if (ws.hosts.isNotEmpty()) {
            item {
                ListGroup(header = "Computers running your agents") {
                    // The subtitle joins the provider labels with the default ", " separator. An
                    // os "Linux" with two providers gives "Linux, A, B"; with no providers the
                    // text ends right after "Linux, ".
                    ws.hosts.forEachIndexed { i, h ->
                        GroupRow(
                            title = h.name,
                            subtitle = "${h.os}, ${h.providers.joinToString { it.kind.label }}",
                            leadingIcon = Icons.Outlined.Computer,
                            divider = i < ws.hosts.lastIndex,
                            trailing = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // An 8dp dot whose colour follows h.online; the label next to
                                    // it repeats the same state in words.
                                    Box(
                                        Modifier
                                            .size(8.dp)
                                            .background(
                                                if (h.online) Q.colors.local else Q.colors.line,
                                                CircleShape,
                                            ),
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    Text(if (h.online) "Online" else "Offline", color = Q.colors.inkSoft, style = MaterialTheme.typography.labelMedium)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one agent as a group row. The subtitle falls back to agent.runtime when runBy is null, and
 * the avatar is marked paused only when the state is exactly Paused.
 */
@Composable
private fun AgentRow(agent: Agent, runBy: String?, divider: Boolean, onClick: () -> Unit) {
    // Name, who runs it (or its runtime), and its egress and state at a glance.
    GroupRow(
        agent.name,
        runBy ?: agent.runtime,
        leading = {
            Avatar(agent.name, PrincipalKind.Agent, 44.dp, agent.egress, agent.state == AgentState.Paused, id = agent.id)
        },
        divider = divider,
        trailing = {
            Column(horizontalAlignment = Alignment.End) {
                // The egress chip and the state sit stacked at the trailing edge, so both stay
                // visible without opening the agent.
                EgressChip(agent.egress, agent.egressVendor)
                Spacer(Modifier.height(4.dp))
                AgentStatus(agent.state)
            }
        },
        onClick = onClick,
    )
}

// Search public agents and add one to a group chat.
@Composable
private fun FindAgent(ws: WorkspaceState) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // null means no search has run yet, so nothing is listed. An empty list covers both a search
    // with no hits and a failed one, and both show "No public agents match."
    var results by remember { mutableStateOf<List<PublicAgent>?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The agent being added to a chat, and the result line to show after.
    var adding by remember { mutableStateOf<PublicAgent?>(null) }
    // Set by the adder's callback and cleared by typing or a new search. Its colour depends on
    // whether the text begins with "Added".
    var status by remember { mutableStateOf<String?>(null) }
    // The shared add-agent flow and its dialogs.
    val adder = rememberAgentAdder()
    AgentAdderDialog(adder)
    AllowOthersDialog(adder)

    // Only owners and admins get an Add button. With ws.me null this is false, so results are
    // listed without one.
    val canAdd = ws.me?.role == Role.Owner || ws.me?.role == Role.Admin
    ListGroup(header = "Find an agent") {
        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
            Text(
                "Agents other people made public. You add one to a chat; its owner still controls what it may do.",
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // Each keystroke also clears status, so the line from an earlier add does not linger
            // under a new query.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it; status = null },
                label = { Text("Search by name or skill") },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                singleLine = true,
                shape = MaterialTheme.shapes.small,
                modifier = Modifier.fillMaxWidth(),
            )
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                TextButton(
                    onClick = {
                        scope.launch {
                            // busy disables the Search button until this call returns, so taps
                            // cannot start overlapping searches. The query is sent as typed, even
                            // when empty.
                            busy = true
                            status = null
                            // A failure from searchAgents shows as the status line and lists
                            // nothing, so it doesn't read as the "no match" line of a real miss.
                            results = runCatching { core.searchAgents(query) }.onFailure { status = plainError(it) }.getOrNull()
                            busy = false
                        }
                    },
                    enabled = !busy,
                ) { Text("Search") }
            }
            status?.let {
                // Only text beginning with "Added" is drawn in the positive colour; any other
                // status uses the error colour.
                val pos = it.startsWith("Added")
                Text(it, color = if (pos) Q.colors.local else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        results?.let { found ->
            if (found.isEmpty()) {
                Text(
                    "No public agents match.",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // A divider is drawn before every result, the first included, which separates the list
            // from the search controls above it.
            found.forEach { a ->
                HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Q.colors.line)
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(name = a.handle, kind = PrincipalKind.Agent, size = 36.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("@${a.handle}", style = MaterialTheme.typography.titleSmall.forText(a.handle))
                        if (a.bio.isNotBlank()) Text(a.bio, color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall.forText(a.bio), maxLines = 2)
                        if (a.skills.isNotEmpty()) Text("Good at " + a.skills.joinToString(), color = Q.colors.inkSoft, style = MaterialTheme.typography.labelSmall)
                        if (a.dmAllowed) Text("Takes direct messages", color = Q.colors.agent, style = MaterialTheme.typography.labelSmall)
                    }
                    // Tapping Add only records the agent; the chat choice and the actual add
                    // happen in the dialog below.
                    if (canAdd) {
                        TextButton(onClick = { adding = a }) { Text("Add") }
                    }
                }
            }
        }
    }

    adding?.let { a ->
        // Where its host sends what it reads: the claim the others in the chat see.
        var egress by remember(a.handle) { mutableStateOf(Egress.ThirdParty) }
        // Offers only group chats that do not already list this agent's inboxId. With three groups
        // and the agent already in one, two chats are listed.
        val chats = ws.conversations.filter {
            it.kind == ConversationKind.Group && a.inboxId !in it.agentIds
        }
        // There is no confirm button: tapping a chat title is the confirm action, and Cancel or
        // dismissing clears adding.
        AlertDialog(
            onDismissRequest = { adding = null },
            title = { Text("Add @${a.handle} to a chat") },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        "Where does it send what it reads? Your claim, shown to everyone in the chat, used only when the agent hasn't published its own details.",
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf(
                            Egress.Local to "Stays local",
                            Egress.OwnerServer to "Its owner's server",
                            Egress.ThirdParty to "An AI company",
                        ).forEach { (e, label) ->
                            FilterChip(selected = egress == e, onClick = { egress = e }, label = { Text(label) })
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Shown when every group chat already holds the agent or no group chat exists.
                    if (chats.isEmpty()) {
                        Text("No chat to add it to.", color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
                    }
                    chats.forEach { c ->
                        Text(
                            c.title,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Passes the egress claim picked at the moment of the tap. The
                                // callback's text becomes status, whose colour then depends on its
                                // "Added" prefix.
                                adder.start(c.id, c.title, a.handle, egress) { status = it }
                                // The pick dialog closes at once, without waiting for the adder;
                                // any further prompts come from the adder's own dialogs placed
                                // above.
                                adding = null
                            }.padding(vertical = 10.dp),
                            style = MaterialTheme.typography.bodyLarge.forText(c.title),
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { adding = null }) { Text("Cancel") } },
        )
    }
}

// Asks one computer for its status, so the core hears what that computer has started. A computer
// that doesn't answer is left as it was.
private suspend fun loadHostAgents(core: MoriaCore, hostId: String) {
    runCatching { core.hostStatus(hostId) }
}
