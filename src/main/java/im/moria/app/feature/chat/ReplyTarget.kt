package im.moria.app.feature.chat

/** A message being replied to. */
internal data class ReplyTarget(val id: String, val who: String, val text: String)
