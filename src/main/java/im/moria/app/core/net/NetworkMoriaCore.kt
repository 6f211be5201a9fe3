/*
 * Holds shared constants: timing limits, user-facing error texts, byte sizes, the task states
 * counted as unfinished and the stored keys tied to a wallet rotation, plus a Base64 decoder that
 * returns null instead of throwing.
 */
package im.moria.app.core.net

import im.moria.app.model.TaskState
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

private const val PUBLISH_TIMEOUT_MS = 20_000L
private const val POLL_MS = 5_000L
private const val NOT_CONNECTED = "Not connected yet. Check your connection and try again."
private const val CHECK_FAILED = "Couldn't check your account"

private const val KEY_BYTES = 32
private const val FOLDER_BYTES = 4

/**
 * Nanoseconds per millisecond, for converting nanosecond timestamps to milliseconds.
 */
private const val NS_PER_MS = 1_000_000L
/**
 * Ten minutes in milliseconds: 10 × 60 × 1,000 = 600,000.
 */
private const val STUCK_MS = 10 * 60 * 1_000L
private const val HEAL_MAX = 5_000
internal val STILL_OPEN = setOf(TaskState.Open, TaskState.InProgress, TaskState.AwaitingApproval)

private const val WINDOW = 200

/** Stored keys that belong to a wallet rotation. */
internal val ROTATION_KEYS = listOf("dbdir", "wallet.next", "dbkey.next", "dbdir.next", "rotation.dir", "rotation.cards")

/** The bytes of [s] decoded as Base64, or null if [s] isn't valid Base64. */
@OptIn(ExperimentalEncodingApi::class)
internal fun b64OrNull(s: String): ByteArray? =
    try { Base64.decode(s) } catch (_: Throwable) { null }
