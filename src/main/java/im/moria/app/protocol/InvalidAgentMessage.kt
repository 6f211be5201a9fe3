/*
 * An IllegalArgumentException subtype carrying only a message, so handlers of
 * IllegalArgumentException also catch it.
 */
package im.moria.app.protocol

class InvalidAgentMessage(message: String) : IllegalArgumentException(message)
