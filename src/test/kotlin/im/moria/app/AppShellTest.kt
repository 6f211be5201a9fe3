/*
 * Runs App under Compose UI tests against FakeMoriaCore and checks which screen appears for each
 * start state and for each request pushed through AppRequests. Every check goes through shows,
 * which waits for text rather than asserting at once, because the app reaches its screens
 * asynchronously. AppRequests and Feedback.crashes are shared objects, so each test resets what it
 * sets in them.
 */
package im.moria.app

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.core.DeviceLink
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.nav.AppRequests
import im.moria.app.nav.MenuAction
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class AppShellTest {
    /**
     * The demo project is loaded synchronously when the test instance is built, so each test
     * starts from the same populated core.
     */
    private val demo = FakeMoriaCore().also { runBlocking { it.loadDemo() } }

    /**
     * Resets the request holders so a chat, invite or device link left by one test doesn't open a
     * screen in the next.
     */
    @AfterTest
    fun clearRequests() {
        AppRequests.openChat.value = null
        AppRequests.inviteLink.value = null
        AppRequests.deviceLink.value = null
    }

    /**
     * Waits up to five seconds for at least one node whose text contains the given text; a timeout
     * fails the test.
     */
    private fun ComposeUiTest.shows(text: String) =
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startsOnOnboardingWithoutAProjectAndOnHomeWithOne() {
        // Two separate compositions, so the second App starts fresh instead of keeping the
        // onboarding screen of the first.
        runComposeUiTest {
            setContent { App(FakeMoriaCore()) }
            shows("Create an account")
        }
        runComposeUiTest {
            setContent { App(demo) }
            shows("Unread")
        }
    }

    @Test
    fun menuActionsReachTabsAndScreens() = runComposeUiTest {
        setContent { App(demo) }
        shows("Unread")
        AppRequests.menuAction.tryEmit(MenuAction.SwitchTab(3))
        shows("(you)")
        AppRequests.menuAction.tryEmit(MenuAction.Settings)
        shows("Settings")
        AppRequests.menuAction.tryEmit(MenuAction.About)
        shows("About")
        AppRequests.menuAction.tryEmit(MenuAction.NewChat)
        shows("New chat")
    }

    @Test
    fun openChatInviteAndDeviceLinkRequestsOpenTheirScreens() = runComposeUiTest {
        setContent { App(demo) }
        shows("Unread")
        AppRequests.openConversation("c-general")
        shows("Message")
        // A wide window keeps the chat list beside the open chat.
        onNodeWithText("Unread").assertExists()
        assertTrue(AppRequests.openLink("https://app.example/i/team#secret"))
        shows("Join a project")
        assertTrue(AppRequests.openLink(DeviceLink("room", "word").url))
        shows("Add a device")
    }

    @Test
    fun aCrashLastTimeOffersToReportIt() = runComposeUiTest {
        Feedback.crashes.record("java.lang.IllegalStateException: boom", nowMillis())
        // Kotlin class delegation forwards every other member to demo; only directoryUrl differs,
        // pointing at a loopback address.
        val withDirectory = object : MoriaCore by demo {
            override val directoryUrl = "http://127.0.0.1:9"
        }
        try {
            setContent { App(withDirectory) }
            shows("closed unexpectedly")
            onNodeWithText(Strings.get(Strings.Key.REPORT_BUG)).performClick()
            shows("boom")
            // Opening the report is expected to use up the prompt, so it isn't offered again.
            assertTrue(!Feedback.crashes.shouldPrompt(nowMillis()))
        } finally {
            // The crash store outlives this test, so it is cleared in finally even when an
            // assertion above fails.
            Feedback.crashes.clear()
        }
    }
}
