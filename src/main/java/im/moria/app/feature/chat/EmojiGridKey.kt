/*
 * Turns a per-emoji key function into an index-based one by looking up items.
 */
package im.moria.app.feature.chat

class EmojiGridKey(private val key: (PickerEmoji) -> String, private val items: List<PickerEmoji>) : (Int) -> String {
  override fun invoke(index: Int): String = key(items[index])
}
