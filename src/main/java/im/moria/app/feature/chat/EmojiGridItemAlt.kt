/*
 * Draws a 26 sp emoji grid cell for an index, marking emojis found in mine and sending taps to
 * pick through a remembered callback.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class EmojiGridItemAlt(private val items: List<PickerEmoji>, private val mine: Set<String>, private val pick: (String) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val e = items[index]
    val isMine = e.emoji in mine
    // Remembered per pick and emoji, so recomposition reuses the callback object instead of
    // allocating a new one.
    val onPick = remember(pick, e) { EmojiPickCallback8(pick, e) }
    EmojiCell(glyph = e.emoji, isMine = isMine, textSp = 26, onPick = onPick)
  }
}
