/*
 * Pairs an emoji with a ref and an add flag.
 */
package im.moria.app.protocol

data class Reaction(
    val ref: String,
    val emoji: String,
    val add: Boolean,
)
