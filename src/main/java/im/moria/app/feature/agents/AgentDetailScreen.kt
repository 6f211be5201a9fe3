/*
 * One agent's page, found by id in the workspace: its photo, who runs it, egress, state, details
 * and today's spend against its budget, and whether its computer is online. Its operator also gets
 * the controls: pause or resume, who may give it commands, who may message it, where it may send
 * what it reads, and revoke, after which the core's sentence stays on the page. Anyone may message
 * an agent that takes direct messages. Every call runs through act, so a core that throws leaves
 * the page as it was, with the message from plainError.
 */
package im.moria.app.feature.agents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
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
import im.moria.app.LocalCore
import im.moria.app.core.plainError
import im.moria.app.model.AgentState
import im.moria.app.model.CommandAcl
import im.moria.app.model.DmFrom
import im.moria.app.model.DmSettingView
import im.moria.app.model.Egress
import im.moria.app.model.PrincipalKind
import im.moria.app.model.runByLine
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.AgentStatus
import im.moria.app.ui.Avatar
import im.moria.app.ui.EgressChip
import im.moria.app.ui.GroupRow
import im.moria.app.ui.Hero
import im.moria.app.ui.ListGroup
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import im.moria.app.ui.SecondaryButton
import im.moria.app.ui.WindowClass
import kotlinx.coroutines.launch

/**
 * Reads the agent from the workspace on every recomposition, so the page follows changes that the
 * core pushes rather than the results of its own calls.
 */
@Composable
fun AgentDetailScreen(agentId: String) {
    val core = LocalCore.current
    val nav = LocalNav.current
    val ws by rememberWorkspace()
    val scope = rememberCoroutineScope()
    val twoPane = LocalWindowClass.current == WindowClass.Expanded
    // Every piece of state is keyed on agentId, so opening another agent starts with clean flags,
    // no dialog and no stale online or DM answer.
    var busy by remember(agentId) { mutableStateOf(false) }
    var failure by remember(agentId) { mutableStateOf<String?>(null) }
    // The sentence revoking returned, shown once the agent has left the workspace.
    var revoked by remember(agentId) { mutableStateOf<String?>(null) }
    // Set only from the revoke row, which only the operator sees.
    var confirmRevoke by remember(agentId) { mutableStateOf(false) }
    // Null until the core answers.
    var online by remember(agentId) { mutableStateOf<Boolean?>(null) }
    // Loaded only for the operator. For anyone else it stays null, and that section is never
    // reached.
    var dm by remember(agentId) { mutableStateOf<DmSettingView?>(null) }

    // Clears the last failure and sets busy before the call, and clears busy afterwards whether
    // the call succeeded or not. Any throwable from the core becomes plainError text under the
    // hero, and the page state stays as it was.
    fun act(call: suspend () -> Unit) {
        scope.launch {
            busy = true
            failure = null
            runCatching { call() }.onFailure { failure = plainError(it) }
            busy = false
        }
    }

    // Null when the id is unknown, or once revoking has removed the agent from the workspace.
    val a = ws.agent(agentId)
    // True only when the agent's operatorId equals the signed-in user's id. This decides whether
    // the controls below are shown.
    val mine = a != null && a.operatorId == ws.me?.id
    // Asks once per agent. A failure leaves it null, so the online line stays hidden instead of
    // showing a guess.
    LaunchedEffect(agentId) { online = runCatching { core.agentHostOnline(agentId) }.getOrNull() }
    // Keyed on mine as well, so the fetch runs once the user is known to be the operator. A
    // failure becomes a view with no choice and the error as its problem, so only that sentence
    // shows.
    LaunchedEffect(agentId, mine) {
        if (mine) dm = runCatching { core.dmSetting(agentId) }.getOrElse { DmSettingView(null, plainError(it)) }
    }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = a?.name ?: "Agent", onBack = { nav.pop() })
        // After a revoke, the sentence returned by the core replaces the default text.
        if (a == null) {
            Text(revoked ?: "This agent isn't in your project anymore.", Modifier.padding(16.dp), color = Q.colors.inkSoft)
            return@Column
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Hero(
                title = { Text(a.name, style = MaterialTheme.typography.headlineSmall) },
                subtitle = {
                    Text(runByLine(a.trust, ws.ownerName(a)), color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        EgressChip(a.egress, a.egressVendor)
                        AgentStatus(a.state)
                    }
                    online?.let {
                        Text(if (it) "Its computer is online" else "Its computer is offline", color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                },
                avatar = { Avatar(a.name, PrincipalKind.Agent, 84.dp, a.egress, a.state == AgentState.Paused, id = a.id) },
                body = { AgentPhotoControls(a) },
            )
            failure?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            // The button shows for the operator, or for anyone when the agent takes direct
            // messages. If openDm returns null, nothing navigates.
            if (mine || a.dmAllowed) {
                PrimaryButton("Message", { act { core.openDm(a.id)?.let { nav.open(Route.Chat(it), twoPane) } } }, enabled = !busy)
            }

            ListGroup(header = "About") {
                // The agent's source label serves as the caption of its description.
                if (a.description.isNotBlank()) GroupRow(a.description, a.source.label, chevron = false)
                if (a.bio.isNotBlank()) GroupRow(a.bio, "Bio", chevron = false)
                if (a.skills.isNotEmpty()) GroupRow(a.skills.joinToString(), "Good at", chevron = false)
                GroupRow("${a.runtime} · ${a.model}", "Runs", chevron = false)
                if (a.tools.isNotEmpty()) GroupRow(a.tools.joinToString(), "Tools", chevron = false)
                if (a.sideEffects.isNotEmpty()) GroupRow(a.sideEffects.joinToString(), "It may also", chevron = false)
                // Two places each: a spend of 1.5 against a budget of 5 reads "$1.50 of $5.00".
                GroupRow("$%.2f of $%.2f".format(a.spentTodayUsd, a.budgetUsd), "Spent today", chevron = false)
                GroupRow(a.fingerprint.joinToString("  "), "Fingerprint", chevron = false, divider = false)
            }

            // Other people see the command rule as plain text, and composing stops here, so the
            // controls below are never drawn for them.
            if (!mine) {
                GroupRow(a.commandAcl.label, "Who may give it commands", chevron = false, divider = false)
                return@Column
            }
            ListGroup(header = "State") {
                val paused = a.state == AgentState.Paused
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (paused) "Paused: it reads nothing and does nothing." else "Running.", Modifier.weight(1f))
                    // Sends the opposite of the current state. The label flips only when the
                    // workspace reports the new state.
                    SecondaryButton(if (paused) "Resume" else "Pause", { act { core.setAgentPaused(a.id, !paused) } }, enabled = !busy)
                }
            }
            ListGroup(header = "Who may give it commands") {
                // The radio mark follows the workspace's commandAcl, so it moves only after the
                // core's change comes back.
                CommandAcl.entries.forEach { acl -> ChoiceRow(acl.label, a.commandAcl == acl) { act { core.setCommandAcl(a.id, acl) } } }
            }
            ListGroup(header = "Who may message it") {
                dm?.let { view ->
                    view.problem?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = Q.colors.inkSoft) }
                    // Choices show only when the current setting is known. setDmSetting returns a
                    // problem sentence or null: a sentence keeps the old choice and shows the
                    // problem; null records d as the new choice.
                    if (view.dm != null) DmFrom.entries.forEach { d ->
                        ChoiceRow(d.label, view.dm == d) {
                            act { dm = core.setDmSetting(a.id, d)?.let { problem -> view.copy(problem = problem) } ?: DmSettingView(d) }
                        }
                    }
                }
            }
            ListGroup(header = "Where it sends what it reads") {
                Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Three fixed choices, each marked from the agent's current egress. A tap asks
                    // the core, and the mark moves when the workspace updates.
                    listOf(
                        Egress.Local to "Stays local",
                        Egress.OwnerServer to "Its owner's server",
                        Egress.ThirdParty to "An AI company",
                    ).forEach { (e, label) ->
                        FilterChip(selected = a.egress == e, onClick = { act { core.setAgentEgress(a.id, e) } }, label = { Text(label) })
                    }
                }
            }
            ListGroup {
                // A tap only opens the confirmation dialog; nothing is revoked yet.
                GroupRow("Revoke access", "It stops reading and posting everywhere", chevron = false, destructive = true, divider = false) {
                    confirmRevoke = true
                }
            }
        }
    }

    // Drawn outside the column so it overlays the page. The null check covers an agent that
    // vanishes while the dialog is open.
    if (confirmRevoke && a != null) {
        // Confirming closes the dialog first and then stores the core's sentence in revoked. When
        // the workspace drops the agent, the page shows that sentence in place of the controls.
        AlertDialog(
            onDismissRequest = { confirmRevoke = false },
            title = { Text("Revoke ${a.name}?") },
            text = { Text("It can't read or post in any chat anymore. To use it again, connect it again.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmRevoke = false
                    act { revoked = core.revokeAgent(a.id) }
                }) { Text("Revoke") }
            },
            dismissButton = { TextButton(onClick = { confirmRevoke = false }) { Text("Cancel") } },
        )
    }
}
