/*
 * Turns a JSON presence payload into a Presence, rejecting the message on a bad v, state or ttlMs
 * but dropping or clamping the optional fields.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** Presence of a peer. */
data class Presence(
    val state: String,
    val ttlMs: Int,
    val stage: String? = null,
    val startedAt: Long? = null,
    val queued: Int = 0,
)

/** Ephemeral typing/idle presence. */
val ContentTypePresence = ContentTypeId("moria.im", "presence", 1, 0)

/**
 * Used as ttlMs when the field is absent, and as its upper bound.
 */
const val PRESENCE_TTL_MS = 30_000

/** Strict parse: v must be 1, ttlMs in [1..30000] when present; unknown stage/out-of-range queued degrade. */
fun parsePresence(text: String): Presence? {
    // Malformed JSON or a non-object top level yields null.
    val o = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
    if ((o["v"] as? JsonPrimitive)?.intOrNull != 1) return null      // absent or non-1 -> ignore
    val state = (o["state"] as? JsonPrimitive)?.contentOrNull?.takeIf { it == "typing" || it == "idle" } ?: return null
    // A present ttlMs that is quoted, fractional or outside 1..30000 rejects the whole message, so
    // 45000 returns null rather than being clamped.
    val ttl = if ("ttlMs" in o) (o["ttlMs"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
        ?.takeIf { it in 1..PRESENCE_TTL_MS } ?: return null else PRESENCE_TTL_MS
    // An idle message carrying stage "working" keeps state idle with a null stage.
    val stage = (o["stage"] as? JsonPrimitive)?.contentOrNull
        ?.takeIf { state == "typing" && (it == "received" || it == "working") }   // unknown -> omit, state kept
    val startedAt = (o["startedAt"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull?.takeIf { it > 0 }
    // Quoted or non-integer counts become 0, and 150 is clamped to 99.
    val queued = (o["queued"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull?.coerceIn(0, 99) ?: 0
    return Presence(state, ttl, stage, startedAt, queued)
}
