/*
 * Holds a stored passkey's credential id, label and creation time.
 */
package im.moria.app.core

data class PasskeyInfo(val credentialId: String, val label: String, val createdAt: Long)
