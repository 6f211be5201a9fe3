/*
 * Reviews one pending enrolment, opened from the Agents tab's banner. The request is looked up in
 * the workspace by id. An agent's request shows its four emoji, app, model, egress, machine, tools
 * and side effects, and a grant to edit; approving mints the agent and opens its page. A computer's
 * request shows its machine and emoji; approving pairs it and opens the computer's page. Denying
 * drops the request and goes back. A core that throws leaves the screen as it was, with the reason.
 * EnrollmentReview is the review body, shared with the connect flow's review steps.
 */
package im.moria.app.feature.agents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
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
import im.moria.app.core.plainError
import im.moria.app.model.AgentGrant
import im.moria.app.model.CommandAcl
import im.moria.app.model.ConversationKind
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentRequest
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.EgressChip
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import im.moria.app.ui.SecondaryButton
import kotlinx.coroutines.launch

/**
 * Finds the request in the workspace on every recomposition and passes it to EnrollmentReview.
 * Navigation is done here, and all editing is done in the review.
 */
@Composable
fun EnrollmentReviewScreen(requestId: String) {
    val core = LocalCore.current
    val nav = LocalNav.current
    val ws by rememberWorkspace()
    val scope = rememberCoroutineScope()
    // Shared by approve and deny. Only approve sets busy, which disables both buttons while it
    // runs.
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    val req = ws.enrollments.firstOrNull { it.id == requestId }

    Column(Modifier.fillMaxSize()) {
        // With the request gone, the null check falls through to the agent title.
        QTopBar(title = if (req?.computer == true) "Pair a computer" else "Review an agent", onBack = { nav.pop() })
        // Gone once approved or denied elsewhere; the text stays rather than popping under a call
        // that is about to navigate.
        if (req == null) {
            Text("This request is no longer waiting.", Modifier.padding(16.dp), color = Q.colors.inkSoft)
            return@Column
        }
        // The review gets this screen's busy and failure values and reports the user's choice back
        // through the two callbacks.
        EnrollmentReview(
            req,
            busy,
            failure,
            onApprove = { grant ->
                scope.launch {
                    busy = true
                    failure = null
                    runCatching {
                        // The core's answer picks the route: pairing a computer opens its Computer
                        // page, and approving an agent opens its AgentDetail page. replaceTop
                        // swaps the review out, so going back does not return to a request that
                        // was just handled.
                        if (req.computer) Route.Computer(core.approveHostPairing(req.id).id)
                        else Route.AgentDetail(core.approveEnrollment(req.id, grant).id)
                    }.onSuccess { nav.replaceTop(it) }.onFailure { failure = plainError(it) }
                    // Cleared on both success and failure, after the navigation call.
                    busy = false
                }
            },
            onDeny = {
                scope.launch {
                    // Deny does not set busy. On success it pops back, and on failure the reason
                    // shows and the screen stays.
                    failure = null
                    runCatching { core.denyEnrollment(req.id) }
                        .onSuccess { nav.pop() }
                        .onFailure { failure = plainError(it) }
                }
            },
        )
    }
}

/**
 * The review of one request: what to compare, what it asks for, and, for an agent, the grant to
 * approve it under. [onApprove] gets the grant as edited (a computer's request ignores it).
 */
@Composable
internal fun EnrollmentReview(
    req: EnrollmentRequest,
    busy: Boolean,
    failure: String?,
    onApprove: (AgentGrant) -> Unit,
    onDeny: () -> Unit,
) {
    // Editable state is keyed on req.id, so switching to another request drops edits made to the
    // last one.
    val ws by rememberWorkspace()
    var name by remember(req.id) { mutableStateOf(req.proposedName) }
    // Starts with every requested tool checked.
    var tools by remember(req.id) { mutableStateOf(req.tools) }
    var acl by remember(req.id) { mutableStateOf(CommandAcl.OnlyOperator) }
    var chats by remember(req.id) { mutableStateOf(emptyList<String>()) }
    // Held as text and parsed only on Approve. The default is 5 dollars.
    var budget by remember(req.id) { mutableStateOf("5") }
    // A validation sentence. Editing the name or the budget clears it, and it is shown ahead of
    // any core failure.
    var invalid by remember(req.id) { mutableStateOf<String?>(null) }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Check that ${req.machine} shows the same four emoji:", style = MaterialTheme.typography.bodyMedium)
        Text(req.matchCode.joinToString("  "), style = MaterialTheme.typography.headlineMedium)
        ListGroup(header = if (req.computer) "The computer" else "What asks to join") {
            if (!req.computer) {
                // The name, app and model row is shown only for an agent.
                GroupRow(req.proposedName, "${req.app.label} · ${req.model}", chevron = false, trailing = { EgressChip(req.egress, req.egressVendor) })
            }
            // This row draws a divider only when a side-effects row follows it.
            GroupRow(req.machine, "Machine", chevron = false, divider = req.sideEffects.isNotEmpty())
            if (req.sideEffects.isNotEmpty()) {
                GroupRow(req.sideEffects.joinToString(), "It may also", chevron = false, divider = false)
            }
        }
        if (!req.computer) {
            OutlinedTextField(name, { name = it; invalid = null }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            ListGroup(header = "Tools it may use") {
                // Checking a tool rebuilds the list by filtering req.tools, so the order stays
                // that of the request. For example, with requested tools a, b, c and only c
                // checked, checking a gives a, c.
                req.tools.forEach { t ->
                    CheckRow(t, t in tools) { on -> tools = if (on) req.tools.filter { it in tools || it == t } else tools - t }
                }
            }
            ListGroup(header = "Who may give it commands") {
                CommandAcl.entries.forEach { a -> ChoiceRow(a.label, acl == a) { acl = a } }
            }
            // Only group chats can be picked, and the chosen ids keep the order in which they were
            // tapped.
            val groups = ws.conversations.filter { it.kind == ConversationKind.Group }
            if (groups.isNotEmpty()) {
                ListGroup(header = "Chats it joins") {
                    groups.forEach { c -> CheckRow(c.title, c.id in chats) { on -> chats = if (on) chats + c.id else chats - c.id } }
                }
            }
            OutlinedTextField(budget, { budget = it; invalid = null }, Modifier.fillMaxWidth(), label = { Text("Daily budget in dollars") }, singleLine = true)
        }
        (invalid ?: failure)?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Checks run in order: a computer skips all checks, then the name, then the budget.
            // Only input that passes reaches onApprove.
            PrimaryButton("Approve", {
                // The text is trimmed first, so " 2.5 " gives 2.5 and "abc" gives null.
                val usd = budget.trim().toDoubleOrNull()
                val n = name.trim()
                when {
                    // A computer's request sends a fixed grant: the proposed name, all requested
                    // tools, the current acl, no chats and a budget of 0.
                    req.computer -> onApprove(AgentGrant(req.proposedName, req.tools, acl, emptyList(), 0.0))
                    // An empty name is allowed and falls back to the proposed name. A non-empty
                    // name must match EnrollDetails.NAME.
                    n.isNotEmpty() && !n.matches(EnrollDetails.NAME) -> invalid = "Use up to 32 lowercase letters, digits, - or _ for the name."
                    // A budget of 0 passes. A negative or unparsable budget does not.
                    usd == null || usd < 0 -> invalid = "Enter a budget in dollars, such as 5."
                    else -> onApprove(AgentGrant(n.ifEmpty { req.proposedName }, tools, acl, chats, usd))
                }
            }, busy = busy)
            // Disabled while an approve is running. Approve itself gets busy through its own
            // parameter.
            SecondaryButton("Deny", onDeny, enabled = !busy)
        }
    }
}

/**
 * The whole row is the toggle target. The Checkbox has no handler of its own, so one tap means one
 * change.
 */
@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked, onCheckedChange = null)
        Text(label, Modifier.padding(start = 8.dp))
    }
}

/**
 * A single-choice row whose whole width is the click target. It is internal because
 * AgentDetailScreen uses it as well.
 */
@Composable
internal fun ChoiceRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onSelect).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, onClick = null)
        Text(label, Modifier.padding(start = 8.dp))
    }
}
