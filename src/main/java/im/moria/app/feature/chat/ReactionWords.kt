/*
 * Turns a message's reaction counts into a spoken label and the set of faces the signed-in
 * principal sent. It also filters the emoji picker against a typed query.
 */
package im.moria.app.feature.chat

import im.moria.app.protocol.ReactionCount
import java.util.Locale

/** Reaction counts as one sentence, e.g. "Reactions: 43 ❤️, 1 👍". */
fun reactionsLabel(reactions: List<ReactionCount>): String =
    "Reactions: " + reactions.joinToString(", ") { "${it.senders.size} ${it.emoji}" }

/** The emoji of the reactions in this list that [me] sent. No signed-in principal
 *  means an empty set. */
fun List<ReactionCount>.sentBy(me: String?): Set<String> = when (me) {
    null -> emptySet()
    else -> filter { me in it.senders }.map { it.emoji }.toSet()
}

/** Most reaction faces shown inline. */
const val MAX_FACES = 3

/**
 * The emoji picker's search.
 *
 * A blank query keeps the whole picker. Otherwise the query splits on whitespace into
 * words, and an emoji is kept when:
 *  - the whole query is the emoji itself, OR
 *  - EVERY query word starts one of the space-separated [PickerEmoji.words].
 *
 * The result keeps the picker's own order. The query is lower-cased with `ROOT` so
 * the fold doesn't depend on the locale.
 */
fun searchEmoji(query: String): List<PickerEmoji> {
    // Flattening the groups in order is what keeps results in the picker's own order. The list is
    // rebuilt on every call.
    val all = EMOJI_GROUPS.flatMap(EmojiGroup::emoji)
    val q = query.trim().lowercase(Locale.ROOT)
    if (q.isEmpty()) return all
    // The query was trimmed first, so the split yields no empty leading word. Runs of spaces
    // collapse, so "red   hea" gives ["red", "hea"].
    val words = q.split(Regex("\\s+"))
    // An emoji whose words are "red heart" matches "hea" and "red hea", because each query word
    // starts one of its words. It does not match "art", since only word starts count.
    return all.filter { e ->
        e.emoji == q || words.all { w -> e.words.split(' ').any { it.startsWith(w) } }
    }
}
