/*
 * Pointer input handler built on detectTapGestures that reports taps through onDismiss.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Dismisses the menu on any tap.
internal class MessageMenuTapDismiss(private val onDismiss: () -> Unit) : PointerInputEventHandler {
  /**
   * detectTapGestures keeps handling gestures until its coroutine is cancelled, so every tap calls
   * onDismiss, not only the first.
   */
  override suspend fun PointerInputScope.invoke() { detectTapGestures(onTap = { onDismiss() }) }
}
