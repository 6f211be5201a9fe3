/*
 * Wraps a span function over picker emojis so a lazy grid can call it with an item index instead.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class EmojiGridSpanAlt(private val span: LazyGridItemSpanScope.(PickerEmoji) -> GridItemSpan, private val items: List<PickerEmoji>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The lambda runs with the grid's span scope as receiver, so it keeps access to line-span
   * values.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(items[index])
}
