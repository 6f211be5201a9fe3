/*
 * The first screen on a device without a project: make an account (and see its recovery words),
 * sign in to one from its words or from a signed-in device, then make a project or join the one an
 * invite link names; or open the demo. It hands over to Home once a project exists, except while
 * the new recovery words are still on screen.
 */
package im.moria.app.feature.onboarding

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.core.LinkOffer
import im.moria.app.core.Recovery
import im.moria.app.core.plainError
import im.moria.app.feature.settings.numbered
import im.moria.app.nav.AppRequests
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.platformName
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.CopyBlock
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.SecondaryButton
import kotlinx.coroutines.launch

/**
 * The five pages of the flow, one shown at a time by the when below. Welcome leads to Create or
 * SignIn; Create ends on Words; Words, SignIn and a device that already holds an account all lead
 * to Project.
 */
private enum class Step { Welcome, Create, Words, SignIn, Project }

/**
 * Shown when core.joinWithInvite returns false, whether an account is being made through the
 * invite or an existing account is joining from the Project page.
 */
private const val STALE_INVITE = "That invite doesn't work any more. Ask for a new link."

@Composable
fun OnboardingScreen() {
    val core = LocalCore.current
    val nav = LocalNav.current
    val ws by rememberWorkspace()
    // The pending invite link, or null. Create and Project both branch on it, so setting
    // AppRequests.inviteLink to null here flips both at once.
    val invite by AppRequests.inviteLink.collectAsState()
    val scope = rememberCoroutineScope()

    // A device that already holds an account only lacks its project.
    var step by remember { mutableStateOf(if (ws.me != null) Step.Project else Step.Welcome) }
    // Name and username live outside the when, so Back keeps what was typed. Name is shared with
    // SignIn, and both serve as the fallback when Project joins without a stored account.
    var name by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    var words by remember { mutableStateOf("") }
    var projectName by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("🏔️") }
    // Non-null only while a device link is being waited on; it swaps the link button for the code
    // and its words.
    var offer by remember { mutableStateOf<LinkOffer?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The one message shown under the current page. Any step may set it, and both go and a new
    // attempt clear it.
    var problem by remember { mutableStateOf<String?>(null) }

    // Waits for a running step to finish, so a join that brings its project still shows the words.
    LaunchedEffect(ws.project, step, busy) {
        // The effect reruns when the project, page or busy flag changes. So it fires when an
        // attempt ends with a project in place, or when the user leaves Words after a join.
        if (ws.project != null && step != Step.Words && !busy) nav.replaceAll(Route.Home)
    }

    /** Runs [work] with the busy flag up; a thrown failure becomes the message shown. */
    fun attempt(work: suspend () -> Unit) = scope.launch {
        // Clearing problem first lets work set its own message, such as the stale-invite or
        // wrong-words text, and have it stay. runCatching catches a thrown failure, so busy drops
        // whenever the block reaches its end.
        busy = true
        problem = null
        runCatching { work() }.onFailure { problem = plainError(it) }
        busy = false
    }

    // Changing page through go drops the last page's message.
    fun go(to: Step) { problem = null; step = to }

    // The control points sit at this fraction of the canvas height, so a smaller value draws a
    // taller arch. With the 96dp canvas the middle of the curve lands 31.2dp from the top on
    // Welcome (0.1) and 67.2dp from the top elsewhere (0.6).
    val top by animateFloatAsState(if (step == Step.Welcome) 0.1f else 0.6f)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The arch spans 30% to 70% of the width; copy swaps in the animated top as it moves.
        ArchMark(Arch(0.3f, 0.7f, 0.1f).copy(top = top))
        Column(Modifier.widthIn(max = 480.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (step) {
                Step.Welcome -> {
                    Text("Moria", style = MaterialTheme.typography.headlineMedium)
                    Text("Chats, tasks and approvals shared by people and their agents.", color = Q.colors.inkSoft)
                    PrimaryButton("Create an account", { go(Step.Create) }, Modifier.fillMaxWidth())
                    SecondaryButton("I have an account", { go(Step.SignIn) }, Modifier.fillMaxWidth())
                    if (core.hasDemo) {
                        // The demo loads through attempt like any step; if it gives the workspace
                        // a project, the effect above goes Home.
                        TextButton(onClick = { attempt { core.loadDemo() } }, enabled = !busy) { Text("Try the demo") }
                    }
                }
                Step.Create -> {
                    Text("Create your account", style = MaterialTheme.typography.headlineSmall)
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Your name") }, singleLine = true)
                    OutlinedTextField(handle, { handle = it }, Modifier.fillMaxWidth(), label = { Text("Username") },
                        prefix = { Text("@") }, singleLine = true)
                    PrimaryButton(if (invite != null) "Create and join" else "Create", {
                        when {
                            // The fields are checked in order, so with both blank only the name
                            // message shows.
                            name.isBlank() -> problem = "Enter your name."
                            handle.isBlank() -> problem = "Choose a username."
                            else -> attempt {
                                // The invite is copied to a local because a delegated property
                                // can't be smart-cast, and the null check below needs a plain val.
                                val link = invite
                                // An invite makes the account as it joins.
                                if (link == null) core.createAccount(name.trim(), handle.trim())
                                else if (!core.joinWithInvite(link, name.trim(), handle.trim())) {
                                    // The early return leaves the page on Create with the invite
                                    // still in place, so the user can edit and retry or go Back.
                                    problem = STALE_INVITE
                                    return@attempt
                                }
                                // Clearing the invite before Words means Project later shows the
                                // new-project form rather than a second join.
                                AppRequests.inviteLink.value = null
                                // Sitting on Words holds the effect off, even though a successful
                                // join may already have brought a project, so the new words are
                                // seen first.
                                step = Step.Words
                            }
                        }
                    }, Modifier.fillMaxWidth(), busy = busy)
                    TextButton(onClick = { go(Step.Welcome) }) { Text("Back") }
                }
                Step.Words -> {
                    Text("Your recovery key", style = MaterialTheme.typography.headlineSmall)
                    Text("Write these 24 words on paper and keep them somewhere safe. They get you back in on a new device; anyone with them can take over your account.",
                        color = Q.colors.inkSoft)
                    CopyBlock(core.recoveryWords().numbered())
                    if (core.canUsePasskeys) {
                        SecondaryButton("Also save it to a passkey", { attempt { core.savePasskey() } }, Modifier.fillMaxWidth(), enabled = !busy)
                    }
                    // Leaving Words lets the effect go Home if the invite join already brought a
                    // project; otherwise the Project page asks for one.
                    PrimaryButton("I have written them down", { go(Step.Project) }, Modifier.fillMaxWidth())
                }
                Step.SignIn -> {
                    Text("Sign in to your account", style = MaterialTheme.typography.headlineSmall)
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Your name on this device") }, singleLine = true)
                    // Editing the words clears the message, so a wrong-words notice goes away as
                    // soon as they change.
                    OutlinedTextField(words, { words = it; problem = null }, Modifier.fillMaxWidth(), label = { Text("Recovery words") }, minLines = 3)
                    // The button enables only once some words are typed; the name is checked only
                    // on tap.
                    PrimaryButton("Sign in", {
                        if (name.isBlank()) problem = "Enter your name."
                        else attempt {
                            // A failure thrown by Recovery.parse or by the login reaches attempt
                            // and shows as plainError text. A false result shows the wrong-words
                            // message instead.
                            if (core.loginWithRecovery(Recovery.parse(words), name.trim())) go(Step.Project)
                            else problem = "These words don't open an account. Check each word and their order."
                        }
                    }, Modifier.fillMaxWidth(), enabled = words.isNotBlank(), busy = busy)
                    if (core.canUsePasskeys) {
                        SecondaryButton("Use a passkey", {
                            attempt { if (core.signInWithPasskey()) go(Step.Project) else problem = "No passkey opened an account." }
                        }, Modifier.fillMaxWidth(), enabled = !busy)
                    }
                    if (core.canLinkDevices) {
                        val o = offer
                        if (o == null) {
                            SecondaryButton("Link from a signed-in device", {
                                if (name.isBlank()) problem = "Enter your name."
                                else attempt {
                                    // Storing the offer makes this page show its url and words
                                    // while awaitDeviceLink suspends.
                                    val made = core.offerDeviceLink(platformName)
                                    offer = made
                                    // finally clears the offer whether the wait succeeds, fails,
                                    // throws or is cancelled, which brings the link button back.
                                    try {
                                        if (core.awaitDeviceLink(made, name.trim())) go(Step.Project)
                                        else problem = "The other device didn't add this one. Try again."
                                    } finally {
                                        offer = null
                                    }
                                }
                            }, Modifier.fillMaxWidth(), enabled = !busy)
                        } else {
                            Text("On your signed-in device, open Settings › Add a device and enter this code. Check that it shows the same words.",
                                color = Q.colors.inkSoft)
                            CopyBlock(o.url)
                            // The offer's sas words, joined with spaces, for comparing with what
                            // the signed-in device shows.
                            Text(o.sas.joinToString(" "), style = MaterialTheme.typography.titleMedium)
                        }
                    }
                    TextButton(onClick = { go(Step.Welcome) }) { Text("Back") }
                }
                Step.Project -> {
                    val link = invite
                    if (link != null) {
                        Text("You're invited to a project", style = MaterialTheme.typography.headlineSmall)
                        PrimaryButton("Join it", {
                            // Read at tap time. An account already on the device joins under its
                            // stored name and handle; otherwise the ones typed on Create are used.
                            val me = ws.me
                            attempt {
                                if (core.joinWithInvite(link, me?.name ?: name.trim(), me?.handle ?: handle.trim())) {
                                    // With the invite cleared and busy dropped, the effect goes
                                    // Home once the project shows up in the workspace.
                                    AppRequests.inviteLink.value = null
                                } else problem = STALE_INVITE
                            }
                        }, Modifier.fillMaxWidth(), busy = busy)
                        // Dropping the invite turns this page into the new-project form.
                        TextButton(onClick = { AppRequests.inviteLink.value = null }) { Text("Make my own project instead") }
                    } else {
                        Text("Make a project", style = MaterialTheme.typography.headlineSmall)
                        Text("A project holds your chats, people and agents.", color = Q.colors.inkSoft)
                        // take(8) counts UTF-16 chars, not symbols. The default 🏔️ is a surrogate
                        // pair plus a variation selector, 3 chars, so two such emoji fit but not
                        // three.
                        OutlinedTextField(emoji, { emoji = it.take(8) }, Modifier.fillMaxWidth(), label = { Text("Emoji") }, singleLine = true)
                        OutlinedTextField(projectName, { projectName = it }, Modifier.fillMaxWidth(), label = { Text("Project name") }, singleLine = true)
                        PrimaryButton("Create project", {
                            // The emoji may end up empty after trim. Success shows as the
                            // workspace gaining a project, not as a return value.
                            if (projectName.isBlank()) problem = "Give your project a name."
                            else attempt { core.createProject(projectName.trim(), emoji.trim()) }
                        }, Modifier.fillMaxWidth(), busy = busy)
                    }
                }
            }
            problem?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/** The arch over the onboarding steps: a round-capped curve between [Arch.left] and [Arch.right]. */
@Composable
private fun ArchMark(arch: Arch) {
    val color = Q.colors.human
    Canvas(Modifier.fillMaxWidth().height(96.dp)) {
        val path = Path().apply {
            moveTo(size.width * arch.left, size.height)
            // Both control points sit at the top fraction, one above each end, so the curve is
            // symmetric. At its middle it reaches 0.25·height + 0.75·top·height from the top.
            cubicTo(
                size.width * arch.left, size.height * arch.top,
                size.width * arch.right, size.height * arch.top,
                size.width * arch.right, size.height,
            )
        }
        drawPath(path, color, style = Stroke(width = 10.dp.toPx(), cap = StrokeCap.Round))
    }
}
