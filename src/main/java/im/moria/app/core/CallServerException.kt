/*
 * An unchecked exception that carries nothing beyond its message text.
 */
package im.moria.app.core

class CallServerException(
    message: String,
) : RuntimeException(message)
