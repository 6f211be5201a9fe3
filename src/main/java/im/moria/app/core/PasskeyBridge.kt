/*
 * Platform hook for passkey ceremonies; Passkeys wraps each callback in a coroutine and maps its
 * three nullable values to a result or failure.
 */
package im.moria.app.core

/**
 * The platform side of passkey creation and assertion.
 *
 * Each call reports back through `done` with a credential id, the PRF output
 * and an error, any of which may be null.
 */
interface PasskeyBridge {
    fun create(userIdB64: String, userName: String, displayName: String, saltB64: String, done: (String?, String?, String?) -> Unit)
    fun assertion(saltB64: String, allowCredentialId: String?, done: (String?, String?, String?) -> Unit)
}
