/*
 * Pure helpers for calls: user-facing texts, the video resolution cap for a given headcount, the
 * timer and status line for a CallView, and builders for call ids, keyring seeds and signaling
 * bodies. None of it keeps state. The two generators draw fresh randomness on every call, and
 * callStatusText relies on callClock while the call is connected.
 */
package im.moria.app.core

import im.moria.app.core.net.randomHex
import im.moria.app.model.CallPhase
import im.moria.app.model.CallView
import im.moria.app.protocol.Body
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.io.encoding.Base64

/** What a user is told when at least one person in the call is not encrypted. */
const val NOT_ENCRYPTED = "Someone in this call isn't encrypted. You can't hear them."

/** Told when the peer's audio can't be decrypted. */
const val CANT_DECRYPT = "The other side's audio can't be decrypted. Try calling again."

/** Told when the call server couldn't be reached. */
const val CALL_SERVER_UNREACHABLE = "Couldn't reach the call server. Check your connection and try again."

/** Told when the server explicitly said it doesn't do calls — distinct from merely being unreachable. */
const val CALLS_OFF = "Calls aren't set up on this server"

/** Told when the camera couldn't be sent. */
const val CAMERA_NOT_SENT = "The camera couldn't be sent, so this call is audio only for now."

/** The text shown for a camera failure code. */
fun cameraErrorText(code: String): String =
    when (code) {
        "denied" ->
            "Moria can't use the camera. Allow it in Settings → Moria. Until then, this call is audio only."
        "denied-apps" ->
            "Moria can't use the camera. Allow it in Settings → Apps → Moria → Permissions. Until then, this call is audio only."
        "none" -> "There's no camera on this device, so this call is audio only."
        "busy" ->
            "The camera is busy in another app, or it stopped working, so this call is audio only for now."
        else -> "The camera didn't start, so this call is audio only for now."
    }

/** What a video call may send at, given who's in it: a 1:1 asks for 1080p,
 * up to eight people 720p, more than that 360p. */
const val ONE_TO_ONE_VIDEO_CAP = 1080
const val TOP_VIDEO_CAP = 720
const val LOW_VIDEO_CAP = 360
private const val MAX_PEOPLE_AT_720P = 8
private const val PEOPLE_IN_A_1_TO_1 = 2

/**
 * Example: 1 or 2 people give 1080, 3 through 8 give 720, and 9 or more give 360. Zero or negative
 * counts also take the first branch and give 1080.
 */
fun videoCap(people: Int): Int =
    if (people <= PEOPLE_IN_A_1_TO_1) ONE_TO_ONE_VIDEO_CAP
    else if (people > MAX_PEOPLE_AT_720P) LOW_VIDEO_CAP else TOP_VIDEO_CAP

/** How long the view lingers after the call ends. */
const val ENDED_SHOWN_MS = 2_500L

/** How long to wait for a peer to reappear before leaving the call. */
const val PEER_GONE_MS = 5_000L

/** How far past its ringing budget a caller counts as gone. */
internal const val RING_GRACE_MS = PEER_GONE_MS

/** How much of a caller's name is shown at all. */
internal const val MAX_CALLER_NAME = 64

private const val CALL_ID_BYTES = 16

/** A per-call keyring seed: this many random bytes, base64url'd. */
private const val CALL_KEY_BYTES = 32

/** The m:ss / h:mm:ss a call's timer runs on; negative durations read as 0:00. */
fun callClock(ms: Long): String {
    // Integer division truncates, so 1999 ms reads as 1 s. The coercion turns any negative total
    // into 0:00.
    val s = (ms / MS_PER_SEC).coerceAtLeast(0)
    val h = s / SEC_PER_HOUR
    val m = (s % SEC_PER_HOUR) / SEC_PER_MIN
    val r = s % SEC_PER_MIN
    fun two(n: Long) = n.toString().padStart(2, '0')
    // Example: 3,725,000 ms is 3725 s, so h=1, m=2, r=5 and the text is 1:02:05. With no hours,
    // 65,000 ms gives 1:05, and the minutes are not padded.
    return if (h > 0) "$h:${two(m)}:${two(r)}" else "$m:${two(r)}"
}

/** What the call screen says for the call's phase; the current time is
 * passed in for the timer. */
fun callStatusText(v: CallView, now: Long): String = when (v.phase) {
    // Outgoing is checked before video, so someone placing a video call still sees Calling….
    CallPhase.Ringing -> when {
        v.outgoing -> "Calling…"
        v.video -> "is video calling you"
        else -> "is calling you"
    }
    CallPhase.Connecting -> "Connecting…"
    // With no connectedAt the elapsed time is now minus now, so the timer shows 0:00.
    CallPhase.Connected -> callClock(now - (v.connectedAt ?: now))
    CallPhase.Ended -> v.ended ?: "Call ended"
}
private const val MS_PER_SEC = 1000L
private const val SEC_PER_MIN = 60L
private const val SEC_PER_HOUR = 3600L

/**
 * Uses the URL-safe alphabet with padding dropped, so 16 bytes encode to 22 characters and 32
 * bytes to 43, with no '=', '+' or '/'.
 */
private val b64url = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

/** A fresh call id: 16 random bytes, base64url without padding. */
fun newCallId(): String = b64url.encode(hexToBytes(randomHex(CALL_ID_BYTES)))

/** A fresh seed for the call's shared keyring: 32 random bytes, base64url without padding. */
fun newCallKey(): String = b64url.encode(hexToBytes(randomHex(CALL_KEY_BYTES)))

/**
 * A signaling body: version, kind and call id, plus the given members.
 * Null members are skipped; only strings and numbers are supported.
 */
fun callBody(
    kind: String,
    callId: String,
    vararg members: Pair<String, Any?>,
): Body {
    val m = mutableMapOf<String, JsonElement>()
    // The three fixed keys are written first, so a member with the same key overwrites them.
    m["v"] = JsonPrimitive(1)
    m["kind"] = JsonPrimitive(kind)
    m["callId"] = JsonPrimitive(callId)
    for ((k, v) in members) {
        // Any other value type, such as a Boolean, throws IllegalStateException naming the key.
        when (v) {
            // A null member leaves no key at all, instead of a JSON null.
            null -> Unit
            is String -> m[k] = JsonPrimitive(v)
            is Number -> m[k] = JsonPrimitive(v)
            else -> error("unsupported member $k")
        }
    }
    return Body(JsonObject(m))
}
