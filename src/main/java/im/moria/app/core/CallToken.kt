/*
 * Pairs a room URL with its token, the two values CallMedia.join takes first.
 */
package im.moria.app.core

class CallToken(
    val url: String,
    val token: String,
)
