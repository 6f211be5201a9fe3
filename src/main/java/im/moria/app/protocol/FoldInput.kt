package im.moria.app.protocol

/** One message as the fold sees it. */
data class FoldInput(
    val id: String,
    val sender: String,
    val sentAt: Long,
    val body: Body,
)
