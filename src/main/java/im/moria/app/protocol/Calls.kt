/*
 * Validates, summarizes and encodes call signalling messages held as Body values. validateCall
 * collects envelope errors, then per-kind shape errors from CALL_FIELDS, then value errors for
 * each present field, so one pass reports every problem. encodeCall refuses any message with
 * errors. Otherwise it packs the canonical fields with fallback text from callFallback, which uses
 * callDuration.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.JsonPrimitive

val ContentTypeCall = ContentTypeId("moria.im", "call", 1, 0)

val CALL_KINDS = listOf("invite", "answer", "end", "key")
val CALL_MEDIA = listOf("audio", "video")
val CALL_END_REASONS = listOf("ended", "declined", "missed", "busy")
/**
 * 22 base64url chars carry 132 bits, room for a 16-byte id; the anchors make the whole string
 * match.
 */
private val CALL_ID_RE = Regex("^[A-Za-z0-9_-]{22}$")
/**
 * 43 unpadded base64url chars hold 258 bits, which fits exactly 32 bytes with 2 bits spare.
 */
private val CALL_KEY_RE = Regex("^[A-Za-z0-9_-]{43}$")

private const val MAX_KEY_INDEX = 15
private const val MAX_DURATION_SEC = 86_400
const val CALL_RING_MS = 30_000L // how long the callee rings
const val CALL_STALE_MS = 60_000L // older than this and it's history only
private const val MAX_CALLER_NAME = 64
private const val MINUTE_SEC = 60L
private const val HOUR_SEC = 3600L

private val CONTROL_RE = Regex("[\\u0000-\\u001f\\u007f]") // C0 controls incl. newlines, and DEL

/**
 * Any minor version is accepted; only the authority, the type name and major version 1 must match.
 */
fun isCallType(t: ContentTypeId?): Boolean =
    t != null && t.authorityId == "moria.im" && t.typeId == "call" && t.versionMajor == 1

// One call, one transient room, named after the callId.
fun callRoom(callId: String): String = "call-$callId"

// True only for a non-string JSON number whose value lies in range.
private fun isIntIn(b: Body, k: String, range: IntRange): Boolean {
    // The isString check rejects quoted numbers, and toLongOrNull gives null for fractions or
    // values beyond Long. So keyIndex 3 passes, while "3", 3.0 and the out-of-range 16 fail.
    val n = (b.fields[k] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()
    return n != null && n >= range.first && n <= range.last
}

// kind -> (required, optional). Fail closed: a field belonging to another kind is rejected.
private val CALL_FIELDS: Map<String, Pair<List<String>, List<String>>> = mapOf(
    "invite" to (listOf("media", "key") to listOf("callerName", "keyIndex")),
    "answer" to (emptyList<String>() to emptyList()),
    "end" to (listOf("reason") to listOf("durationSec")),
    "key" to (listOf("key") to listOf("keyIndex")),
)
/**
 * Envelope names plus every field any kind uses; shapeErrors uses it to tell a misplaced known
 * field from an unknown one.
 */
private val CALL_KNOWN: Set<String> = setOf("v", "kind", "callId") + CALL_FIELDS.values.flatMap { it.first + it.second }

private fun shapeErrors(b: Body, kind: String, spec: Pair<List<String>, List<String>>): List<String> {
    // A field counts as missing when the map has no entry for it, so an end without reason gives
    // "reason is required for end".
    val errs = spec.first.filter { b.fields[it] == null }.map { "$it is required for $kind" }.toMutableList()
    for (k in b.fields.keys) {
        // unknown fields are ignored; only known fields of another kind are errors
        if (k == "v" || k == "kind" || k == "callId" || !CALL_KNOWN.contains(k)) continue
        // An answer carrying media gives "media is not allowed for answer", while an unknown field
        // foo passes.
        if (k !in spec.first && k !in spec.second) errs += "$k is not allowed for $kind"
    }
    return errs
}

private fun callerNameOk(n: String?): Boolean =
    n != null && n.isNotBlank() && n.length <= MAX_CALLER_NAME && !CONTROL_RE.containsMatchIn(n)

private fun memberErrors(b: Body): List<String> {
    val f = b.fields
    return listOfNotNull(
        if (f["media"] != null && b.str("media") !in CALL_MEDIA) "media must be audio or video" else null,
        if (f["callerName"] != null && !callerNameOk(b.str("callerName"))) "callerName must be 1..64 chars, one line" else null,
        if (f["key"] != null && !(b.str("key")?.let { CALL_KEY_RE.matches(it) } ?: false)) "key must be 43 chars base64url (32 bytes)" else null,
        if (f["keyIndex"] != null && !isIntIn(b, "keyIndex", 0..MAX_KEY_INDEX)) "keyIndex must be an integer 0..15" else null,
        if (f["reason"] != null && b.str("reason") !in CALL_END_REASONS) "reason is unknown" else null,
        if (f["durationSec"] != null && !isIntIn(b, "durationSec", 0..MAX_DURATION_SEC)) "durationSec must be an integer 0..86400" else null,
        if (f["durationSec"] != null && b.str("reason") != "ended") "durationSec goes only with reason ended" else null,
    )
}

// Collects every problem with a call message; empty means valid.
fun validateCall(b: Body): List<String> {
    val errs = mutableListOf<String>()
    if (b.v != 1) errs += "v must be 1"
    val callId = b.str("callId")
    if (callId == null || !CALL_ID_RE.matches(callId)) errs += "callId must be 22 chars base64url"
    // An unknown or absent kind returns the envelope errors plus this one and skips the shape and
    // value checks.
    val spec = b.kind?.let { CALL_FIELDS[it] }
        ?: return errs + "kind is unknown" // stops here: without a kind, no structure is checkable
    return errs + shapeErrors(b, b.kind!!, spec) + memberErrors(b)
}

// Human-readable duration: "42 s", "15 min" or "1 h 5 min"; negative input counts as 0.
fun callDuration(sec: Long): String {
    // Units are floored: 3900 gives "1 h 5 min", 3599 gives "59 min" and -5 gives "0 s".
    val s = maxOf(0L, sec)
    return when {
        s < MINUTE_SEC -> "$s s"
        s < HOUR_SEC -> "${s / MINUTE_SEC} min"
        else -> "${s / HOUR_SEC} h ${s % HOUR_SEC / MINUTE_SEC} min"
    }
}

// The visible summary carried as fallback text.
fun callFallback(b: Body): String? = when (b.kind) {
    "invite" -> {
        // A name that trims to empty falls back to Someone.
        val who = b.str("callerName")?.trim()?.takeIf { it.isNotEmpty() } ?: "Someone"
        "$who is ${if (b.str("media") == "video") "video calling" else "calling"} you"
    }
    "end" -> when (b.str("reason")) {
        "ended" -> b.long("durationSec")?.let { "Call, ${callDuration(it)}" } ?: "Call ended"
        "declined" -> "Call declined"
        else -> "Missed call"
    }
    else -> null // answer/key stay silent
}

// Only an invite or a missed-call end warrants a push.
fun callShouldPush(b: Body): Boolean = b.kind == "invite" || (b.kind == "end" && b.str("reason") == "missed")

fun encodeCall(b: Body): EncodedAgentMessage {
    val errs = validateCall(b)
    // All errors are joined with "; " into one exception, so a message that fails validation is
    // never encoded.
    if (errs.isNotEmpty()) throw InvalidAgentMessage("invalid call message: ${errs.joinToString("; ")}")
    return EncodedAgentMessage(
        ContentTypeCall,
        mapOf("encoding" to "utf-8"),
        callFallback(b),
        canonical(b.fields).encodeToByteArray(),
    )
}
