package im.moria.app.model

import im.moria.app.protocol.InstructionSection

/**
 * The group's current standing instructions.
 *
 * [text] is the plain-text rendition; [sections] are the optional structured sections;
 * [editorId]/[at] say who posted and when.
 */
data class GroupInstructionsView(
    val version: Int,
    val text: String,
    val sections: Map<String, InstructionSection> = emptyMap(),
    val editorId: String,
    val at: Long,
    /** The id of the latest instructions message, if known. */
    val messageId: String? = null,
) {
    /** A clear: the text is blank and there are no sections. */
    val cleared: Boolean get() = text.isBlank() && sections.isEmpty()
}
