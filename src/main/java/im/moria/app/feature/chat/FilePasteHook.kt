/*
 * A single global slot; each assignment to handler replaces the previous one.
 */
package im.moria.app.feature.chat

/**
 * Holds the file-paste trigger of the open composer, or null when none is set.
 */
internal object FilePasteHook {
    var handler: (() -> Unit)? = null
}
