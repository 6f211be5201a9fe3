/*
 * Turns a per-emoji span function into an index-based one for a lazy grid, looking each index up
 * in items.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class EmojiGridSpan(private val span: LazyGridItemSpanScope.(PickerEmoji) -> GridItemSpan, private val items: List<PickerEmoji>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The span scope is passed through, so the wrapped function can still read values such as
   * maxLineSpan.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(items[index])
}
