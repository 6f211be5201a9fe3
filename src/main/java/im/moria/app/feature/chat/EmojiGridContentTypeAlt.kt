/*
 * Builds an index-based content type function by applying contentType to items.
 */
package im.moria.app.feature.chat

class EmojiGridContentTypeAlt(private val contentType: (PickerEmoji) -> Any?, private val items: List<PickerEmoji>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
