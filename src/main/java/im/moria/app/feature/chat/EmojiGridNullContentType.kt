/*
 * Content type function that returns null for every picker emoji.
 */
package im.moria.app.feature.chat

object EmojiGridNullContentType : (PickerEmoji) -> Nothing? { override fun invoke(item: PickerEmoji): Nothing? = null }
