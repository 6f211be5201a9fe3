/*
 * Ranks conversations by the time of the last message stored under their id, reading the shared
 * map on every comparison.
 */
package im.moria.app.core.net

import im.moria.app.model.Conversation
import im.moria.app.model.Message

// Newest last message first; conversations without messages count as time 0.
internal class MostRecentFirst(private val messages: HashMap<String, MutableList<Message>>) : Comparator<Conversation> {
    override fun compare(lhs: Conversation, rhs: Conversation): Int {
        // Passing rhs before lhs reverses the order; times 5 and 9 put 9 first.
        return compareValuesBy(rhs, lhs, { messages[it.id]?.lastOrNull()?.at ?: 0L })
    }
}
