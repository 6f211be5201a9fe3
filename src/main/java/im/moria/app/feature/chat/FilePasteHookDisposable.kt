/*
 * Undoes a paste hook registration when the composer's effect ends. It compares by identity, so a
 * newer handler isn't removed.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.DisposableEffectResult

/** Unhooks the file paste handler when the composer leaves the screen, if it is still ours. */
class FilePasteHookDisposable(private val pasteFile: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        if (FilePasteHook.handler === pasteFile) {
            FilePasteHook.handler = null
        }
    }
}
