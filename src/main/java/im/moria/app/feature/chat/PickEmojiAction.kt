/*
 * Zero-argument callback that hands one picker emoji's string to the pick handler.
 */
package im.moria.app.feature.chat

internal class PickEmojiAction(private val pick: (String) -> Unit, private val item: PickerEmoji) : () -> Unit {
  override fun invoke() = pick(item.emoji)
}
