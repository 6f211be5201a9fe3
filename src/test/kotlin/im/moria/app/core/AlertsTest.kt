package im.moria.app.core

import im.moria.app.model.Approval
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.Person
import im.moria.app.model.Risk
import im.moria.app.model.Role
import im.moria.app.model.WorkspaceState
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * Checks alertsFor, which compares the previous and next WorkspaceState and yields an alert for
 * each new message or approval the user should hear about. The mode lookup gives each
 * conversation's setting, and the third argument is the conversation currently open. Alerts keep
 * the order of conversations, then approvals.
 */
class AlertsTest {
    private val me = Person("me", "Ada", "ada", Role.Owner, isYou = true)
    private val sam = Person("sam", "Sam", "sam", Role.Member)
    private val base = WorkspaceState(
        me = me, people = listOf(me, sam),
        conversations = listOf(
            Conversation("g", "General", listOf("me", "sam"), emptyList()),
            Conversation("d", "Sam", listOf("me", "sam"), emptyList(), kind = ConversationKind.Dm, peerId = "sam"),
        ),
    )
    /**
     * Builds a text message with timestamp 0; only the ids, sender and text matter here.
     */
    private fun text(id: String, cid: String, from: String, t: String) = Message(id, cid, from, MessageBody.Text(t), 0)
    /**
     * Adds three messages to the group, one of them the user's own, one to the DM and one approval
     * in the group, all absent from base.
     */
    private val next = base.copy(
        messages = mapOf(
            "g" to listOf(text("1", "g", "sam", "lunch?"), text("2", "g", "sam", "@ada look"), text("3", "g", "me", "mine")),
            "d" to listOf(text("4", "d", "sam", "hi")),
        ),
        approvals = listOf(Approval("ap", "g", "bot", null, "Push", "", Risk.Low)),
    )

    @Test
    fun eachChatsModeDecidesWhatAlerts() {
        fun bodies(mode: Map<String, String>, looking: String? = null) =
            alertsFor(base, next, looking) { mode[it] ?: "all" }.map { it.body }
        // With every chat on "all", the user's own "mine" is left out, and the approval alerts
        // after the messages.
        assertEquals(listOf("lunch?", "@ada look", "hi", "Push"), bodies(emptyMap()))
        // Under "mentions" only "@ada look" from the group alerts, since it names the user's
        // handle; the DM still alerts.
        assertEquals(listOf("@ada look", "hi", "Push"), bodies(mapOf("g" to "mentions", "d" to "mentions")))
        // An "off" group silences its messages and its approval; the DM keeps its default "all".
        assertEquals(listOf("hi"), bodies(mapOf("g" to "off")))
        // The open conversation raises no alert.
        assertEquals(listOf("lunch?", "@ada look", "Push"), bodies(emptyMap(), looking = "d"))
        // A group alert's title is the sender's name followed by the chat's name.
        assertEquals("Sam in General", alertsFor(base, next, null) { "all" }.first().title)
    }

    @Test
    fun aFirstStateOrAnotherAccountGivesNoAlerts() {
        assertEquals(emptyList(), alertsFor(null, next, null) { "all" })
        // If the account changed between the two states, the new messages aren't treated as
        // arrivals.
        assertEquals(emptyList(), alertsFor(base.copy(me = sam), next, null) { "all" })
    }
}
