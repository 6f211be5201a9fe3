/*
 * Drives the connect-an-agent screen through Compose UI tests on the simulated core, which holds
 * demo data. The flows covered are enrolling an AI app, denying its request, stopping the wait,
 * pairing a computer, and a core that refuses. The core's delayed work is queued on a test
 * dispatcher, so the join request only arrives when `arrive()` advances it. `show()` hands the
 * core and navigator to the screen through composition locals, and `codeFor()` walks the
 * choose-app, name and get-code steps in the order the screen asks. Each test checks screen text,
 * then the core's state or the navigator's current route.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.LocalCore
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.model.AiApp
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentToken
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ConnectAgentScreenTest {
    // The simulation's delayed work (the agent or computer asking to join) runs when the test says.
    private val later = StandardTestDispatcher()
    /**
     * The core's scope runs on `later`, so nothing it schedules runs until the scheduler is
     * advanced. The demo is loaded blocking so its data exists before any screen composes.
     */
    private val core = FakeMoriaCore(CoroutineScope(later)).also { runBlocking { it.loadDemo() } }
    /**
     * ConnectAgent sits above Home, so where a button leads can be read from `nav.current`.
     */
    private val nav = Navigator(Route.Home).apply { push(Route.ConnectAgent) }

    /**
     * The core parameter lets a test pass a delegating core that replaces single methods while the
     * rest reach the shared simulation.
     */
    private fun ComposeUiTest.show(core: MoriaCore = this@ConnectAgentScreenTest.core) = setContent {
        MoriaTheme { CompositionLocalProvider(LocalCore provides core, LocalNav provides nav) { ConnectAgentScreen() } }
    }

    /**
     * The first wait lets click-started coroutines queue their delayed work. The advance then runs
     * that work, such as the join request, and the second wait recomposes with the new state.
     * Advancing before the first wait could run an empty queue.
     */
    private fun ComposeUiTest.arrive() {
        waitForIdle()
        later.scheduler.advanceUntilIdle()
        waitForIdle()
    }

    private fun ComposeUiTest.codeFor(name: String) {
        onNodeWithText("Connect an AI app").performClick()
        onNodeWithText("Codex CLI").performClick()
        onNode(hasText("Name")).performTextInput(name)
        onNodeWithText("Get the code").performClick()
    }

    @Test
    fun connectAnAgentFromTheTokenToItsPage() = runComposeUiTest {
        show()
        codeFor("coder")
        // `onFirst` tolerates the command text appearing in more than one node.
        onAllNodes(hasText("moria agent enroll --token", substring = true)).onFirst().assertExists()
        onNodeWithText("Waiting for Codex CLI to join…").assertExists()
        // Before this only the waiting line shows; after it the request names the app and model.
        arrive()
        onNodeWithText("Codex CLI · GPT").assertExists()
        // The button may sit below the visible area, so it is scrolled to before the click.
        onNodeWithText("Approve").performScrollTo().performClick()
        onNodeWithText("coder is connected.").assertExists()
        // `single` fails the test if no agent, or more than one, is named coder.
        val agent = core.state.value.agents.single { it.name == "coder" }
        assertTrue(core.state.value.enrollments.isEmpty())
        onNodeWithText("Open its page").performClick()
        assertEquals(Route.AgentDetail(agent.id), nav.current)
    }

    @Test
    fun denyingTheRequestGoesBackToChoose() = runComposeUiTest {
        show()
        codeFor("coder")
        arrive()
        onNodeWithText("Deny").performScrollTo().performClick()
        onNodeWithText("Pair a computer").assertExists()
        assertTrue(core.state.value.enrollments.isEmpty())
        assertTrue(core.state.value.agents.none { it.name == "coder" })
    }

    @Test
    fun stopWaitingLetsNoRequestIn() = runComposeUiTest {
        show()
        codeFor("coder")
        // The wait is stopped while the request is still queued, so the later `arrive()` checks
        // that the queued request is dropped.
        onNodeWithText("Stop waiting").performScrollTo().performClick()
        // `waitingFor` must be cleared at the click, not when the queued work runs.
        assertNull(core.state.value.waitingFor)
        arrive()
        assertTrue(core.state.value.enrollments.isEmpty())
        onNodeWithText("Connect an AI app").assertExists()
    }

    @Test
    fun pairAComputer() = runComposeUiTest {
        show()
        onNodeWithText("Pair a computer").performClick()
        onAllNodes(hasText("moria pair", substring = true)).onFirst().assertExists()
        arrive()
        onNodeWithText("Approve").performClick()
        onNodeWithText("mb-laptop is paired.").assertExists()
        // The newly paired computer is taken to be the last host in the list.
        val host = core.state.value.hosts.last()
        onNodeWithText("Open the computer").performClick()
        assertEquals(Route.Computer(host.id), nav.current)
    }

    @Test
    fun aCoreThatThrowsLeavesTheFlowUsable() = runComposeUiTest {
        // Class delegation forwards every member to the shared core except token creation, which
        // throws through `error`. The screen must then show the message and leave "Get the code"
        // enabled so the user can retry.
        val refusing = object : MoriaCore by core {
            override suspend fun createEnrollmentToken(app: AiApp, details: EnrollDetails): EnrollmentToken =
                error("Enrolment is closed for this project.")
        }
        show(refusing)
        codeFor("coder")
        onNodeWithText("Enrolment is closed for this project.").assertExists()
        onNodeWithText("Get the code").assertIsEnabled()
    }
}
