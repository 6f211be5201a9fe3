/*
 * Shows the status of one paired computer, found by id in the workspace, and sends commands to it.
 * Status is fetched with core.hostStatus when the screen opens and again after every command that
 * succeeds. All commands go through act, which holds a single busy key, notice and error for the
 * whole screen. AgentControls draws one agent's row and, for agents driven by a coding app, its
 * session and tool settings, passing every change back through act. Restart and forget apply to
 * the computer as a whole.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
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
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.HostAgentView
import im.moria.app.model.HostStatusView
import im.moria.app.nav.LocalNav
import im.moria.app.LocalCore
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.Panel
import im.moria.app.ui.QTopBar
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** One paired computer, seen from here. */
@Composable
fun ComputerScreen(hostId: String) {
    val nav = LocalNav.current
    val core = LocalCore.current
    val ws by rememberWorkspace()
    val scope = rememberCoroutineScope()

    val host = ws.hosts.firstOrNull { it.id == hostId }
    // When the id is no longer in the workspace, the pop runs in an effect rather than during
    // composition, and the early return keeps everything below from reading a null host.
    if (host == null) {
        LaunchedEffect(Unit) { nav.pop() }
        return
    }

    // Null means the status has not arrived yet. Together with error, this chooses between the
    // "Asking…" and "Not answering" subtitles.
    var status by remember { mutableStateOf<HostStatusView?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    /** Which command is in flight, so its button can say so and the others hold still. */
    var busy by remember { mutableStateOf<String?>(null) }
    /** The last thing the computer did, in words. */
    var notice by remember { mutableStateOf<String?>(null) }

    // Only error is cleared, never status. After a failed reload the last known status stays on
    // screen while the error panel appears above it.
    suspend fun load() {
        error = null
        runCatching { core.hostStatus(hostId) }
            .onSuccess { status = it }
            .onFailure { error = plainError(it) }
    }

    // Launched on the composition scope, so leaving the screen cancels it. busy is cleared before
    // the result is checked, so the spinner stops whether the command succeeded or failed. A
    // failure leaves notice and status as they were. A success replaces notice with done (a null
    // done clears it) and reloads, so the switches show the computer's new state.
    fun act(key: String, cmd: String, args: Map<String, String> = emptyMap(), done: String? = null): Job =
        scope.launch {
            busy = key
            // The reply is the computer's answer; a refusal or no answer is thrown.
            val e = runCatching { core.hostCommand(hostId, cmd, args) }.exceptionOrNull()?.let(::plainError)
            busy = null
            if (e != null) {
                error = e
                return@launch
            }
            notice = done
            load()
        }

    // Keyed on hostId, so a different host triggers a fresh fetch while recomposition does not.
    LaunchedEffect(hostId) { load() }

    val st = status
    // Status wins over error, so a stale status still names the version. For example, version 1.2
    // with service true gives "moria 1.2 · runs as a service".
    val sub = when {
        st != null -> buildString { append("moria ${st.version}"); append(" · "); append(if (st.service) "runs as a service" else "runs in a terminal") }
        error != null -> "Not answering"
        else -> "Asking…"
    }

    Column(Modifier.fillMaxSize()) {
        QTopBar(h1 = host.name, sub = sub, onBack = { nav.pop() })
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            error?.let { e ->
                Panel(Modifier.padding(16.dp)) {
                    Text(e, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = { scope.launch { load() } }) { Text("Try again") }
                }
            }

            notice?.let {
                Text(
                    it,
                    Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The spinner shows only before the first answer; once an error exists the panel takes
            // its place.
            if (st == null && error == null) {
                Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) { CircularProgressIndicator() }
            }

            if (st != null) {
                ListGroup(title = "Agents on this computer") {
                    if (st.agents.isEmpty()) {
                        GroupRow(
                            "No agents yet",
                            "Add one there with moria agent add, or connect a coding app from the Agents tab.",
                            divider = false,
                        )
                    }
                    // Every row except the last gets a divider. With two agents lastIndex is 1, so
                    // index 0 gets one and index 1 does not.
                    st.agents.forEachIndexed { i, a ->
                        AgentControls(
                            a = a,
                            busy = busy,
                            divider = i < st.agents.lastIndex,
                            act = { key, cmd, args, done -> act(key, cmd, args, done) },
                        )
                    }
                }

                ListGroup(title = "This computer") {
                    GroupRow(
                        "Restart moria",
                        if (st.service) "Applies changes and reconnects. Agents pause for a few seconds."
                        else "moria runs in a terminal there; restart it in that terminal.",
                        icon = Icons.Outlined.RestartAlt,
                        trailing = {
                            if (busy == "restart") CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        },
                        onClick = {
                            if (st.service && busy == null) {
                                // Restart is sent only when moria runs as a service and no other
                                // command is in flight; otherwise the tap does nothing.
                                act("restart", "restart", done = "Restarting. It's back in a few seconds.")
                            }
                        },
                    )
                    // Forgetting calls core directly rather than going through act, so no busy
                    // state, notice or reload is involved. The guard above goes back once the
                    // computer has left the workspace, so the click itself doesn't pop.
                    GroupRow(
                        "Forget on this phone",
                        "It stays paired until you run moria unpair there.",
                        icon = Icons.Outlined.LinkOff,
                        iconTint = MaterialTheme.colorScheme.error,
                        titleColor = MaterialTheme.colorScheme.error,
                        divider = false,
                        onClick = { core.forgetHost(hostId) },
                    )
                }
            }
        }
    }
}

/**
 * Busy keys are "pause:", "session:" or "tools:" followed by the agent's name, so each spinner
 * belongs to one control of one agent. act is the parent's launcher.
 */
@Composable
private fun AgentControls(
    a: HostAgentView,
    busy: String?,
    divider: Boolean,
    act: (key: String, cmd: String, args: Map<String, String>, done: String?) -> Unit,
) {
    // paused is checked first, so an agent that is both paused and running reads "Paused".
    val state = when {
        a.paused -> "Paused"
        a.running -> "Running"
        else -> "Starts with the next restart"
    }
    // For a driven agent the row's own divider is suppressed. Its divider is drawn after the
    // settings block instead, so the line sits below the whole block.
    GroupRow(
        "@${a.name}",
        "$state · ${if (a.driven) "Claude Code" else a.provider} · ${a.model}",
        icon = Icons.Outlined.SmartToy,
        divider = !a.driven && divider,
        trailing = {
            if (busy == "pause:${a.name}") {
                // The spinner replaces the switch only for this agent's pause command. Like the
                // tools switch, it is disabled while any other command is in flight.
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                // The switch shows "not paused". Turning it on sends agent.resume and turning it
                // off sends agent.pause, each with the agent's name as the only argument.
                Switch(
                    checked = !a.paused,
                    onCheckedChange = {
                        act(
                            "pause:${a.name}",
                            if (it) "agent.resume" else "agent.pause",
                            mapOf("name" to a.name),
                            if (it) "${a.name} answers again." else "${a.name} is paused: it reads, but answers nothing.",
                        )
                    },
                    enabled = busy == null,
                )
            }
        },
    )
    // Agents not driven by a coding app end here, and their divider has already been handled in
    // the row above.
    if (!a.driven) return

    // Only agents driven by a coding app get session and tool settings.
    Column(Modifier.padding(start = 52.dp, end = 16.dp, bottom = 12.dp)) {
        Text("Session", style = MaterialTheme.typography.labelLarge, color = Q.colors.inkSoft)
        Spacer(Modifier.height(6.dp))
        // Pairs of wire value and label; a null session counts as "per-message".
        val modes = listOf("per-message" to "Fresh each message", "live" to "Keeps working")
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // A command is sent only when the stored value differs, and no other command is in
            // flight. With session null, tapping "Fresh each message" still sends agent.set,
            // because null is not equal to "per-message".
            modes.forEachIndexed { i, (key, label) ->
                SegmentedButton(
                    selected = (a.session ?: "per-message") == key,
                    onClick = {
                        if (a.session != key) act(
                            "session:${a.name}",
                            "agent.set",
                            mapOf("name" to a.name, "session" to key),
                            "Saved. moria restarts to apply it.",
                        )
                    },
                    shape = SegmentedButtonDefaults.itemShape(i, modes.size),
                    enabled = busy == null,
                ) { Text(label) }
            }
        }

        Spacer(Modifier.height(10.dp))
        // Tools are split on runs of whitespace or commas; if any token is a write-capable name,
        // the agent counts as full. For example, "Read, Grep Bash" gives Read, Grep and Bash, so
        // it is full. A null tools value yields null, which is not equal to true, so it reads as
        // read-only.
        val full = a.tools?.split(Regex("[\\s,]+"))?.any {
            it in setOf("Edit", "Write", "Bash", "workspace-write")
        } == true
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Can change files and run commands", style = MaterialTheme.typography.bodyMedium)
                Text(
                    if (full) "It's told to ask you before anything with side effects; that's its instruction, not a lock."
                    else "Read-only: it can read and search files here, nothing more.",
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Toggling writes one of the two fixed lists below. It is disabled while any command
            // is in flight on this screen.
            Switch(
                checked = full,
                onCheckedChange = {
                    act(
                        "tools:${a.name}",
                        "agent.set",
                        mapOf("name" to a.name, "tools" to if (it) FULL else READ_ONLY),
                        "Saved. moria restarts to apply it.",
                    )
                },
                enabled = busy == null,
            )
        }
    }
    // Drawn only for driven agents, because a non-driven agent returned earlier and its divider is
    // already on its row.
    if (divider) HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Q.colors.line)
}

/**
 * Space-separated, so the split above parses them back. FULL contains Edit, Write and Bash, which
 * makes full true; READ_ONLY contains none of them.
 */
private const val READ_ONLY = "Read Grep Glob"
private const val FULL = "Read Grep Glob Edit Write Bash"
