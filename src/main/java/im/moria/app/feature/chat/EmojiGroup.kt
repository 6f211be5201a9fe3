package im.moria.app.feature.chat

/**
 * A titled group of emoji cells.
 */
data class EmojiGroup(val name: String, val emoji: List<PickerEmoji>)
