/*
 * Records who sent group instructions and when; the body may be null.
 */
package im.moria.app.protocol

data class InstructionsEvent(
    val id: String,
    val sender: String,
    val sentAt: Long,
    val body: GroupInstructions?,
)
