/*
 * The outcome of making a new recovery key: the new words to show, and what the directory moved
 * over to the new key.
 */
package im.moria.app.core

/** A new recovery key: its 24 [words], the [handles] moved to it and the passkeys it dropped. */
class RotationResult(
    val words: List<String>,
    val handles: Int = 0,
    val passkeysRemoved: Int = 0,
)

/** Thrown when a new recovery key can't be made; the message is the sentence to show. */
class RotationFailed(message: String) : Exception(message)
