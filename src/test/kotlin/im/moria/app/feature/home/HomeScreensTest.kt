/*
 * Compose UI tests for the home screen and the screens it opens, on the simulated core loaded with
 * demo data. Those screens are the tabs, chat filters, person page, invite link, add-people
 * dialog, tasks and public agent search. `show()` wraps any composable in the theme and provides
 * core, navigator and window class, defaulting to a compact window and `HomeScreen`. Tests act by
 * clicking or by writing `nav.homeTab` directly. They check `nav.current`, `nav.stack` or the
 * core's state. Delegating cores override single methods to simulate a refusal or a custom reply,
 * and every other call reaches the same simulation.
 */
package im.moria.app.feature.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.LocalCore
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.feature.people.AddPeopleDialog
import im.moria.app.feature.people.InviteScreen
import im.moria.app.feature.people.PersonScreen
import im.moria.app.model.Role
import im.moria.app.model.TaskState
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.WindowClass
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class HomeScreensTest {
    /**
     * Loading blocks so the demo ids used below, such as c-general, u-priya, u-lee and t-login,
     * exist before any screen composes.
     */
    private val core = FakeMoriaCore().also { runBlocking { it.loadDemo() } }
    private val nav = Navigator(Route.Home)

    /**
     * `screen` is a trailing lambda, so a test can write `show { PersonScreen(...) }` and keep the
     * default core and window.
     */
    private fun ComposeUiTest.show(
        core: MoriaCore = this@HomeScreensTest.core,
        window: WindowClass = WindowClass.Compact,
        screen: @Composable () -> Unit = { HomeScreen() },
    ) = setContent {
        MoriaTheme {
            CompositionLocalProvider(LocalCore provides core, LocalNav provides nav, LocalWindowClass provides window) { screen() }
        }
    }

    // The closed drawer holds the same tab labels, laid out left of the window.
    private val onScreen = SemanticsMatcher("on screen") { it.boundsInRoot.left >= 0f }
    /**
     * A tab is found by its label, a click action and a non-negative left edge. Label and click
     * action alone would also match the drawer copy, and `onNode` fails when more than one node
     * matches.
     */
    private fun ComposeUiTest.tab(label: String) = onNode(hasText(label) and hasClickAction() and onScreen).performClick()

    @Test
    fun tabsSwitchTheBodyAndTheMenuMovesTheSameTab() = runComposeUiTest {
        show()
        onNodeWithText("General").assertExists()
        tab("Tasks")
        // The tab indices used here are 1 for Tasks, 2 for Agents and 3 for People.
        assertEquals(1, nav.homeTab)
        onNodeWithText("Open quests").assertExists()
        // Writing the tab directly, as the menu does, must switch the body just as a tap does.
        nav.homeTab = 3
        onNodeWithText("Priya Nair").assertExists()
    }

    @Test
    fun wideWindowShowsTheRailAndTheDetailBesideTheList() = runComposeUiTest {
        // The trailing lambda is the detail content, which the expanded window shows next to the
        // list.
        show(window = WindowClass.Expanded) { HomeScreen { Text("Detail pane") } }
        onNodeWithText("Detail pane").assertExists()
        onNodeWithText("General").assertExists()
        tab("People")
        onNodeWithText("Priya Nair").assertExists()
    }

    @Test
    fun settingsIconAndPerTabButtonOpenTheirScreens() = runComposeUiTest {
        show()
        // The label is searched in the unmerged tree, where it is its own node rather than merged
        // into its button; clicking it clicks within the button.
        onNodeWithText("New chat", useUnmergedTree = true).performClick()
        assertEquals(Route.NewChat, nav.current)
        nav.homeTab = 3
        onNodeWithText("Invite", useUnmergedTree = true).performClick()
        // `Route.Invite()` with its default arguments is the route the People tab's button opens.
        assertEquals(Route.Invite(), nav.current)
        onNodeWithContentDescription("Settings").performClick()
        assertEquals(Route.Settings, nav.current)
    }

    @Test
    fun menuOpensTheDrawerWithSettings() = runComposeUiTest {
        show()
        onNodeWithContentDescription("Menu").performClick()
        onNodeWithText("Settings").performClick()
        assertEquals(Route.Settings, nav.current)
    }

    @Test
    fun chatFiltersUnreadLabelsAndWaitingCounts() = runComposeUiTest {
        show()
        // The demo data yields one conversation waiting on the user and an unread badge of 2.
        onNodeWithText("1 waiting on you").assertExists()
        onNodeWithText("2").assertExists()
        // Direct hides the group chat and keeps the person chat. With agents does the opposite.
        // Unread drops builder's conversation.
        onNodeWithText("Direct").performClick()
        onNodeWithText("General").assertDoesNotExist()
        onNodeWithText("Sam Rivera").assertExists()
        onNodeWithText("With agents").performClick()
        onNodeWithText("Sam Rivera").assertDoesNotExist()
        onNodeWithText("General").assertExists()
        onNodeWithText("Unread").performClick()
        onNodeWithText("builder").assertDoesNotExist()
    }

    @Test
    fun aChatRowOpensTheChat() = runComposeUiTest {
        show()
        onNodeWithText("General").performClick()
        assertEquals(Route.Chat("c-general"), nav.current)
    }

    @Test
    fun peopleRowOpensThePersonPage() = runComposeUiTest {
        nav.homeTab = 3
        show()
        onNodeWithText("Priya Nair").performClick()
        assertEquals(Route.Person("u-priya"), nav.current)
    }

    @Test
    fun inviteLinkAdmitsWithTheChosenRole() = runComposeUiTest {
        show { InviteScreen(null) }
        onNodeWithText("Observer").performClick()
        onNodeWithText("Create link").performClick()
        // The link is made asynchronously, so the test waits for it. The link's text is then read
        // from the node's Text semantics, taking the first string.
        waitUntil { onAllNodes(hasText("https://app.example/i/", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val link = onNode(hasText("https://app.example/i/", substring = true)).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text
        // A device without an account joins through the link as the one it admits.
        assertTrue(runBlocking { core.deleteAccount(); core.joinWithInvite(link, "Ana", "ana") })
        assertEquals(Role.Observer, core.state.value.me?.role)
    }

    @Test
    fun personPageAddsThemToAChat() = runComposeUiTest {
        // Design starts with no people added, so Priya's presence afterwards comes only from the
        // Add button.
        val design = runBlocking { core.createConversation("Design", emptyList()) }
        show { PersonScreen("u-priya") }
        onNodeWithText("Add").performClick()
        // `!!` makes the wait throw if the Design conversation is missing.
        waitUntil { "u-priya" in core.state.value.conversation(design)!!.personIds }
        onNodeWithText("Added Priya Nair to Design.").assertExists()
    }

    @Test
    fun personPageStartsADirectChat() = runComposeUiTest {
        show { PersonScreen("u-priya") }
        onNodeWithText("Start a chat").performClick()
        waitUntil { nav.current is Route.Chat }
        val id = (nav.current as Route.Chat).id
        assertEquals("u-priya", core.state.value.conversation(id)?.peerId)
    }

    @Test
    fun personPageSetsTheRole() = runComposeUiTest {
        var offline = false
        // `offline` is read at each call, so the first role change reaches the real core and the
        // second is refused.
        val flaky = object : MoriaCore by core {
            override suspend fun setRole(personId: String, role: Role) =
                if (offline) error("You're offline.") else core.setRole(personId, role)
        }
        show(flaky) { PersonScreen("u-priya") }
        onNodeWithText("Observer").performScrollTo().performClick()
        waitUntil { core.state.value.person("u-priya")?.role == Role.Observer }
        // A refused change leaves the role as it was and says why.
        offline = true
        onNodeWithText("Member").performScrollTo().performClick()
        onNodeWithText("You're offline.").assertExists()
        assertEquals(Role.Observer, core.state.value.person("u-priya")?.role)
    }

    @Test
    fun removingAPersonGoesBackOneScreen() = runComposeUiTest {
        // The stack is Home, ChatMembers, Person, so removing the person should pop exactly once.
        nav.push(Route.ChatMembers("c-general"))
        nav.push(Route.Person("u-lee"))
        // Routed the way the app routes: the leaving screen stays composed while it fades out.
        show { AnimatedContent(nav.current) { if (it is Route.Person) PersonScreen(it.id) else Text("$it") } }
        onNodeWithText("Remove").performClick()
        // The second "Remove" node is taken as the confirmation's button; the first is the one
        // that opened it.
        onAllNodesWithText("Remove")[1].performClick()
        waitUntil { core.state.value.person("u-lee") == null }
        // Waiting for idle lets the fade-out finish. If the still-composed leaving screen popped
        // again on seeing the person gone, ChatMembers would be lost and the assertion would fail.
        waitForIdle()
        assertEquals(listOf(Route.Home, Route.ChatMembers("c-general")), nav.stack.toList())
    }

    @Test
    fun addPeopleDialogFindsByUsernameAndAdds() = runComposeUiTest {
        val design = runBlocking { core.createConversation("Design", emptyList()) }
        var dismissed = false
        show { AddPeopleDialog(design, onInvite = {}, onDismiss = { dismissed = true }) }
        onNodeWithText("Username").performTextInput("@lee")
        onNodeWithText("Find").performClick()
        onNodeWithText("Add").performClick()
        waitUntil { dismissed }
        // The creator u-you is listed first and the found person is appended after.
        assertEquals(listOf("u-you", "u-lee"), core.state.value.conversation(design)!!.personIds)
    }

    @Test
    fun closingATaskClosesIt() = runComposeUiTest {
        nav.homeTab = 1
        show()
        onNodeWithText("Close").performClick()
        // Closing the demo task t-login must leave it in the Cancelled state.
        waitUntil { core.state.value.task("t-login")?.state == TaskState.Cancelled }
    }

    @Test
    fun closeSentenceIsShown() = runComposeUiTest {
        nav.homeTab = 1
        show(object : MoriaCore by core {
            // The string `closeTask` returns is what the screen must show.
            override suspend fun closeTask(taskId: String) = "That task is gone."
        })
        onNodeWithText("Close").performClick()
        onNodeWithText("That task is gone.").assertExists()
    }

    @Test
    fun agentsTabSearchesPublicAgents() = runComposeUiTest {
        nav.homeTab = 2
        show()
        onNodeWithText("Search by name or skill").performTextInput("transl")
        onNodeWithText("Search").performClick()
        // `waitUntil` fails the test if no @translator result appears within its default timeout.
        waitUntil { onAllNodes(hasText("@translator")).fetchSemanticsNodes().isNotEmpty() }
    }
}
