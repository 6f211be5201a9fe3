/*
 * Starts the desktop client by choosing a core from the MORIA_CORE environment variable or from
 * packaging, then running a Compose application with a tray icon, one window and native
 * notifications. The chosen core lives in the `running` state. The notification effect and the
 * window title both read that state, and packaged builds leave it null until the bootstrap screen
 * hands a ready core back through onReady. Notifications come from diffing consecutive workspace
 * states with alertsFor, which also receives the window focus that the window body reports to
 * Foreground.
 */
package im.moria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.Foreground
import im.moria.app.core.MoriaCore
import im.moria.app.core.alertsFor
import im.moria.app.core.host.HostBootstrap
import im.moria.app.core.host.HostMoriaCore
import im.moria.app.model.WorkspaceState

/**
 * Moria desktop client entry point.
 *
 * By default the app talks to the local facade (`moria run --local`). Set
 * `MORIA_CORE=fake` to use the built-in in-memory simulation instead, or `MORIA_CORE=host`
 * to require the running local facade.
 */
fun main() {
    // Runs before the core is chosen, so it is in place before any core is created or connected.
    Feedback.installCrashCapture()
    // The branches are tested in order, so an explicit MORIA_CORE of fake or host wins over
    // packaging. The result is null only for a packaged build with neither value set.
    val dev: MoriaCore? = when {
        System.getenv("MORIA_CORE") == "fake" -> FakeMoriaCore()
        System.getenv("MORIA_CORE") == "host" -> {
            // Unlike the default branch, "host" never falls back to the simulation: a missing
            // facade throws IllegalStateException through error() and the app does not start.
            HostMoriaCore.connectOrNull()
                ?: error(
                    "moria: the local facade is not running (expected ${HostMoriaCore.infoFile}); " +
                        "start it with: moria run --local"
                )
        }
        // Packaged builds get their core later from the bootstrap screen.
        HostBootstrap.isPackaged -> null

        else -> HostMoriaCore.connectOrNull() ?: run {
            // The default development path only warns on stderr and keeps going with the in-memory
            // simulation.
            System.err.println(
                "moria: no local facade at ${HostMoriaCore.infoFile}; using the simulation " +
                    "(start `moria run --local` for the real thing)"
            )
            FakeMoriaCore()
        }
    }
    application {
        // The live core — the dev build starts with it; packaged bootstrap delivers it later.
        var running by remember { mutableStateOf(dev) }
        var visible by remember { mutableStateOf(true) }
        val tray = rememberTrayState()
        // Wrapped in remember, so the 1100×760 dp size applies only when the window state is first
        // created.
        val windowState = rememberWindowState(width = 1100.dp, height = 760.dp)

        // Tray icon with tooltip and menu: `onAction` re-opens the window, also when it is
        // minimised, "Quit Moria" exits.
        Tray(
            icon = rememberVectorPainter(Icons.Outlined.ChatBubbleOutline),
            state = tray,
            tooltip = "Moria",
            onAction = { visible = true; windowState.isMinimized = false },
            menu = {
                Item("Open Moria", onClick = { visible = true; windowState.isMinimized = false })
                Item("Quit Moria", onClick = ::exitApplication)
            },
        )

        // Native notifications: diffed from the live state so the alert rules live in pure
        // functions; the foreground flag is fed from the focus-tracking block further down.
        running?.let { live ->
            LaunchedEffect(live) {
                // Holds the previously collected state so each emission is diffed against the last
                // one. It starts null, so the first state is compared with nothing.
                var prev: WorkspaceState? = null
                live.state.collect { s ->
                    val alerts = alertsFor(prev, s, Foreground.looking) { NotifySettings.get(it) }
                    // Updated before sending, so the next emission is diffed against this state
                    // even if sending notifications throws.
                    prev = s
                    // Caps individual notifications at three per emission. For example, 5 alerts
                    // give three notifications plus one summary reading "2 more new messages".
                    alerts.take(3).forEach { tray.sendNotification(Notification(it.title, it.body)) }
                    if (alerts.size > 3) {
                        tray.sendNotification(Notification("Moria", "${alerts.size - 3} more new messages"))
                    }
                }
            }
        }

        // Per-workspace window title: the open workspace's name goes to the OS window title.
        // Read here so that a project made or renamed later recomposes this and updates the title.
        running?.state?.collectAsState()?.value
        val title = workspaceTitleFor(running)
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            visible = visible,
            title = title,
        ) {
            // Foreground tracking for notifications: report whether this window has focus.
            val winFocused = LocalWindowInfo.current.isWindowFocused
            // SideEffect runs after every successful composition, so Foreground always holds the
            // latest focus value when the collector above computes alerts.
            SideEffect { Foreground.focused = winFocused }
            AppMenuBar()
            // Branches on the startup value dev, not on running. In a packaged build, Bootstrapped
            // keeps rendering the app itself even after it has reported the core.
            if (dev != null) {
                App(dev)
            } else {
                // Setting running is what starts the notification effect and the workspace title
                // for a bootstrapped core.
                Bootstrapped(onReady = { running = it })
            }
        }
    }
}

/** First launch of the installed app: progress (with the step name), then the app against
 *  the local core; a first-run failure shows the error with copy + retry. */
@Composable
private fun Bootstrapped(onReady: (MoriaCore) -> Unit) {
    var core by remember { mutableStateOf<MoriaCore?>(null) }
    var step by remember { mutableStateOf("Starting Moria…") }
    var failed by remember { mutableStateOf<HostBootstrap.Result.Failed?>(null) }
    // Serves as the LaunchedEffect key. Incrementing it from "Try again" restarts the bootstrap
    // from scratch.
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(attempt) {
        // Clears any earlier failure so the spinner and step text come back while the retry runs.
        failed = null
        // The callback replaces the step text, so each bootstrap stage shows under the spinner.
        when (val r = HostBootstrap.start { step = it }) {
            is HostBootstrap.Result.Ready -> { core = r.core; onReady(r.core) }
            is HostBootstrap.Result.Failed -> failed = r
        }
    }
    // Copies the delegated property into a local so it can be smart-cast to non-null. The same is
    // done for failed below.
    val ready = core
    if (ready != null) {
        App(ready)
    } else {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val f = failed
                if (f == null) {
                    CircularProgressIndicator()
                    Text(step, style = MaterialTheme.typography.titleMedium)
                } else {
                    val clipboard = LocalClipboardManager.current
                    Text(f.message, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Moria runs a small helper in the background that keeps your account " +
                            "and agents on this computer. Try again, or copy the details and " +
                            "send them to us.",
                        modifier = Modifier.widthIn(max = 480.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Button(onClick = { attempt++ }) { Text("Try again") }
                    // Copies f.detail rather than the message shown above, so the clipboard gets
                    // the longer detail text.
                    TextButton(onClick = { clipboard.setText(AnnotatedString(f.detail)) }) {
                        Text("Copy error details")
                    }
                }
            }
        }
    }
}

/** Window title for the open workspace: "Moria — name", or just "Moria" when there is none. */
private fun workspaceTitleFor(core: MoriaCore?): String {
    // A null core, state value, project or name, or a blank name, all yield plain "Moria". A
    // project named "Design" gives "Moria — Design".
    val name = core?.state?.value?.project?.name?.takeIf { it.isNotBlank() }
    return if (name != null) "Moria — $name" else "Moria"
}

/**
 * The desktop application menu bar.
 *
 * Call inside a `FrameWindowScope` (i.e. the `Window { }` body): `MenuBar` is a
 * `FrameWindowScope` extension.
 */
@Composable
private fun FrameWindowScope.AppMenuBar() {
    MenuBar(SharedComposables.menuBar)
}
