/*
 * Maps key events to composer actions and returns true when one is taken, so the event is
 * consumed. All other keys return false.
 */
package im.moria.app.feature.chat

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import im.moria.app.FileClipboard
import im.moria.app.sendsOnEnter

/**
 * The message box's key handler: Enter without Shift sends where the platform sends on
 * Enter; the paste shortcut pastes a file when the clipboard holds one.
 */
class ComposerKeyHandler(
    private val send: () -> Unit,
    private val clipboardFiles: FileClipboard,
    private val pasteFile: () -> Unit,
) : (KeyEvent) -> Boolean {

    /**
     * Only the KeyDown of Enter sends, so releasing Enter doesn't send again. Shift+Enter falls
     * through to false.
     */
    override fun invoke(event: KeyEvent): Boolean = when {
        sendsOnEnter &&
            event.key == Key.Enter &&
            event.type == KeyEventType.KeyDown &&
            !event.isShiftPressed -> {
            send()
            true
        }
        // A paste shortcut with no file on the clipboard returns false and is left unhandled here.
        event.isPasteShortcut() && clipboardFiles.hasFile() -> {
            pasteFile()
            true
        }
        else -> false
    }
}
