/*
 * Holds a status text plus an optional until value, null unless given.
 */
package im.moria.app.protocol

data class ProfileStatus(
    val text: String,
    val until: Long? = null,
)
