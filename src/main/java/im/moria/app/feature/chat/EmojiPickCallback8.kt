/*
 * Zero-argument callback that passes the stored emoji's string to the given pick handler.
 */
package im.moria.app.feature.chat

internal class EmojiPickCallback8(private val pick: (String) -> Unit, private val item: PickerEmoji) : () -> Unit {
  override fun invoke() = pick(item.emoji)
}
