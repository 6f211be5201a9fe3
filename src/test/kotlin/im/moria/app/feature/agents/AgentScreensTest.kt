/*
 * Drives the agent screens through Compose UI tests on FakeMoriaCore's demo workspace, with the
 * core and a Navigator supplied through LocalCore and LocalNav. Clicks reach the core, and each
 * test then checks the core's state or nav.current. Some tests wrap the core in a delegating
 * object that overrides one call, to record the bytes it gets or to throw. The core's scope runs
 * on a StandardTestDispatcher, so work the core schedules runs only when a test advances that
 * scheduler, as the enrollment test does.
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.LocalCore
import im.moria.app.PickedFile
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.model.AgentPhotoSetting
import im.moria.app.model.AgentState
import im.moria.app.model.AiApp
import im.moria.app.model.CommandAcl
import im.moria.app.model.DmFrom
import im.moria.app.model.EnrollDetails
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class AgentScreensTest {
    /**
     * Work the core schedules waits here until a test calls advanceUntilIdle.
     */
    private val later = StandardTestDispatcher()
    /**
     * loadDemo runs once, blocking, when the test instance is made, so demo agents such as
     * a-builder exist before any screen is shown.
     */
    private val core = FakeMoriaCore(CoroutineScope(later)).also { runBlocking { it.loadDemo() } }
    private val nav = Navigator(Route.Home)
    /**
     * Reads the current state on each call; null once the agent is revoked.
     */
    private fun builder() = core.state.value.agent("a-builder")

    /**
     * Defaults to the shared core; a test passes a wrapped core to change one call's behaviour.
     */
    private fun ComposeUiTest.show(core: MoriaCore = this@AgentScreensTest.core, screen: @Composable () -> Unit) = setContent {
        MoriaTheme { CompositionLocalProvider(LocalCore provides core, LocalNav provides nav) { screen() } }
    }

    @Test
    fun reviewFromTheBannerApprovesAndOpensTheAgent() = runComposeUiTest {
        runBlocking { core.createEnrollmentToken(AiApp.GeminiCli, EnrollDetails("gem")) }
        // Runs the work createEnrollmentToken scheduled before the screen is shown.
        later.scheduler.advanceUntilIdle()
        show {
            // The screen follows nav.current, so approving, which navigates to the agent, swaps in
            // the detail screen within the same content.
            when (val r = nav.current) {
                is Route.ReviewEnrollment -> EnrollmentReviewScreen(r.id)
                is Route.AgentDetail -> AgentDetailScreen(r.id)
                else -> AgentsTab()
            }
        }
        onNodeWithText("Review").performClick()
        onNodeWithText("Approve").performScrollTo().performClick()
        val gem = core.state.value.agents.single { it.name == "gem" }
        assertEquals(Route.AgentDetail(gem.id), nav.current)
        onNodeWithText("Run by You").assertExists()
    }

    @Test
    fun pauseAndResume() = runComposeUiTest {
        show { AgentDetailScreen("a-builder") }
        onNodeWithText("Pause").performScrollTo().performClick()
        // Pause gives Paused, the button then reads Resume, and Resume brings the agent back to
        // Idle.
        assertEquals(AgentState.Paused, builder()?.state)
        onNodeWithText("Resume").performClick()
        assertEquals(AgentState.Idle, builder()?.state)
    }

    @Test
    fun revokeShowsTheCoresSentence() = runComposeUiTest {
        show { AgentDetailScreen("a-builder") }
        onNodeWithText("Revoke access").performScrollTo().performClick()
        // The first button only asks; the second one revokes.
        onNodeWithText("Revoke").performClick()
        onNodeWithText("builder was revoked. It can't read or post anymore.").assertExists()
        assertNull(builder())
    }

    @Test
    fun whoMayMessageIt() = runComposeUiTest {
        show { AgentDetailScreen("a-builder") }
        onNodeWithText("People in my groups").performScrollTo().performClick()
        assertEquals(DmFrom.Groups, builder()?.dmFrom)
        // The choice reaches both the agent in the workspace and the core's dmSetting answer.
        assertEquals(DmFrom.Groups, runBlocking { core.dmSetting("a-builder") }.dm)
    }

    @Test
    fun aPickedPhotoIsCroppedAndSent() = runComposeUiTest {
        var sent: ByteArray? = null
        // Delegates every call to the demo core, except that it allows a photo and records the
        // bytes instead of storing them.
        val photos = object : MoriaCore by core {
            override suspend fun agentPhotoSetting(agentId: String) = AgentPhotoSetting(canSet = true)
            override suspend fun setAgentPhoto(agentId: String, jpeg: ByteArray?): String? { sent = jpeg; return null }
        }
        // A 40 by 30 PNG, so the crop starts from an image that isn't square.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        show(photos) {
            // The picker hands back the PNG at once, without a file dialog.
            CompositionLocalProvider(LocalPhotoPickerForTests provides { onPicked -> { onPicked(PickedFile(png, "a.png", "image/png")) } }) {
                AgentDetailScreen("a-builder")
            }
        }
        onNodeWithText("Add a photo").performClick()
        onNodeWithText("Saved. It's public, like its profile, and shows in its chats once its computer has updated them.").assertExists()
        assertNotNull(sent)
    }

    @Test
    fun aCoreThatThrowsLeavesThePageUsable() = runComposeUiTest {
        // Only pausing fails; every other call reaches the demo core.
        val failing = object : MoriaCore by core {
            override suspend fun setAgentPaused(agentId: String, paused: Boolean) = error("Its computer didn't answer.")
        }
        show(failing) { AgentDetailScreen("a-builder") }
        onNodeWithText("Pause").performScrollTo().performClick()
        // The error's message shows on the page, and the next control still works.
        onNodeWithText("Its computer didn't answer.").assertExists()
        onNodeWithText("Anyone in the chat").performScrollTo().performClick()
        assertEquals(CommandAcl.EveryoneInChat, builder()?.commandAcl)
    }
}
