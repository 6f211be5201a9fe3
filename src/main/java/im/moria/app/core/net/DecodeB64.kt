/*
 * Exposes b64OrNull as a function value from String to nullable bytes.
 */
package im.moria.app.core.net

internal val decodeB64: (String) -> ByteArray? = ::b64OrNull
