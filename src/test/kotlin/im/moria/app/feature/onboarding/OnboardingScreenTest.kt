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
import im.moria.app.nav.AppRequests
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

/** The account jobs through the onboarding screen on the simulation. */
@OptIn(ExperimentalTestApi::class)
class OnboardingScreenTest {
    private val core = FakeMoriaCore()
    private val nav = Navigator(Route.Onboarding)

    private fun ComposeUiTest.show() {
        AppRequests.inviteLink.value = null
        setContent { MoriaTheme { CompositionLocalProvider(LocalCore provides core, LocalNav provides nav) { OnboardingScreen() } } }
    }

    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performScrollTo().performClick()
    private fun ComposeUiTest.type(label: String, text: String) = onNodeWithText(label).performTextInput(text)
    private fun ComposeUiTest.until(cond: () -> Boolean) = waitUntil(timeoutMillis = 5_000) { cond() }

    @Test
    fun createAnAccountSeeTheWordsMakeAProjectAndLandOnHome() = runComposeUiTest {
        show()
        click("Create an account")
        click("Create")
        onNodeWithText("Enter your name.").assertExists()
        type("Your name", "Ann")
        type("Username", "ann")
        click("Create")
        until { core.state.value.me?.name == "Ann" }
        onNodeWithText("1. ${core.recoveryWords().first()}", substring = true).assertExists()
        click("I have written them down")
        click("Create project")
        onNodeWithText("Give your project a name.").assertExists()
        type("Project name", "Garden")
        click("Create project")
        until { nav.current == Route.Home }
        assertEquals("Garden", core.state.value.project?.name)
    }

    @Test
    fun signInWithTheRecoveryWordsAfterABadWord() = runComposeUiTest {
        val words = FakeMoriaCore().run { runBlocking { createAccount("Bo", "bo") }; recoveryWords() }
        show()
        click("I have an account")
        type("Your name on this device", "Bo")
        type("Recovery words", (listOf("zzz") + words.drop(1)).joinToString(" "))
        click("Sign in")
        until { onAllNodesWithText("These words don't open an account", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Recovery words").performTextClearance()
        type("Recovery words", words.joinToString(" "))
        click("Sign in")
        until { onAllNodesWithText("Make a project").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Bo", core.state.value.me?.name)
    }

    @Test
    fun theDemoOpensHome() = runComposeUiTest {
        show()
        click("Try the demo")
        until { nav.current == Route.Home }
    }
}
