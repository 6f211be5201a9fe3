package im.moria.app.protocol

// One card to sign: its name and the message to be signed.
data class CardToSign(val name: String, val message: String)
