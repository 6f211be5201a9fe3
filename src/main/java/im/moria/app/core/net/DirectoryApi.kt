/*
 * Builds the newline-joined text signed for a key rotation, lowercasing both keys so their case
 * never changes it, and wraps a sha256 hex helper.
 */
package im.moria.app.core.net

import im.moria.app.core.FileBox

/**
 * HTTP 503 - service unavailable.
 */
private const val HTTP_UNAVAILABLE = 503

/**
 * HTTP 202 - accepted.
 */
private const val HTTP_ACCEPTED = 202

/** HTTP 429 - rate limited. */
private const val HTTP_TOO_MANY = 429

/** The message signed to rotate an account from key [from] to key [to] at time [ts]. */
fun rotationMessage(from: String, to: String, ts: Long): String =
    "moria account rotate v1\n${from.lowercase()}\n${to.lowercase()}\n$ts"

/** sha256 hex of [b], via [FileBox.sha256Hex]. */
internal fun FileBoxHash(b: ByteArray): String = FileBox.sha256Hex(b)
