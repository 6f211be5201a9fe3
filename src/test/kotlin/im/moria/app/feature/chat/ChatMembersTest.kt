/*
 * Tests the chat members, group instructions and new chat screens with Compose UI tests on
 * FakeMoriaCore's demo workspace. Each test shows one screen with the core and a Navigator
 * supplied through LocalCore and LocalNav, clicks or types, then waits for the change in the
 * core's state or in nav.current. Confirmations are matched with inDialog, so a dialog's button
 * isn't confused with a page button that has the same label. Some tests change the core directly
 * while a screen is open, to make the screen's next action fail, and one wraps the core so a call
 * fails and later succeeds.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.LocalCore
import im.moria.app.NotifySettings
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ChatMembersTest {
    /**
     * No test here advances this dispatcher, so the tests rely on the core's state changes that
     * happen directly.
     */
    private val core = FakeMoriaCore(CoroutineScope(StandardTestDispatcher())).also { runBlocking { it.loadDemo() } }
    private val nav = Navigator(Route.Home)
    /**
     * Reads the current state on every call, so it sees removals and policy changes.
     */
    private fun general() = core.state.value.conversation("c-general")!!

    private fun ComposeUiTest.show(core: MoriaCore = this@ChatMembersTest.core, screen: @Composable () -> Unit) = setContent {
        MoriaTheme { CompositionLocalProvider(LocalCore provides core, LocalNav provides nav) { screen() } }
    }

    /**
     * Matches the text only inside a dialog, so a page button with the same label doesn't match.
     */
    private fun ComposeUiTest.inDialog(text: String) = onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun removeAsksFirstAndShowsTheCoresSentenceWhenItFails() = runComposeUiTest {
        show { ChatMembersScreen("c-general") }
        // The first removal is confirmed and takes effect.
        onNodeWithContentDescription("Remove Priya Nair").performScrollTo().performClick()
        inDialog("Remove").performClick()
        waitUntil { "u-priya" !in general().personIds }
        onNodeWithContentDescription("Remove Lee Chen").performScrollTo().performClick()
        // The second person is removed through the core while the dialog is open, so the confirmed
        // click finds them gone and shows the core's refusal.
        runBlocking { core.removeFromChat("c-general", "u-lee") }
        inDialog("Remove").performClick()
        onNodeWithText("They aren't in this chat.").assertExists()
    }

    @Test
    fun addPeopleAddsWhoIsTicked() = runComposeUiTest {
        // A new chat, so the person ticked below isn't in it yet.
        val id = runBlocking { core.createConversation("Plans", emptyList()) }
        show { ChatMembersScreen(id) }
        onNodeWithText("Add people").performScrollTo().performClick()
        // A row's text is the name, two spaces, then the handle.
        inDialog("Sam Rivera  @sam").performClick()
        inDialog("Add").performClick()
        waitUntil { "u-sam" in core.state.value.conversation(id)!!.personIds }
    }

    @Test
    fun addYourAgentAddsIt() = runComposeUiTest {
        show { ChatMembersScreen("c-sam") }
        // onNodeWithText needs exactly one match, so this chat's page has a single Add button, and
        // it adds the user's agent.
        onNodeWithText("Add").performScrollTo().performClick()
        waitUntil { "a-builder" in core.state.value.conversation("c-sam")!!.agentIds }
    }

    @Test
    fun addByHandleInALocalOnlyChatAllowsOthersThenAddsAgentAndOwner() = runComposeUiTest {
        // The second argument turns local-only agents on and the other two gates off.
        runBlocking { core.setChatPolicy("c-general", false, true, false) }
        show { ChatMembersScreen("c-general") }
        onNodeWithText("Agent handle").performScrollTo().performTextInput("translator")
        onNodeWithText("Add agent").performScrollTo().performClick()
        // In a local-only chat, adding an agent by handle asks first; allowing others adds the
        // agent and its owner and turns local-only off.
        inDialog("Allow others").performClick()
        inDialog("Add both").performClick()
        onNodeWithText("Added translator.").assertExists()
        assertTrue(general().agentIds.any { core.state.value.agent(it)?.name == "translator" })
        assertEquals(false, general().policy!!.localOnlyAgents)
    }

    @Test
    fun aPolicySwitchSetsItsGateAndKeepsTheOthers() = runComposeUiTest {
        // The opposite start: local-only off, the other two gates on.
        runBlocking { core.setChatPolicy("c-general", true, false, true) }
        show { ChatMembersScreen("c-general") }
        // The second toggleable in the tree is the local-only switch; the other two gates must
        // keep their values after it flips.
        onAllNodes(isToggleable())[1].performScrollTo().performClick()
        waitUntil { general().policy!!.localOnlyAgents }
        assertTrue(general().policy!!.agentsMayAddressAgents && general().policy!!.introduceToNewPeople)
    }

    @Test
    fun theNotificationModeIsStoredForTheChat() = runComposeUiTest {
        show { ChatMembersScreen("c-general") }
        // NotifySettings isn't part of the per-test core, so the finally block puts "all" back for
        // the next test.
        try {
            onNodeWithText("Mentions").performScrollTo().performClick()
            assertEquals("mentions", NotifySettings.get("c-general"))
            onNodeWithText("Messages for you", substring = true).assertExists()
        } finally {
            NotifySettings.put("c-general", "all")
        }
    }

    @Test
    fun deleteForEveryoneDeletesAndLeaves() = runComposeUiTest {
        // The members route is pushed first so that deleting can navigate back, ending at Home.
        nav.push(Route.ChatMembers("c-general"))
        show { ChatMembersScreen("c-general") }
        onNodeWithText("Delete for everyone").performScrollTo().performClick()
        inDialog("Delete").performClick()
        waitUntil { core.state.value.conversation("c-general") == null }
        waitUntil { nav.current == Route.Home }
    }

    @Test
    fun rowsOpenProfilesAndTheGroupInstructions() = runComposeUiTest {
        show { ChatMembersScreen("c-general") }
        onNodeWithText("Sam Rivera").performScrollTo().performClick()
        assertEquals(Route.Person("u-sam"), nav.current)
        // Agent rows open the agent's page, person rows the person's.
        onNodeWithText("scout").performScrollTo().performClick()
        assertEquals(Route.AgentDetail("a-scout"), nav.current)
        onNodeWithText("Group instructions").performScrollTo().performClick()
        assertEquals(Route.GroupInstructions("c-general"), nav.current)
    }

    @Test
    fun instructionsSaveAndShowInTheHistory() = runComposeUiTest {
        show { GroupInstructionsScreen("c-general") }
        onNodeWithText("For every agent").performTextInput("Be brief.")
        onNodeWithText("Save").performScrollTo().performClick()
        waitUntil { general().instructions?.text == "Be brief." }
        // The history entry shows the version, the current marker and who saved it.
        waitUntil { onAllNodesWithText("v1 (current) · you").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aSaveOnAnOldVersionFailsAndOffersTheNewOne() = runComposeUiTest {
        // "First." becomes version 1, and the screen opens on it.
        runBlocking { core.setGroupInstructions("c-general", "First.", emptyMap(), null) }
        show { GroupInstructionsScreen("c-general") }
        onNodeWithText("For every agent").performTextInput("Mine. ")
        // With the screen open, a save made against version 1 makes "Theirs." version 2, so the
        // screen's save, still based on version 1, is refused and offers version 2.
        runBlocking { core.setGroupInstructions("c-general", "Theirs.", emptyMap(), 1) }
        onNodeWithText("Save").performScrollTo().performClick()
        onNodeWithText("The instructions changed", substring = true).assertExists()
        onNodeWithText("Start from v2").performClick()
        onNodeWithText("Theirs.").assertExists()
    }

    @Test
    fun newChatCreatesWithTitlePeopleAndAgentsThenOpensIt() = runComposeUiTest {
        var offline = true
        // Fails while offline is true and otherwise delegates to the demo core.
        val flaky = object : MoriaCore by core {
            override suspend fun createConversation(title: String, agentIds: List<String>, personIds: List<String>) =
                if (offline) error("You're offline.") else core.createConversation(title, agentIds, personIds)
        }
        nav.push(Route.NewChat)
        show(flaky) { NewChatScreen() }
        onNodeWithText("Title").performTextInput("Trip")
        onNodeWithText("Priya Nair").performScrollTo().performClick()
        onNodeWithText("scout").performScrollTo().performClick()
        // A failed create keeps the form, says why, and can be tried again.
        onNodeWithText("Create chat").performClick()
        onNodeWithText("You're offline.").assertExists()
        // The failure keeps the form on screen rather than navigating.
        assertEquals(Route.NewChat, nav.current)
        offline = false
        // The same form, sent again, creates the chat and opens it.
        onNodeWithText("Create chat").performClick()
        waitUntil { nav.current is Route.Chat }
        val c = core.state.value.conversation((nav.current as Route.Chat).id)!!
        assertEquals("Trip", c.title)
        assertTrue("u-priya" in c.personIds && "a-scout" in c.agentIds)
    }
}
