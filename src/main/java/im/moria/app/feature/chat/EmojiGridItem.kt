/*
 * Draws one emoji grid cell by index at 26 sp. Emojis whose string is in mine are flagged, and
 * tapping sends the emoji to pick.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class EmojiGridItem(private val items: List<PickerEmoji>, private val mine: Set<String>, private val pick: (String) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val e = items[index]
    val isMine = e.emoji in mine
    // Keyed on pick and the emoji, so the cell keeps the same callback object across
    // recompositions until one of them changes.
    val onPick = remember(pick, e) { PickEmojiAction(pick, e) }
    EmojiCell(glyph = e.emoji, isMine = isMine, textSp = 26, onPick = onPick)
  }
}
