package im.moria.app.core.net

/** A failure of the Moria core transport. */
class TransportException(message: String) : RuntimeException(message)
