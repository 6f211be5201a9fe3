package im.moria.app.core

/** What side A sees for the rendezvous confirm. */
data class LinkPreview(
    /** Device name shown to the user. */
    val device: String,
    val sas: List<String>,
)
