/*
 * Turns callback-based passkey creation and assertion into suspend calls, both sharing the fixed
 * salt and the private call helper, which reads the shared bridge once and maps the callback to
 * Result or Failure; lockKey only hashes PRF hex.
 */
package im.moria.app.core

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Passkeys wrapper. Takes high-level inputs, returns Kotlin-native values,
 * and hides all platform details behind [bridge].
 */
object Passkeys {
    /** Relying Party id. */
    const val RP_ID = "app.example"

    /** base64url, no padding: the fixed PRF salt passed to every ceremony. */
    const val PRF_SALT_B64URL = "wYG6NTsnUpCaQRYXlgW49zLWec8yLGNJpYnIajaL1ZU"

    /** The platform bridge; null when passkeys aren't available. */
    var bridge: PasskeyBridge? = null

    /**
     * The local key that locks the identity sealed under the PRF: the SHA-256
     * of the PRF bytes followed by a fixed label.
     */
    fun lockKey(prfHex: String): String {
        // Each hex pair becomes one byte value and the label's bytes are masked to 0..255, so
        // "0aff" gives 10, 255, then the label; a non-hex pair throws.
        val bytes = prfHex.chunked(2).map { it.toInt(16) } +
            "moria account key".encodeToByteArray().map { it.toInt() and 0xFF }
        return sha256HexOfBytes(bytes)
    }

    /** Creates a passkey and returns its credential id and PRF output. */
    suspend fun create(userIdB64: String, userName: String, displayName: String): Result =
        call { b, cb -> b.create(userIdB64, userName, displayName, PRF_SALT_B64URL, cb) }

    /** Asserts a passkey and returns its credential id and PRF output. */
    suspend fun assertion(allowCredentialId: String? = null): Result =
        call { b, cb -> b.assertion(PRF_SALT_B64URL, allowCredentialId, cb) }

    private suspend fun call(
        op: (PasskeyBridge, (String?, String?, String?) -> Unit) -> Unit,
    ): Result {
        // Read once into a local, so the whole call uses one bridge; with none, it throws before
        // suspending.
        val b = bridge
            ?: throw Failure("Passkeys aren't available on this device.")
        // A callback arriving after cancellation or after an earlier resume finds the continuation
        // inactive and is ignored.
        return suspendCancellableCoroutine { cont ->
            op(b) { id, prf, err ->
                if (!cont.isActive) return@op
                // An error wins even when an id came back; only the exact string "cancelled" sets
                // the cancelled flag.
                if (id == null || err != null) {
                    if (err == "cancelled") {
                        cont.resumeWithException(Failure("Cancelled.", cancelled = true))
                    } else {
                        cont.resumeWithException(Failure(err ?: "The passkey didn't work. Try again.", cancelled = false))
                    }
                    return@op
                }
                // The PRF hex is lowercased and stays null when the platform gave none.
                cont.resume(Result(credentialId = id, prfHex = prf?.lowercase()))
            }
        }
    }

    /**
     * cancelled lets callers tell a dismissal from a real error.
     */
    class Failure(message: String, val cancelled: Boolean = false) : Exception(message)
    class Result(val credentialId: String, val prfHex: String?)
}
