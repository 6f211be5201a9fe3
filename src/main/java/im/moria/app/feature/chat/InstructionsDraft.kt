/*
 * Holds an in-progress edit of group instructions, measures it against the cap, detects changes
 * from the committed view, and yields the sections to send. A draft starts from of(), is compared
 * through changedFrom and is finalised by sectionsToSave; both of those go through kept(), so
 * blank or whitespace-only sections never count.
 */
package im.moria.app.feature.chat

import im.moria.app.model.GroupInstructionsView
import im.moria.app.protocol.InstructionSection
import im.moria.app.protocol.MAX_INSTRUCTIONS_CHARS

/**
 * The editable group instructions: one free-form `text` plus a map of
 * `sections`. Blank sections are dropped at save. The combined trimmed length
 * is capped at 2000 characters.
 */
data class InstructionsDraft(
    val text: String = "",
    val sections: Map<String, String> = emptyMap(),
) {
    /**
     * Counts trimmed characters only: text "  hi " plus sections "abc" and " " gives 2 + 3 + 0 =
     * 5.
     */
    val length: Int get() = text.trim().length + sections.values.sumOf { it.trim().length }
    /**
     * Exactly 2000 is allowed; 2001 is over.
     */
    val overCap: Boolean get() = length > MAX_INSTRUCTIONS_CHARS
    /**
     * Also true when sections is empty, because all() over no values is true.
     */
    val empty: Boolean get() = text.isBlank() && sections.values.all { it.isBlank() }

    /** Compares the trimmed text, and the non-blank trimmed sections as maps —
     *  blank sections are dropped on both sides. */
    fun changedFrom(current: GroupInstructionsView?): Boolean =
        text.trim() != (current?.text ?: "").trim() ||
            kept() != (current?.sections ?: emptyMap())
                .mapValues { it.value.text.trim() }
                .filterValues { it.isNotBlank() }

    /** The sections that have content, trimmed, each named for its key. */
    fun sectionsToSave(nameOf: (String) -> String): Map<String, InstructionSection> =
        kept().mapValues { InstructionSection(nameOf(it.key), it.value) }

    private fun kept() =
        sections
            .mapValues { it.value.trim() }
            .filterValues { it.isNotBlank() }

    companion object {
        /** Starts from the committed instructions as they are. */
        fun of(v: GroupInstructionsView?) =
            InstructionsDraft(
                text = v?.text ?: "",
                sections = v?.sections.orEmpty().mapValues { it.value.text },
            )
    }
}
