/*
 * Turns a per-emoji content type function into an index-based one over items.
 */
package im.moria.app.feature.chat

class EmojiGridContentType(private val contentType: (PickerEmoji) -> Any?, private val items: List<PickerEmoji>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
