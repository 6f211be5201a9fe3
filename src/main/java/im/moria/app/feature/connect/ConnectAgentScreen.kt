/*
 * Connects an agent or pairs a computer, one Step at a time. Connecting: choose an AI app, enter
 * its details, then send it the instruction with the token and wait; the request that arrives is
 * reviewed (its four emoji, tools, side effects) and approved under a grant, or denied. Pairing: a
 * pairing token's instruction, then the computer's request to approve. Leaving the instruction step
 * stops the waiting. Every core call runs through attempt, so a core that throws leaves the flow
 * where it was, with the message from plainError.
 */
package im.moria.app.feature.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import im.moria.app.feature.agents.EnrollmentReview
import im.moria.app.model.AiApp
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentToken
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.CopyBlock
import im.moria.app.ui.EgressChip
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import im.moria.app.ui.SecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drives the whole flow from one step state. Each branch of the when draws one step and moves on
 * by assigning step.value. busy and failed are shared by every step, and token is used only by the
 * pairing steps. The title switches to pairing wording for the three host steps. Back asks
 * Step.back for the previous step, and when that gives null it pops the screen.
 */
@Composable
fun ConnectAgentScreen() {
    val core = LocalCore.current
    val nav = LocalNav.current
    val ws = rememberWorkspace()
    val scope = rememberCoroutineScope()
    // The flow always starts at Choose when the screen is first composed.
    val step = remember { mutableStateOf<Step>(Step.Choose) }
    // launchStep clears this only on failure. Setting it, and clearing it on success, is left to
    // the helpers it is passed to.
    val busy = remember { mutableStateOf(false) }
    // The pairing token; an agent's token travels in its Instructions step.
    val token = remember { mutableStateOf<EnrollmentToken?>(null) }
    val failed = remember { mutableStateOf<String?>(null) }
    // The step is read once per composition. The title, the scroll choice, the error placement and
    // the when all use this same snapshot.
    val s = step.value
    // A message belongs to the step it was shown on.
    LaunchedEffect(s) { failed.value = null }

    // Every core call in the flow goes through this, so a throw becomes a message instead of
    // escaping the scope.
    fun attempt(block: suspend CoroutineScope.() -> Unit) = scope.launchStep(busy, failed, block)

    // Only these three steps count as pairing; PickApp, Details and the other agent steps keep the
    // agent title.
    val pairing = s is Step.HostInstall || s is Step.HostReview || s is Step.HostPaired
    Column(Modifier.fillMaxSize()) {
        QTopBar(title = if (pairing) "Pair a computer" else "Connect an agent", onBack = {
            s.back()?.let { step.value = it } ?: nav.pop()
        })
        // The review steps scroll inside their own body.
        val body = if (s is Step.Review || s is Step.HostReview) Modifier else Modifier.verticalScroll(rememberScrollState())
        Column(body.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (s) {
                Step.Choose -> ListGroup {
                    // Choose only moves to a first step and makes no core call.
                    GroupRow("Connect an AI app", "Claude Code, Codex, Gemini CLI and others", Icons.Outlined.SmartToy) { step.value = Step.PickApp }
                    GroupRow("Pair a computer", "Run agents on a computer of yours", Icons.Outlined.Computer) { step.value = Step.HostInstall }
                    GroupRow("Custom agent", "One you build yourself", Icons.Outlined.Code, divider = false) { step.value = Step.Sdk }
                }
                Step.PickApp -> ListGroup(header = "Which app?") {
                    // Every app except the last gets a divider.
                    AiApp.entries.forEachIndexed { i, app ->
                        GroupRow(
                            app.label,
                            app.vendor,
                            trailing = { EgressChip(app.defaultEgress, app.vendor) },
                            divider = i < AiApp.entries.lastIndex,
                        ) { step.value = Step.Details(app) }
                    }
                }
                is Step.Details -> DetailsStep(s, busy.value) { details ->
                    attempt { startEnrollment(s, core, details, busy, step) }
                }
                is Step.Instructions -> InstructionsStep(s, ws.value.waitingFor != null, step) {
                    core.stopWaitingForEnrollment()
                    step.value = Step.Choose
                }
                is Step.Review -> {
                    // The request is looked up by id on every recomposition. If it has left the
                    // workspace's list, Gone is shown instead of the review.
                    val req = ws.value.enrollments.firstOrNull { it.id == s.requestId }
                    if (req == null) Gone(step) else EnrollmentReview(
                        req, busy.value, failed.value,
                        onApprove = { grant -> attempt { approveEnrollmentRequest(core, req, grant, busy, step) } },
                        onDeny = { attempt { denyEnrollmentRequest(core, req, step) } },
                    )
                }
                // The first effect runs once each time this branch enters composition. It clears
                // any token from an earlier visit before asking for a new one. The second effect
                // reruns whenever the token or the enrollment list changes.
                Step.HostInstall -> {
                    // A fresh pairing token each time this step opens.
                    LaunchedEffect(Unit) { token.value = null; createPairing(core, token, failed) }
                    // The newest computer request, once the token exists and one has arrived.
                    LaunchedEffect(token.value, ws.value.enrollments) { reviewComputerRequest(token, ws, step) }
                    val t = token.value
                    // With no token, a failure shows a retry that clears the message first;
                    // otherwise a spinner is shown while the token is created.
                    if (t == null) {
                        if (failed.value != null) {
                            SecondaryButton("Try again", { failed.value = null; attempt { createPairing(core, token, failed) } })
                        } else Waiting("Getting a pairing code…")
                    } else {
                        Text("On the computer, run this. The code expires in ${t.expiresInMinutes} minutes.")
                        CopyBlock(t.instruction)
                        // The manual command is shown only when it is non-blank and differs from
                        // the instruction, so the same text never appears twice.
                        if (t.manual.isNotBlank() && t.manual != t.instruction) CopyBlock(t.manual)
                        Waiting("Waiting for the computer to ask…")
                    }
                }
                is Step.HostReview -> {
                    // This mirrors Review, but approval goes through approvePairing, which also
                    // receives failed.
                    val req = ws.value.enrollments.firstOrNull { it.id == s.requestId }
                    if (req == null) Gone(step) else EnrollmentReview(
                        req, busy.value, failed.value,
                        onApprove = { attempt { approvePairing(busy, core, req, step, failed) } },
                        onDeny = { attempt { denyEnrollmentRequest(core, req, step) } },
                    )
                }
                is Step.HostPaired -> {
                    // Each provider of the paired computer is listed as ready or not set up.
                    Text("${s.host.name} is paired.", style = MaterialTheme.typography.titleMedium)
                    ListGroup(header = s.host.os) {
                        s.host.providers.forEachIndexed { i, p ->
                            GroupRow(p.kind.label, if (p.ok) "Ready" else "Not set up", chevron = false, divider = i < s.host.providers.lastIndex)
                        }
                    }
                    // replaceTop swaps this screen for the computer's page, so Back from there
                    // does not land back in the flow.
                    PrimaryButton("Open the computer", { nav.replaceTop(Route.Computer(s.host.id)) })
                    SecondaryButton("Done", { nav.pop() })
                }
                // A custom agent reuses the app flow by going to Details with AiApp.Other.
                Step.Sdk -> {
                    Text(
                        "A custom agent joins the same way as an AI app: it runs the join command with a one-time code, " +
                            "and you approve it here.",
                    )
                    PrimaryButton("Get a code", { step.value = Step.Details(AiApp.Other) })
                }
                is Step.Ready -> {
                    Text("${s.agent.name} is connected.", style = MaterialTheme.typography.titleMedium)
                    PrimaryButton("Open its page", { nav.replaceTop(Route.AgentDetail(s.agent.id)) })
                    SecondaryButton("Done", { nav.pop() })
                }
            }
            // The review steps show the message inside their body.
            if (s !is Step.Review && s !is Step.HostReview) {
                failed.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}

/** Runs one core call; a throw clears busy and leaves its message in [failed]. */
private fun CoroutineScope.launchStep(
    busy: MutableState<Boolean>,
    failed: MutableState<String?>,
    block: suspend CoroutineScope.() -> Unit,
) = launch {
    // The previous message is cleared before the block runs. On success nothing is touched here,
    // so the block owns any step change and its busy flag.
    failed.value = null
    runCatching { block() }.onFailure {
        busy.value = false
        failed.value = plainError(it)
    }
}

/** Where Back goes from each step; null leaves the screen. */
private fun Step.back(): Step? = when (this) {
    // These three steps leave the screen. Details goes back to the app list, and Instructions goes
    // back to a new Details for the same app. HostReview returns to HostInstall, which then
    // fetches a new pairing token. PickApp, HostInstall, Review and Sdk fall to Choose.
    Step.Choose, is Step.Ready, is Step.HostPaired -> null
    is Step.Details -> Step.PickApp
    is Step.Instructions -> Step.Details(app)
    is Step.HostReview -> Step.HostInstall
    else -> Step.Choose
}

/**
 * Collects the name, model and bio for one app. The fields are remembered per step, so a new
 * Details step starts with a blank name and the app's default model.
 */
@Composable
private fun DetailsStep(s: Step.Details, busy: Boolean, onStart: (EnrollDetails) -> Unit) {
    var name by remember(s) { mutableStateOf("") }
    var model by remember(s) { mutableStateOf(s.app.defaultModel) }
    var bio by remember(s) { mutableStateOf("") }
    // An empty name counts as valid, so it shows no error and leaves the button enabled. Input is
    // lowercased before it is stored and checked against EnrollDetails.NAME.
    val nameOk = name.isEmpty() || EnrollDetails.NAME.matches(name)
    Text("About your ${s.app.label} agent", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
        name, { name = it.lowercase() }, Modifier.fillMaxWidth(),
        label = { Text("Name") }, singleLine = true, isError = !nameOk,
        supportingText = { Text(if (nameOk) "Letters, digits, - and _" else "Use up to 32 lowercase letters, digits, - or _.") },
    )
    OutlinedTextField(model, { model = it }, Modifier.fillMaxWidth(), label = { Text("Model") }, singleLine = true)
    // An edit that would exceed BIO_MAX is dropped whole, so an overlong paste leaves the bio
    // unchanged.
    OutlinedTextField(
        bio, { if (it.length <= EnrollDetails.BIO_MAX) bio = it }, Modifier.fillMaxWidth(), label = { Text("What it's good at") },
        supportingText = { Text("${bio.length}/${EnrollDetails.BIO_MAX}") },
    )
    // Model and bio are trimmed on start; the name is sent as typed, already lowercased.
    PrimaryButton("Get the code", { onStart(EnrollDetails(name, model.trim(), bio.trim())) }, enabled = nameOk, busy = busy)
}

/**
 * Shows the token's instruction and watches the workspace for a new non-computer request.
 */
@Composable
private fun InstructionsStep(s: Step.Instructions, waiting: Boolean, step: MutableState<Step>, onStop: () -> Unit) {
    val core = LocalCore.current
    val ws by rememberWorkspace()
    // Requests already pending are not this app's answer.
    val known = remember(s) { ws.enrollments.map { it.id }.toSet() }
    // The newest non-computer request not seen before moves the flow to its review.
    val arrived = ws.enrollments.lastOrNull { !it.computer && it.id !in known }
    LaunchedEffect(arrived) { if (arrived != null) step.value = Step.Review(arrived.id) }
    // Leaving this step in any way stops the waiting.
    DisposableEffect(s) { onDispose { if (core.state.value.waitingFor != null) core.stopWaitingForEnrollment() } }

    Text("Send this to ${s.app.label}. The code expires in ${s.token.expiresInMinutes} minutes.")
    CopyBlock(s.token.instruction)
    if (s.token.manual.isNotBlank()) {
        Text("Or run it yourself in a terminal:", color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
        CopyBlock(s.token.manual)
    }
    // Once waiting has ended, the only way on is a new code from a fresh Details step.
    if (waiting) {
        Waiting("Waiting for ${s.app.label} to join…")
        SecondaryButton("Stop waiting", onStop)
    } else {
        Text("Not waiting anymore. Get a new code to try again.", color = Q.colors.inkSoft)
        PrimaryButton("Get a new code", { step.value = Step.Details(s.app) })
    }
}

@Composable
private fun Waiting(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Q.colors.inkSoft)
    }
}

/**
 * Shown when a reviewed request has left the workspace's list. The user can only start over from
 * Choose.
 */
@Composable
private fun Gone(step: MutableState<Step>) {
    Text("This request is no longer waiting.", color = Q.colors.inkSoft)
    SecondaryButton("Start again", { step.value = Step.Choose })
}
