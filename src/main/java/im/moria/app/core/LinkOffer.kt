package im.moria.app.core

/** Side B's advertised offer: its rendezvous mailbox, read capability, and the QR/link. */
data class LinkOffer(
    /** Rendezvous mailbox id. */
    val id: String,
    /** Confirmation secret. */
    val secret: String,
    /** The capability used to read. */
    val readToken: String,
    /** The link. */
    val url: String,
    /** The SAS words. */
    val sas: List<String>,
    val expiresAt: Long,
)
