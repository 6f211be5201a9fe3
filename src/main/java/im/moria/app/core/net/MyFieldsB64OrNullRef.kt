/*
 * Exposes b64OrNull as a function value from String to nullable bytes.
 */
package im.moria.app.core.net

internal val myFieldsB64OrNull: (String) -> ByteArray? = ::b64OrNull
