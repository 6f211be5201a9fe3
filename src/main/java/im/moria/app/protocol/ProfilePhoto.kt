/*
 * Holds a profile photo's MIME type, Base64 data and SHA-256 hex digest.
 */
package im.moria.app.protocol

data class ProfilePhoto(val mime: String, val data: String, val sha256: String)
