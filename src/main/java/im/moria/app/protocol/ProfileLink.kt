/*
 * Holds one profile link: a URL and an optional display label.
 */
package im.moria.app.protocol

data class ProfileLink(val url: String, val label: String? = null)
