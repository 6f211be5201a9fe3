/*
 * Tests the settings screens on the simulated core, signed in as Ann with the project Garden.
 * `show()` provides the core and navigator around whichever screen a test names, and the navigator
 * starts at Settings over Home so a screen's back step is visible. Delegating cores replace single
 * members to script replies, failures or the directory address. `serving()` runs a loopback HTTP
 * server that captures what the report and beta screens send to that address. Waits allow five
 * seconds, and `shows` matches substrings.
 */
package im.moria.app.feature.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.sun.net.httpserver.HttpServer
import im.moria.app.Feedback
import im.moria.app.LocalCore
import im.moria.app.core.DeviceLink
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.LinkPreview
import im.moria.app.core.MoriaCore
import im.moria.app.core.PasskeyInfo
import im.moria.app.core.RotationResult
import im.moria.app.model.MyProfile
import im.moria.app.model.Role
import im.moria.app.nav.AppRequests
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.nowMillis
import im.moria.app.theme.Appearance
import im.moria.app.theme.MoriaTheme
import im.moria.app.theme.ThemeMode
import im.moria.app.usageVersion
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The settings jobs through their screens, on the simulation signed in with a project. */
@OptIn(ExperimentalTestApi::class)
class SettingsScreensTest {
    /**
     * Every test starts from a signed-in account with a project, made before any screen composes.
     */
    private val fake = FakeMoriaCore().also { runBlocking { it.createAccount("Ann", "ann"); it.createProject("Garden", "🌱") } }
    /**
     * Starting at Settings over Home means a screen that goes back lands on Settings.
     */
    private val nav = Navigator(Route.Home).apply { push(Route.Settings) }
    /**
     * This is a getter, so each read sees the simulation's latest state.
     */
    private val ws get() = fake.state.value

    private fun ComposeUiTest.show(core: MoriaCore = fake, screen: @Composable () -> Unit) =
        setContent { MoriaTheme { CompositionLocalProvider(LocalCore provides core, LocalNav provides nav) { screen() } } }

    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performScrollTo().performClick()
    /**
     * Restricting the match to nodes under a dialog avoids the screen's own button of the same
     * label.
     */
    private fun ComposeUiTest.clickInDialog(text: String) = onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    private fun ComposeUiTest.type(label: String, text: String) = onNodeWithText(label).performTextInput(text)
    private fun ComposeUiTest.until(cond: () -> Boolean) = waitUntil(timeoutMillis = 5_000) { cond() }
    private fun ComposeUiTest.shows(text: String) = until { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A loopback server that answers 204 at [path] and keeps each request body; [test] gets its address. */
    private fun serving(path: String, test: (url: String, bodies: List<String>) -> Unit) {
        val bodies = mutableListOf<String>()
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext(path) { ex ->
                bodies += ex.requestBody.readBytes().decodeToString()
                // A length of -1 sends the 204 with no body.
                ex.sendResponseHeaders(204, -1)
                ex.close()
            }
            start()
        }
        // The server is stopped in `finally` even when the test body throws, and `stop(0)` does
        // not wait for open exchanges.
        try { test("http://127.0.0.1:${server.address.port}", bodies) } finally { server.stop(0) }
    }

    @Test
    fun signingInAgainOnTheSignedOutPage() = runComposeUiTest {
        val words = fake.recoveryWords()
        runBlocking { fake.logout() }
        show { SignedOutScreen() }
        // The right words in reverse order must be refused.
        type("Recovery words", words.reversed().joinToString(" "))
        click("Sign in")
        shows("These words don't open this account")
        onNodeWithText("Recovery words").performTextClearance()
        type("Recovery words", words.joinToString(" "))
        click("Sign in")
        until { !ws.signedOut }
    }

    @Test
    fun choosingTheTheme() = runComposeUiTest {
        show { SettingsScreen() }
        click("Dark")
        // The chosen mode is read from the global `Appearance`, not from the core.
        until { Appearance.mode == ThemeMode.Dark }
        click("System")
        until { Appearance.mode == ThemeMode.System }
    }

    @Test
    fun loggingOut() = runComposeUiTest {
        show { SettingsScreen() }
        click("Log out")
        clickInDialog("Log out")
        until { ws.signedOut }
    }

    @Test
    fun deletingTheAccount() = runComposeUiTest {
        show { SettingsScreen() }
        click("Delete account")
        clickInDialog("Delete")
        until { ws.me == null }
    }

    @Test
    fun editingTheProfile() = runComposeUiTest {
        var saved: MyProfile? = null
        val core = object : MoriaCore by fake {
            // The profile returned here pre-fills the fields, which is why "Gardener" and "Ann"
            // are on screen.
            override fun myProfile() = MyProfile("Ann", about = "Gardener")
            override suspend fun setProfile(p: MyProfile) { saved = p }
        }
        nav.push(Route.EditProfile)
        show(core) { EditProfileScreen() }
        onNodeWithText("Gardener").assertExists()
        // Clearing the name makes Save fail validation before anything reaches `setProfile`.
        onNodeWithText("Ann").performTextClearance()
        click("Save")
        shows("Enter your name.")
        type("Name", "Ann Lee")
        type("Pronouns", "she/her")
        click("Save")
        until { nav.current == Route.Settings }
        // Data-class equality checks that the unedited about text was kept and the new name and
        // pronouns were added.
        assertEquals(MyProfile("Ann Lee", about = "Gardener", pronouns = "she/her"), saved)
    }

    @Test
    fun makingANewRecoveryKey() = runComposeUiTest {
        var fails = true
        val core = object : MoriaCore by fake {
            override suspend fun rotateRecoveryKey() =
                if (fails) fake.rotateRecoveryKey() else RotationResult(listOf("new", "words"))
        }
        show(core) { NewRecoveryKeyScreen() }
        click("Make a new recovery key")
        shows("Making a new recovery key isn't available here.")
        fails = false
        click("Make a new recovery key")
        // The new words are shown numbered, one per line.
        shows("1. new\n2. words")
    }

    @Test
    fun addingADevice() = runComposeUiTest {
        // `url` gives the link in the text form a user would paste, and the preview only
        // recognises that exact string.
        val link = DeviceLink("room", "secret").url
        val approved = mutableListOf<String>()
        val core = object : MoriaCore by fake {
            override suspend fun previewDeviceLink(url: String) = if (url == link) LinkPreview("Bo's laptop", listOf("apple", "river")) else null
            override suspend fun approveDeviceLink(url: String) = approved.add(url)
        }
        // The screen is opened pre-filled with text that is not a code.
        show(core) { AddDeviceScreen("not a code") }
        click("Continue")
        shows("That isn't a code")
        onNodeWithText("not a code").performTextClearance()
        type("Code", link)
        click("Continue")
        shows("apple river")
        click("The words match: add it")
        shows("Bo's laptop is added")
        assertEquals(listOf(link), approved)
    }

    @Test
    fun joiningAProjectWithAnInvite() = runComposeUiTest {
        val invite = runBlocking { fake.createInvite(Role.Member, emptyList()) }
        // Inserting an x after "/i/" spoils the invite while keeping its shape; the Join screen
        // picks it up from the global.
        AppRequests.inviteLink.value = invite.replace("/i/", "/i/x")
        show { JoinProjectScreen() }
        click("Join")
        shows("That invite doesn't work any more")
        onNodeWithText(invite.replace("/i/", "/i/x")).performTextClearance()
        type("Invite link", invite)
        click("Join")
        until { nav.current == Route.Home }
        // A successful join must clear the pending invite.
        assertNull(AppRequests.inviteLink.value)
    }

    @Test
    fun reportingAProblemAfterACrash() = runComposeUiTest {
        serving(REPORT_PATH) { url, bodies ->
            Feedback.crashes.record("java.lang.IllegalStateException: boom", nowMillis())
            // Pointing the directory at the loopback server makes the screen's send land in
            // `bodies`.
            val core = object : MoriaCore by fake { override val directoryUrl = url }
            show(core) { ReportProblemScreen(afterCrash = true) }
            shows("IllegalStateException: boom")
            type("What went wrong?", "It closed when I opened a chat")
            click("Send")
            shows("Sent. Thank you.")
            // `single` also requires that exactly one request was sent.
            assertTrue("boom" in bodies.single() && "opened a chat" in bodies.single())
            // Sending the report must clear the recorded crash.
            assertNull(Feedback.crashes.current(nowMillis()))
        }
    }

    @Test
    fun askingForTheIphoneBeta() = runComposeUiTest {
        serving(BETA_PATH) { url, bodies ->
            show(object : MoriaCore by fake { override val directoryUrl = url }) { BetaRequestScreen() }
            type("Email", "ann")
            click("Ask for an invite")
            shows("Enter the email address your Apple ID uses.")
            type("Email", "@example.com")
            click("Ask for an invite")
            shows("Asked.")
            assertTrue("ann@example.com" in bodies.single())
        }
    }

    @Test
    fun aboutShowsTheVersionAndTheLicences() = runComposeUiTest {
        show { AboutScreen() }
        shows("Version $usageVersion")
        shows("Compose Multiplatform")
    }

    @Test
    fun removingAPasskey() = runComposeUiTest {
        val keys = mutableListOf(PasskeyInfo("k1", "Work laptop", 0L))
        val core = object : MoriaCore by fake {
            override suspend fun passkeys() = keys.toList()
            // `removeIf` returns whether a key was removed, and the next `passkeys()` call reads
            // the shortened list.
            override suspend fun removePasskey(credentialId: String) = keys.removeIf { it.credentialId == credentialId }
        }
        show(core) { PasskeysScreen() }
        shows("Work laptop")
        click("Remove")
        shows("No passkeys yet")
    }

    @Test
    fun pausingAnAgentOnAComputerShowsItsNotice() = runComposeUiTest {
        // The demo adds the computer h-demo with its agents, and its first toggle is the one for
        // builder.
        runBlocking { fake.loadDemo() }
        show { ComputerScreen("h-demo") }
        until { onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(isToggleable())[0].performClick()
        shows("builder is paused")
        // Pausing must show its notice without offering a retry.
        assertFalse(onAllNodesWithText("Try again").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun forgettingAComputerGoesBackOneScreen() = runComposeUiTest {
        runBlocking { fake.loadDemo() }
        // The stack is Home, Settings, Computer, so forgetting should pop back to Settings only.
        nav.push(Route.Computer("h-demo"))
        // Routed the way the app routes: the leaving screen stays composed while it fades out.
        show { AnimatedContent(nav.current) { if (it is Route.Computer) ComputerScreen(it.id) else Text("$it") } }
        shows("Forget on this phone")
        click("Forget on this phone")
        until { ws.hosts.isEmpty() }
        // Idle lets the fade-out finish, so a second pop by the still-composed leaving screen
        // would show in the stack.
        waitForIdle()
        assertEquals(listOf(Route.Home, Route.Settings), nav.stack.toList())
    }
}
