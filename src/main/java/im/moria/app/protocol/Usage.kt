package im.moria.app.protocol

/** Token accounting: input and output token counts. */
data class Usage(
  val input: Int,
  val output: Int,
)
