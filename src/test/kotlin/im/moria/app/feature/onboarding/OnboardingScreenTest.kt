/*
 * Compose UI tests for the onboarding screen on the simulated core. They cover creating an account
 * and a project, signing in with recovery words after a wrong word, joining through a pending
 * invite, linking from another device, and opening the demo. `show()` writes the global pending
 * invite before composing, so the screen sees it exactly as a test sets it. `core` is a variable
 * so a test can swap in a delegating core before `show()`. The helpers scroll before each click
 * and wait up to five seconds for asynchronous account work.
 */
package im.moria.app.feature.onboarding

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.LocalCore
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.LinkOffer
import im.moria.app.core.MoriaCore
import im.moria.app.model.Role
import im.moria.app.nav.AppRequests
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

/** The account jobs through the onboarding screen on the simulation. */
@OptIn(ExperimentalTestApi::class)
class OnboardingScreenTest {
    private val fake = FakeMoriaCore()
    /**
     * This must be reassigned before `show()`: it is read once when content is set and is not
     * observable state.
     */
    private var core: MoriaCore = fake
    private val nav = Navigator(Route.Onboarding)

    private fun ComposeUiTest.show(invite: String? = null) {
        // The global is written on every show, with null by default, so one test's invite never
        // carries into the next.
        AppRequests.inviteLink.value = invite
        setContent { MoriaTheme { CompositionLocalProvider(LocalCore provides core, LocalNav provides nav) { OnboardingScreen() } } }
    }

    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performScrollTo().performClick()
    private fun ComposeUiTest.type(label: String, text: String) = onNodeWithText(label).performTextInput(text)
    private fun ComposeUiTest.until(cond: () -> Boolean) = waitUntil(timeoutMillis = 5_000) { cond() }
    /**
     * `shows` waits until at least one node carries exactly this text.
     */
    private fun ComposeUiTest.shows(text: String) = until { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun createAnAccountSeeTheWordsMakeAProjectAndLandOnHome() = runComposeUiTest {
        show()
        click("Create an account")
        // Pressing Create with empty fields must bring up the name error before anything is made.
        click("Create")
        onNodeWithText("Enter your name.").assertExists()
        type("Your name", "Ann")
        type("Username", "ann")
        click("Create")
        until { fake.state.value.me?.name == "Ann" }
        // The words are listed numbered from "1. ", so the first word must appear after that
        // prefix.
        onNodeWithText("1. ${core.recoveryWords().first()}", substring = true).assertExists()
        click("I have written them down")
        click("Create project")
        onNodeWithText("Give your project a name.").assertExists()
        type("Project name", "Garden")
        click("Create project")
        until { nav.current == Route.Home }
        assertEquals("Garden", fake.state.value.project?.name)
    }

    @Test
    fun signInWithTheRecoveryWordsAfterABadWord() = runComposeUiTest {
        // The account and its words are made on a second simulation, so signing in on this test's
        // core depends on the words alone.
        val words = FakeMoriaCore().run { runBlocking { createAccount("Bo", "bo") }; recoveryWords() }
        show()
        click("I have an account")
        type("Your name on this device", "Bo")
        // Replacing only the first word with "zzz" keeps the count right and makes the set wrong.
        type("Recovery words", (listOf("zzz") + words.drop(1)).joinToString(" "))
        click("Sign in")
        until { onAllNodesWithText("These words don't open an account", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Recovery words").performTextClearance()
        type("Recovery words", words.joinToString(" "))
        click("Sign in")
        until { onAllNodesWithText("Make a project").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Bo", fake.state.value.me?.name)
    }

    @Test
    fun joiningWithThePendingInviteMakesTheAccount() = runComposeUiTest {
        val invite = runBlocking {
            fake.createAccount("Cy", "cy"); fake.createProject("Orchard", "🍎")
            // The account is deleted after the invite is made, so the device has no account while
            // the invite is still expected to admit someone.
            fake.createInvite(Role.Member, emptyList()).also { fake.deleteAccount() }
        }
        show(invite)
        click("Create an account")
        type("Your name", "Di")
        type("Username", "di")
        click("Create and join")
        click("I have written them down")
        until { nav.current == Route.Home }
        // Both the project the invite belongs to and the newly typed name are checked in one
        // comparison.
        assertEquals("Orchard" to "Di", fake.state.value.project?.name to fake.state.value.me?.name)
    }

    @Test
    fun linkingThisDeviceFromASignedInOne() = runComposeUiTest {
        // The screen is expected to show the offer's words joined by a space as "apple river".
        val offer = LinkOffer("room", "secret", "read", "https://app.example/l/room#secret", listOf("apple", "river"), 0L)
        // `awaitDeviceLink` suspends on this until the test completes it, so the words can be
        // checked while the screen is still waiting.
        val approved = CompletableDeferred<Boolean>()
        core = object : MoriaCore by fake {
            // Link-from-device is only offered when the core reports that it can link.
            override val canLinkDevices = true
            override suspend fun offerDeviceLink(deviceName: String) = offer
            override suspend fun awaitDeviceLink(offer: LinkOffer, name: String) = approved.await()
        }
        show()
        click("I have an account")
        type("Your name on this device", "Bo")
        click("Link from a signed-in device")
        shows("apple river")
        approved.complete(true)
        until { onAllNodesWithText("Make a project").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theDemoOpensHome() = runComposeUiTest {
        show()
        click("Try the demo")
        until { nav.current == Route.Home }
    }
}
