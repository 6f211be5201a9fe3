/*
 * Holds a URL with an optional label that defaults to null when omitted.
 */
package im.moria.app.protocol

data class Link(
    val url: String,
    val label: String? = null,
)
