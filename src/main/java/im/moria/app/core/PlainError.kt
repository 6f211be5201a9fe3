/*
 * Turns an error or raw message into text safe to show a person. Blank input gives the generic
 * sentence, and network-like text gives the connection sentence. Anything else is shown as written
 * unless it matches the transport pattern or runs past the length limit.
 */
package im.moria.app.core

// Turn a thrown error into one sentence a person can act on.
// Transport/crypto internals never reach the UI.

private val TRANSPORT = Regex(
    "xmtp|libxmtp|grpc|wasm|inbox[ _-]?id|installation|identity update|mls|openmls|sqlcipher|uniffi|napi|" +
        "0x[0-9a-f]{40}|[0-9a-f]{64}",
    RegexOption.IGNORE_CASE
)

private val NETWORK = Regex(
    "failed to fetch|networkerror|network error|load failed|timed? ?out|econn|enotfound|503|502|504|" +
        "unavailable|disconnected",
    RegexOption.IGNORE_CASE
)

const val NETWORK_TEXT = "Can't reach Moria right now. Check your connection and try again."
const val GENERIC_TEXT = "Something went wrong. Try again."

private const val MAX_SENTENCE = 200

fun plainError(e: Throwable?): String = plainError(e?.message)

fun plainError(message: String?): String {
    val msg = (message ?: "").trim()
    if (msg.isEmpty()) return GENERIC_TEXT
    // Checked before the transport pattern, so a message like "grpc unavailable" reads as a
    // network problem.
    if (NETWORK.containsMatchIn(msg)) return NETWORK_TEXT
    if (TRANSPORT.containsMatchIn(msg) || msg.length > MAX_SENTENCE) return GENERIC_TEXT
    return msg
}
