/*
 * Root of the Compose UI: App fixes the layout direction, and AppContent applies the theme, picks
 * a start route, creates the Navigator and wires effects that turn back presses, menu actions and
 * AppRequests flows into navigation. It derives the unread badge and the photo maps from the
 * core's workspace state and provides core, navigator and photos through composition locals.
 * Routed chooses a one- or two-pane layout from the window width, and Screen maps each Route to
 * its screen. CrashPrompt and CallOverlay are drawn over the routed content, and UsagePing runs
 * its own loop.
 */
package im.moria.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.LayoutDirection
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.Foreground
import im.moria.app.core.MoriaCore
import im.moria.app.feature.agents.AgentDetailScreen
import im.moria.app.feature.agents.EnrollmentReviewScreen
import im.moria.app.feature.chat.CallOverlay
import im.moria.app.feature.chat.ChatMembersScreen
import im.moria.app.feature.chat.ChatScreen
import im.moria.app.feature.chat.GroupInstructionsScreen
import im.moria.app.feature.chat.NewChatScreen
import im.moria.app.feature.connect.ConnectAgentScreen
import im.moria.app.feature.home.HomeScreen
import im.moria.app.feature.onboarding.OnboardingScreen
import im.moria.app.feature.people.InviteScreen
import im.moria.app.feature.people.PersonScreen
import im.moria.app.feature.settings.AboutScreen
import im.moria.app.feature.settings.AddDeviceScreen
import im.moria.app.feature.settings.BetaRequestScreen
import im.moria.app.feature.settings.ComputerScreen
import im.moria.app.feature.settings.EditProfileScreen
import im.moria.app.feature.settings.JoinProjectScreen
import im.moria.app.feature.settings.NewRecoveryKeyScreen
import im.moria.app.feature.settings.PasskeysScreen
import im.moria.app.feature.settings.ReportProblemScreen
import im.moria.app.feature.settings.SettingsScreen
import im.moria.app.feature.settings.SignedOutScreen
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.AppRequests
import im.moria.app.nav.Navigator
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import im.moria.app.ui.LocalAgentPhotos
import im.moria.app.ui.LocalPersonPhotos
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.WindowClass
import im.moria.app.ui.rememberAgentPhotos
import kotlinx.coroutines.delay

/**
 * Has no default: reading it outside the provider in AppContent throws, so rememberWorkspace and
 * any screen that reads it must sit inside that provider.
 */
val LocalCore = staticCompositionLocalOf<MoriaCore> {
    error("MoriaCore not provided")
}

/** The root composable. Entry points supply a core (by default a
 *  [FakeMoriaCore]).
 *
 *  [direction] sets the layout direction for the whole tree. */
@Composable
fun App(
    core: MoriaCore = remember { FakeMoriaCore() },
    direction: LayoutDirection = LayoutDirection.Ltr,
) {
    // Provided above AppContent so the theme and every screen inherit the direction.
    CompositionLocalProvider(LocalLayoutDirection provides direction) {
        AppContent(core)
    }
}

@Composable
private fun AppContent(core: MoriaCore) {
    MoriaTheme {
        // Decided once from the first state, because remember has no keys. A project added or
        // removed later does not reset the start route.
        val start = remember {
            if (core.state.value.project == null) Route.Onboarding else Route.Home
        }
        // Kept for the life of this composition; its stack is what Routed reads through
        // nav.current and nav.stack.
        val nav = remember { Navigator(start) }

        // System back pops the stack while there is history to pop.
        PlatformBackHandler(nav.canPop) { nav.pop() }

        // Keyed on Unit, so it starts once and is never relaunched.
        LaunchedEffect(Unit) { navigationEffect(nav) }

        // Menu actions arrive as AppRequests.menuAction.
        MenuActionHandler(nav)

        // Requests to open a conversation are turned into a Navigator push.
        val tapped by AppRequests.openChat.collectAsState()
        // Relaunches each time the collected value changes, cancelling a run still in progress. A
        // value equal to the previous one starts nothing.
        LaunchedEffect(tapped) { openChatEffect(core, nav, tapped) }

        // Invite links.
        val invite by AppRequests.inviteLink.collectAsState()
        LaunchedEffect(invite) { inviteEffect(core, nav, invite) }

        // Device link codes.
        val deviceCode by AppRequests.deviceLink.collectAsState()
        LaunchedEffect(deviceCode) { deviceCodeEffect(core, nav, deviceCode) }

        // Workspace state for the badge and the photo maps below.
        val wsForPhotos by core.state.collectAsState()

        // Unread total for the badge, leaving out conversations whose
        // notifications are off (NotifySettings).
        val badge = wsForPhotos.conversations
            .filter { NotifySettings.get(it.id) != "off" }
            .sumOf { it.unread }
        // Runs only when the total changes.
        LaunchedEffect(badge) { updateBadge(badge) }
        // person id → profile photo, for people in the directory plus "me".
        val photos = remember(wsForPhotos.people, wsForPhotos.me) {
            (wsForPhotos.people + listOfNotNull(wsForPhotos.me))
                // `profile` is nullable, so use safe access.
                .mapNotNull { p -> p.profile?.photo?.let { p.id to it } }
                .toMap()
        }
        // Agent id → photo.
        val agentPhotos = rememberAgentPhotos(wsForPhotos.agents, core.directoryUrl)
        // Everything inside, including CrashPrompt and CallOverlay, can read these locals.
        // UsagePing sits outside and takes core directly.
        CompositionLocalProvider(
            LocalCore provides core,
            LocalNav provides nav,
            // Links open through the platform link opener.
            LocalUriHandler provides rememberLinkOpener(),
            LocalPersonPhotos provides photos,
            LocalAgentPhotos provides agentPhotos,
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                // A signed-out workspace gets its own page.
                if (wsForPhotos.signedOut) SignedOutScreen() else Routed(nav)
            }
            // Crash-recovery prompt.
            CrashPrompt(core)
            // Call overlay.
            CallOverlay()
        }
        // Usage ping loop.
        UsagePing(core)
    }
}

@Composable
private fun Routed(nav: Navigator) {
    BoxWithConstraints {
        // Recomputed whenever the constraints change, so resizing can switch between one and two
        // panes.
        val wc = WindowClass.of(maxWidth)
        CompositionLocalProvider(LocalWindowClass provides wc) {
            val route = nav.current
            // Refresh the open-conversation id for the notification
            // foreground guard on every navigation.
            SideEffect {
                // Runs after every successful recomposition of this scope. Any route other than
                // Chat or Thread sets null.
                Foreground.conversationId = (route as? Route.Chat)?.id ?: (route as? Route.Thread)?.id
            }
            // Expanded width with a detail route over Home shows both side by side.
            val twoPane = wc == WindowClass.Expanded && route.isDetail &&
                nav.stack.first() == Route.Home
            if (twoPane) {
                // The detail screen is hosted inside HomeScreen, with no route animation.
                HomeScreen { Screen(route) }
            } else {
                // The incoming screen fades in over 160 ms while the outgoing one fades out over
                // 100 ms. The lambda uses its own argument, so the leaving screen keeps rendering
                // its own route during the fade.
                AnimatedContent(
                    targetState = route,
                    transitionSpec = {
                        (fadeIn(tween(160)) togetherWith fadeOut(tween(100)))
                    },
                    label = "route",
                ) { Screen(it) }
            }
        }
    }
}

@Composable
private fun Screen(route: Route) = when (route) {
    Route.Onboarding -> OnboardingScreen()
    Route.Home -> HomeScreen()
    is Route.Chat -> ChatScreen(route.id)
    is Route.Thread -> ChatScreen(route.id, route.root)
    is Route.ChatMembers -> ChatMembersScreen(route.id)
    is Route.GroupInstructions -> GroupInstructionsScreen(route.id)
    is Route.AgentDetail -> AgentDetailScreen(route.id)
    is Route.Person -> PersonScreen(route.id)
    Route.ConnectAgent -> ConnectAgentScreen()
    is Route.ReviewEnrollment -> EnrollmentReviewScreen(route.id)
    is Route.Invite -> InviteScreen(route.conversationId)
    Route.NewChat -> NewChatScreen()
    Route.Settings -> SettingsScreen()
    is Route.Computer -> ComputerScreen(route.id)
    Route.JoinProject -> JoinProjectScreen()
    Route.About -> AboutScreen()
    is Route.AddDevice -> AddDeviceScreen(route.code)
    Route.Passkeys -> PasskeysScreen()
    Route.NewRecoveryKey -> NewRecoveryKeyScreen()
    Route.EditProfile -> EditProfileScreen()
    is Route.ReportProblem -> ReportProblemScreen(route.afterCrash)
    Route.BetaRequest -> BetaRequestScreen()
}

/** Collects AppRequests.menuAction and handles each action with the
 *  Navigator at hand. */
@Composable
private fun MenuActionHandler(nav: Navigator) {
    LaunchedEffect(Unit) {
        // collect never returns, so this one collector lives as long as the composition and
        // handles actions in arrival order.
        AppRequests.menuAction.collect { kind -> handleMenuAction(nav, kind) }
    }
}

/** The current workspace state of the core in [LocalCore]. */
@Composable
fun rememberWorkspace(): State<WorkspaceState> =
    LocalCore.current.state.collectAsState()

/** Usage ping loop: checks once on entry, then hourly while the app
 *  runs; pingIfDue decides whether a ping is due. Skipped without a
 *  directory URL. */
@Composable
private fun UsagePing(core: MoriaCore) {
    // Keyed on core: a different core cancels the loop and starts a new one.
    LaunchedEffect(core) {
        // Without a directory URL the effect ends and no ping is ever attempted.
        val directory = core.directoryUrl ?: return@LaunchedEffect
        while (true) {
            // The first check runs at once. A thrown failure from pingIfDue is swallowed so the
            // loop keeps going.
            runCatching { Feedback.usage.pingIfDue(directory, usagePlatform, usageVersion, nowMillis()) }
            // 60 × 60 × 1000 = 3,600,000 ms, one hour between checks.
            delay(60 * 60 * 1000)
        }
    }
}

/** Crash-recovery prompt: shown when Feedback.crashes.shouldPrompt says
 *  so. Accepting opens ReportProblem in its after-crash mode; declining
 *  just dismisses. Skipped without a directory URL. */
@Composable
private fun CrashPrompt(core: MoriaCore) {
    // Evaluated only on first composition; shouldPrompt is not asked again later. A null directory
    // URL means the dialog is never shown.
    var show by remember {
        mutableStateOf(core.directoryUrl != null && Feedback.crashes.shouldPrompt(nowMillis()))
    }
    // The early return keeps the dialog and the LocalNav read out of composition while hidden.
    if (!show) return
    val nav = LocalNav.current
    // Every way out calls dismissPrompt before hiding, so the prompt counts as handled whichever
    // way the user leaves. Only the confirm button navigates, with afterCrash true, which Screen
    // passes on to ReportProblemScreen.
    AlertDialog(
        onDismissRequest = { Feedback.crashes.dismissPrompt(); show = false },
        confirmButton = {
            TextButton(onClick = {
                Feedback.crashes.dismissPrompt(); show = false
                nav.push(Route.ReportProblem(afterCrash = true))
            }) { Text(Strings.get(Strings.Key.REPORT_BUG)) }
        },
        dismissButton = {
            TextButton(onClick = { Feedback.crashes.dismissPrompt(); show = false }) {
                Text(Strings.get(Strings.Key.NOT_NOW))
            }
        },
        text = { Text(Strings.get(Strings.Key.CRASH_PROMPT_TEXT)) },
    )
}
