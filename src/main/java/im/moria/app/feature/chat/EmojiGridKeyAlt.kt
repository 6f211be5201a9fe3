/*
 * Builds an index-based key function by applying key to the item at that index.
 */
package im.moria.app.feature.chat

class EmojiGridKeyAlt(private val key: (PickerEmoji) -> String, private val items: List<PickerEmoji>) : (Int) -> String {
  override fun invoke(index: Int): String = key(items[index])
}
