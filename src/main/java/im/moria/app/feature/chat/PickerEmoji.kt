package im.moria.app.feature.chat

/** One row of the emoji picker — the face and the space-separated words that name it. */
data class PickerEmoji(val emoji: String, val words: String)
