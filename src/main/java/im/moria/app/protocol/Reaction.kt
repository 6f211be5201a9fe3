/*
 * Validates, encodes and tallies emoji reactions. parseReaction turns JSON text into a Reaction,
 * and encodeReaction writes JSON that parseReaction accepts back. foldReactions replays
 * ReactionEvents in send order into per-ref emoji counts, where each sender holds one vote per
 * emoji.
 *
 * Pairs an emoji with a ref and an add flag.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

data class Reaction(
    val ref: String,
    val emoji: String,
    val add: Boolean,
)

val ContentTypeReaction: ContentTypeId = ContentTypeId("moria.im", "reaction", 1, 0)

private const val MAX_REF = 256

private const val MAX_EMOJI = 32

private val space = Regex("[\\s\\p{Cc}]")

fun parseReaction(text: String): Reaction? {
    val o = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
    // Returns null on any invalid input, including bad JSON, a non-object, and lengths outside the
    // limits, which are counted in UTF-16 units.
    val v1 = (o?.get("v") as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull == 1 // only the number 1, not "1"
    val ref = str(o, "ref")?.takeIf { 1 <= it.length && it.length <= MAX_REF }
    val emoji = str(o, "emoji")?.takeIf { 1 <= it.length && it.length <= MAX_EMOJI && !space.containsMatchIn(it) }
    val add = when (str(o, "action")) { "add" -> true; "remove" -> false; else -> null }
    if (!v1 || ref == null || emoji == null || add == null) return null
    return Reaction(ref, emoji, add)
}

/**
 * Writes the keys in a fixed alphabetical order, and JsonPrimitive quotes and escapes each string
 * value.
 */
fun encodeReaction(r: Reaction): String =
    "{\"action\":" + JsonPrimitive(if (r.add) "add" else "remove") + ",\"emoji\":" +
        JsonPrimitive(r.emoji) + ",\"ref\":" + JsonPrimitive(r.ref) + ",\"v\":1}"

fun foldReactions(events: List<ReactionEvent>): Map<String, List<ReactionCount>> {
    val state = LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, Int>>>()
    var n = 0
    // Ties on sentAt are broken by id, so the result does not depend on input order.
    for (e in events.sortedWith(compareBy({ it.sentAt }, { it.id }))) {
        val r = e.reaction ?: continue
        val by = state.getOrPut(r.ref) { LinkedHashMap() }.getOrPut(r.emoji) { LinkedHashMap() }
        by.remove(e.sender) // one vote per sender, so a repeated add or remove counts once
        // n records add order. For example, if A adds then removes, B adds (1) and A re-adds (2),
        // the voters are [B, A].
        if (r.add) by[e.sender] = n++
    }
    // Emojis are ordered by their earliest surviving add, and refs with no votes left are dropped.
    return state.mapValues { (_, byEmoji) ->
        byEmoji.filterValues { it.isNotEmpty() }
            .entries.sortedBy { (_, s) -> s.values.min() }
            .map { (emoji, s) -> ReactionCount(emoji, s.keys.toList()) }
    }.filterValues { it.isNotEmpty() }
}

/**
 * Returns null for non-string values, so a number or JSON null never counts as a field.
 */
private fun str(o: JsonObject?, k: String): String? =
    (o?.get(k) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
