/*
 * Tests ChatScreen and CallOverlay together on the demo workspace: each test shows a chat by
 * resetting the nav stack, and the content switches on nav.current between a chat and a thread.
 * Actions go through the UI, then until waits up to 10 seconds for the simulation's state to
 * change. Incoming messages are put straight into the simulation's state flow. The core wraps the
 * simulation so sent files are recorded in a list and any file load returns three bytes, so file
 * tests check those lists.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.text.TextRange
import im.moria.app.LocalCore
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.core.OutgoingFile
import im.moria.app.model.ApprovalStatus
import im.moria.app.model.CallPhase
import im.moria.app.model.Delivery
import im.moria.app.model.FileKind
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.nowMillis
import im.moria.app.protocol.ReactionCount
import im.moria.app.theme.MoriaTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The chat's jobs through ChatScreen and CallOverlay on the demo workspace of the simulation. */
@OptIn(ExperimentalTestApi::class)
class ChatScreenTest {
    /** The simulation's delayed work (delivery, call timers) waits on a clock these tests never move. */
    private val fake = FakeMoriaCore(CoroutineScope(StandardTestDispatcher())).also { runBlocking { it.loadDemo() } }
    /**
     * Every file the chat passes to sendFile, in order.
     */
    private val sent = mutableListOf<OutgoingFile>()
    /**
     * The message id of each loadFile call, in order.
     */
    private val loaded = mutableListOf<String>()

    /** The simulation, with file transfers recorded (the simulation drops sent files). */
    private val core = object : MoriaCore by fake {
        override suspend fun sendFile(conversationId: String, file: OutgoingFile) { sent += file }
        override suspend fun loadFile(conversationId: String, messageId: String) = byteArrayOf(1, 2, 3).also { loaded += messageId }
    }
    private val nav = Navigator(Route.Chat("c-general"))
    /**
     * Reads the simulation's current state on each access.
     */
    private val ws get() = fake.state.value
    /**
     * Searches every conversation; null once a message is deleted.
     */
    private fun message(id: String) = ws.messages.values.flatten().firstOrNull { it.id == id }
    private fun general() = ws.messages.getValue("c-general")
    /**
     * The text of m-d1, which several tests act on.
     */
    private val question = "The login test failed again last night. Can someone look?"

    private fun ComposeUiTest.show(cid: String = "c-general") {
        // replaceAll clears the stack first, so each test starts at the chat it asks for.
        nav.replaceAll(Route.Chat(cid))
        setContent {
            MoriaTheme {
                CompositionLocalProvider(LocalCore provides core, LocalNav provides nav) {
                    Box {
                        when (val r = nav.current) {
                            is Route.Thread -> ChatScreen(r.id, r.root)
                            is Route.Chat -> ChatScreen(r.id)
                            else -> Unit
                        }
                        // The overlay sits over the screen in the Box, so call controls show
                        // whichever chat is open.
                        CallOverlay()
                    }
                }
            }
        }
    }

    /**
     * Types into the one text field and sends with Enter rather than the Send button.
     */
    private fun ComposeUiTest.send(text: String) {
        onNode(hasSetTextAction()).performTextInput(text)
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
    }

    /** The oldest message, scrolled into view. */
    private fun ComposeUiTest.question() =
        onNode(hasScrollAction()).performScrollToNode(hasText(question)).let { onNodeWithText(question) }

    /**
     * Ten seconds, to give the UI and the simulation time to settle.
     */
    private fun ComposeUiTest.until(cond: () -> Boolean) = waitUntil(timeoutMillis = 10_000) { cond() }

    @Test
    fun enterSendsTheMessage() = runComposeUiTest {
        show()
        send("Ship it")
        // Sent messages carry the demo user's id, u-you.
        until { general().any { it.body == MessageBody.Text("Ship it") && it.senderId == "u-you" } }
        onNodeWithText("Ship it").assertIsDisplayed()
        // An answer that comes while the chat is at its latest message shows too.
        val answer = Message("m-a", "c-general", "u-sam", MessageBody.Text("On it"), nowMillis())
        // The answer is added to the state directly, with no send.
        fake._state.update { it.copy(messages = it.messages + ("c-general" to general() + answer)) }
        onNodeWithText("On it").assertIsDisplayed()
    }

    @Test
    fun swipingABubbleRepliesToIt() = runComposeUiTest {
        show()
        question().performTouchInput { swipeRight() }
        onNodeWithText("Replying to Sam Rivera").assertExists()
        send("Looking now")
        // A swipe on m-d1 makes the next send a reply to it.
        until { general().any { it.inReplyTo == "m-d1" } }
    }

    @Test
    fun aThreadOpensFromTheMenuAndKeepsItsReplies() = runComposeUiTest {
        show()
        question().performMouseInput { rightClick() }
        onNodeWithText("Reply in thread").performClick()
        assertEquals(Route.Thread("c-general", "m-d1"), nav.current)
        send("On the thread")
        until { general().any { it.thread == "m-d1" && it.body == MessageBody.Text("On the thread") } }
        // Back in the main chat, the thread's reply shows only as the "1 reply" count, not as its
        // text.
        nav.pop()
        onNode(hasScrollAction()).performScrollToNode(hasText("1 reply"))
        onNodeWithText("On the thread").assertDoesNotExist()
    }

    @Test
    fun aReactionPickedBySearchIsTakenBackFromItsChip() = runComposeUiTest {
        show()
        question().performMouseInput { rightClick() }
        onNodeWithText("React…").performClick()
        // Searching "popper" offers 🎉 in the picker.
        onNode(hasSetTextAction() and hasText("Search emoji")).performTextInput("popper")
        onNodeWithText("🎉").performClick()
        // The reaction is listed once, with the demo user as its only sender.
        until { message("m-d1")!!.reactions == listOf(ReactionCount("🎉", listOf("u-you"))) }
        onNodeWithContentDescription("Take back 🎉").performClick()
        until { message("m-d1")!!.reactions.isEmpty() }
    }

    @Test
    fun retrySendsAFailedMessageAgain() = runComposeUiTest {
        show()
        // onNodeWithText needs one match, so the demo chat has a single Retry, on the failed
        // message m-d6.
        onNodeWithText("Retry").performClick()
        // Retrying moves the message back to Sending, and the bubble says so.
        until { message("m-d6")!!.delivery == Delivery.Sending }
        onNodeWithText("Sending…").assertExists()
    }

    @Test
    fun deleteRemovesAnUnsentMessage() = runComposeUiTest {
        show()
        // Deleting removes m-d6 from the state and its text from the screen.
        onNodeWithText("Delete").performClick()
        until { message("m-d6") == null }
        onNodeWithText("Here's the log from last night.").assertDoesNotExist()
    }

    @Test
    fun aQuickAnswerIsSentAndAnswered() = runComposeUiTest {
        show()
        onNodeWithText("release/2.4").performClick()
        // After the choice is sent, the chat gains the text "Got it: release/2.4.".
        until { general().any { it.body == MessageBody.Text("Got it: release/2.4.") } }
        onNodeWithText("Got it: release/2.4.").assertExists()
    }

    @Test
    fun anApprovalIsDecidedInTheChat() = runComposeUiTest {
        show()
        onNodeWithText("Approve").performClick()
        // The decision reaches the approval in the state, and the chat shows its result.
        until { ws.approval("ap-push")!!.status == ApprovalStatus.Approved }
        onNodeWithText("Push branch fix/login-test: approved").assertExists()
    }

    @Test
    fun aMentionIsPickedFromTheChatsMembers() = runComposeUiTest {
        show()
        onNode(hasSetTextAction()).performTextInput("Thanks @pr")
        onNodeWithText("@priya").performClick()
        // "@pr" offers @priya; picking it replaces the fragment with "@priya " and puts the cursor
        // at 14, the end of "Thanks @priya ", which is 7 plus 7 characters.
        onNode(hasSetTextAction()).assertTextContains("Thanks @priya ").assertIsFocused()
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.TextSelectionRange, TextRange(14)))
        onNodeWithContentDescription("Send").performClick()
        // The sent text has no trailing space.
        until { general().any { it.body == MessageBody.Text("Thanks @priya") } }
    }

    @Test
    fun attachOffersTheDesktopFilePicker() = runComposeUiTest {
        show()
        onNodeWithContentDescription("Attach").performClick()
        // No display here, so the file dialog can't open: the panel stays and says so.
        onNodeWithText("File").performClick()
        onNodeWithText("Attach").assertExists()
        // Nothing is sent when the dialog can't open.
        assertTrue(sent.isEmpty())
    }

    @Test
    fun tappingAFileLoadsAndOpensIt() = runComposeUiTest {
        // The file's size is 3, matching the three bytes loadFile returns.
        val file = Message("m-f", "c-general", "u-sam", MessageBody.File(FileKind.File, "report.pdf", "application/pdf", 3), nowMillis())
        fake._state.update { it.copy(messages = it.messages + ("c-general" to general() + file)) }
        show()
        onNodeWithText("report.pdf").performClick()
        until { loaded == listOf("m-f") }
        // The bytes load, and with no app to open them the screen says so.
        onNodeWithText("There's no app on this device to open it.").assertExists()
    }

    @Test
    fun aVoiceNoteIsRecordedAndSent() = runComposeUiTest {
        show()
        onNodeWithContentDescription("Record a voice note").performClick()
        onNodeWithContentDescription("Stop and send").performClick()
        // A note stopped at once is refused as too short.
        onNodeWithText("That was too short to send.").assertExists()
        onNodeWithContentDescription("Record a voice note").performClick()
        Thread.sleep(600)
        // After 600 ms the note is sent as a Voice file of at least 500 ms.
        onNodeWithContentDescription("Stop and send").performClick()
        until { sent.size == 1 }
        assertEquals(FileKind.Voice, sent[0].kind)
        assertTrue(sent[0].durationMs!! >= 500)
    }

    @Test
    fun aCallIsPlacedMutedAndEndedThroughTheOverlay() = runComposeUiTest {
        show("c-sam")
        onNodeWithContentDescription("Call").performClick()
        // Placing the call puts it in the state, and the overlay then shows the controls.
        until { ws.call != null }
        onNodeWithText("Mute").performClick()
        until { ws.call?.muted == true }
        onNodeWithText("Unmute").assertExists()
        onNodeWithText("Hang up").performClick()
        until { ws.call?.phase == CallPhase.Ended }
        // Hanging up ends the call and leaves it on screen as ended; Dismiss then clears it from
        // the state.
        onNodeWithText("Call ended").assertExists()
        onNodeWithText("Dismiss").performClick()
        until { ws.call == null }
    }
}
