package im.moria.app.protocol

// updated: profile ids whose cards were updated. refused: profileId to reason.
data class CardsSigned(val updated: List<String>, val refused: Map<String, String>)
