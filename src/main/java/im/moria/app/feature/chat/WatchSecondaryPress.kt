/*
 * Loops over pointer events in this scope and sets menu to true on a secondary-button press. It
 * never sets it back, and returns only through cancellation.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/** Opens the menu when a secondary (right) mouse button is pressed. */
suspend fun AwaitPointerEventScope.watchSecondaryPress(menu: MutableState<Boolean>) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            menu.value = true
        }
    }
}
