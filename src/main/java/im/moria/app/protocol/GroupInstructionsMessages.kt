/*
 * Turns a group-instructions body into a GroupInstructions object and back, then picks which
 * admin-sent instructions messages count. parseGroupInstructions checks each field in turn, and
 * parseSections and parseSection check the per-agent map; any failed check returns null for the
 * whole body. encodeGroupInstructions writes only the forms the parser accepts, so an in-range
 * object round-trips. instructionsHistory keeps one event per version, and currentInstructions and
 * instructionsFor build on it and on decoded bodies.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

val ContentTypeGroupInstructions = ContentTypeId("messenger.example", "group-instructions", 1, 0)

/** Cap on the shared text, each section's text, and their combined length. */
const val MAX_INSTRUCTIONS_CHARS = 2000

/**
 * Enforced only by parseSections, which rejects an agents object with more keys than this; the
 * encoder writes any count.
 */
const val MAX_INSTRUCTION_SECTIONS = 32

/** A section name (e.g. the requester's display name) is capped tight. */
const val MAX_SECTION_NAME_CHARS = 32

/** Highest accepted version: 2^31-1, so it always fits an Int. */
private const val MAX_VERSION = Int.MAX_VALUE.toLong()

/** Total instruction content across the shared text and every agent's section. */
fun instructionsLength(text: String, agents: Map<String, InstructionSection>): Int =
    text.length + agents.values.sumOf { it.text.length }

/**
 * Only lowercase hex matches, so an id in uppercase hex fails both the editor check and the
 * section-key check.
 */
private val INBOX = Regex("^[0-9a-f]{64}$")

// Field extractors accept ONLY the unquoted JSON forms the encoder writes
// (NOT quoted numeric strings): a JSON number for integers, a string for the
// id/text fields.
private fun JsonObject.str(k: String): String? =
    (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/**
 * A quoted number gives null, and so do true, false and a fraction such as 1.5, because longOrNull
 * finds no whole number.
 */
private fun JsonObject.whole(k: String): Long? =
    (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

/** Parse the instructions body JSON. Any structural violation → null. */
fun parseGroupInstructions(text: String): GroupInstructions? {
    // Malformed JSON throws inside runCatching and becomes null, as does valid JSON that is not an
    // object.
    val o = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null

    // A missing or quoted "v" also gives null here, since whole() returns null for both.
    if (o.whole("v") != 1L) return null
    // This range makes the later toInt() lossless: 0 and 2147483648 both become null and reject
    // the body.
    val version = o.whole("version")?.takeIf { it in 1..MAX_VERSION }
    val sharedText = o.str("text")?.takeIf { it.length <= MAX_INSTRUCTIONS_CHARS }
    val agents = parseSections(o["agents"])
    val editor = o.str("editor")?.takeIf { it.matches(INBOX) }
    val at = o.whole("at")?.takeIf { it >= 0L }
    // Only the literal JSON true is accepted: false, "true" or 1 reject the whole body, while an
    // absent key means false.
    val reshare = when (val e = o["reshare"]) {
        null -> false
        JsonPrimitive(true) -> true
        else -> return null // present but not the exact boolean `true`
    }
    if (sharedText == null || agents == null || editor == null || at == null ||
        version == null
    ) {
        return null
    }
    // Each part can pass its own cap and still fail here: shared text of 1500 plus one section of
    // 600 gives 2100, so the result is null.
    if (instructionsLength(sharedText, agents) > MAX_INSTRUCTIONS_CHARS) return null
    return GroupInstructions(version.toInt(), sharedText, agents, editor, at, reshare)
}

/** null = malformed (whole-body fail-closed); empty map = no agents given. */
private fun parseSections(el: JsonElement?): Map<String, InstructionSection>? {
    // An ABSENT key is a valid "no agent sections" state, but an EXPLICIT
    // non-object (`"agents": []` or `"agents": "..."`) is a malformed body and
    // must fail closed — not decode as an empty section set.
    val a = when (el) {
        // A missing key becomes an empty object, so out.size equals a.size at 0 and the result is
        // an empty map rather than null.
        null -> JsonObject(emptyMap())
        is JsonObject -> el.takeIf { it.size <= MAX_INSTRUCTION_SECTIONS }
        else -> null
    }
    val out = LinkedHashMap<String, InstructionSection>()
    // When a is null nothing is parsed, and the final check returns null.
    a?.forEach { (id, s) ->
        parseSection(id, s)?.let { out[id] = it }
    }
    // A single invalid section, or a foreign shape, rejects the whole body.
    return if (a != null && out.size == a.size) out else null
}

private fun parseSection(id: String, s: JsonElement): InstructionSection? {
    // The key is checked here, so a bad inbox id fails its section and, through the size check,
    // the whole body.
    val so = (s as? JsonObject)?.takeIf { id.matches(INBOX) } ?: return null
    val name = so.str("name")?.takeIf { it.isNotBlank() && it.length <= MAX_SECTION_NAME_CHARS } ?: return null
    val t = so.str("text")?.takeIf { it.isNotBlank() && it.length <= MAX_INSTRUCTIONS_CHARS } ?: return null
    return InstructionSection(name, t)
}

/** Encode the instructions body JSON. Integers are UNQUOTED JSON numbers (so the strict decoder
 *  accepts them). */
fun encodeGroupInstructions(g: GroupInstructions): String = canonical(
    buildJsonObject {
        put("v", 1)
        put("version", g.version)
        put("text", g.text)
        // An empty map writes no key at all, which the parser reads back as an empty map.
        if (g.agents.isNotEmpty()) {
            put("agents", buildJsonObject {
                g.agents.forEach { (id, s) ->
                    put(id, buildJsonObject {
                        put("name", s.name)
                        put("text", s.text)
                    })
                }
            })
        }
        put("editor", g.editor)
        put("at", g.at)
        // `reshare` is OMITTED when false.
        if (g.reshare) put("reshare", true)
    },
)

/** Fallback text for clients without this type: never surfaces the
 *  instruction text. Null for reshares. */
fun instructionsFallback(g: GroupInstructions, editorName: String): String? {
    if (g.reshare) return null
    // A blank editorName gives text such as "Someone cleared the group instructions (v4)".
    val who = editorName.ifBlank { "Someone" }
    return "$who ${if (g.cleared) "cleared" else "updated"} the group instructions (v${g.version})"
}

/**
 * Instructions messages by version, newest version first. Messages from
 * non-admins are ignored outright. Per version the first message by
 * `(sentAt, id)` wins.
 */
fun instructionsHistory(
    events: List<InstructionsEvent>,
    isAdmin: (senderInboxId: String) -> Boolean,
): List<InstructionsEvent> {
    val byVersion = LinkedHashMap<Int, InstructionsEvent>()
    // Sorting first means the earliest message by sentAt, with ties broken by id, reaches each
    // version first and is kept.
    events
        .sortedWith(compareBy({ it.sentAt }, { it.id }))
        .filter { isAdmin(it.sender) }
        .forEach { e ->
            val body = e.body ?: return@forEach
            if (!byVersion.containsKey(body.version)) byVersion[body.version] = e
        }
    return byVersion.values.sortedByDescending { it.body!!.version }
}

/** The admin instructions message carrying the highest version, or null
 *  when there is none. A cleared version is still returned. */
fun currentInstructions(
    events: List<InstructionsEvent>,
    isAdmin: (senderInboxId: String) -> Boolean,
): InstructionsEvent? = instructionsHistory(events, isAdmin).firstOrNull()

/**
 * Compose one agent's instruction payload from a decoded body: the shared
 * text plus this requester's section, if any.
 * Null when the shared text is blank and there is no matching section.
 */
fun instructionsFor(g: GroupInstructions, agentInboxId: String): AgentInstructions? {
    val section = g.agents[agentInboxId]?.text
    // A matching section alone is enough: blank shared text plus a section still yields
    // AgentInstructions, with the blank text passed through.
    if (g.text.isBlank() && section == null) return null
    return AgentInstructions(g.version, g.text, section)
}
