package im.moria.app.feature.chat

// Default contentType for the grid items: no content type for any item.
object EmojiGridNullKey : (PickerEmoji) -> Nothing? { override fun invoke(item: PickerEmoji): Nothing? = null }
