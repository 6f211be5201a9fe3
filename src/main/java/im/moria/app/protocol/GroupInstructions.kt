package im.moria.app.protocol

/**
 * The decoded group-instructions body: a JSON object carried in the body
 * `text`, one whole-state snapshot per version.
 *
 * Wire form (`encodeGroupInstructions`): `{"v":1,"version":N,"text":"…",
 * "agents":{"<requester-inbox-hex>":{"name","text"}},"editor":"<inbox-hex>",
 * "at":<unix-ms>,"reshare":true?}`.
 *
 *  - [version] 1..2^31-1.
 *  - [text] may be blank; at most [MAX_INSTRUCTIONS_CHARS] characters.
 *  - [agents]: per-requester sections. Keys are 64-lower-hex inbox ids; each
 *    section a non-blank name ≤ [MAX_SECTION_NAME_CHARS] plus a non-blank
 *    text ≤ [MAX_INSTRUCTIONS_CHARS]. At most [MAX_INSTRUCTION_SECTIONS] entries.
 *  - [editor]: 64 lower-hex inbox id.
 *  - [at]: non-negative timestamp.
 *  - [reshare]: encoded only when true; [instructionsFallback] is null for
 *    such copies.
 *
 * Strict parse: integer fields must be unquoted JSON numbers (a quoted number
 * is rejected); the shared text plus every agent section's text together may
 * not exceed [MAX_INSTRUCTIONS_CHARS]; unknown top-level fields are ignored.
 * Any violation → null.
 */
data class GroupInstructions(
    val version: Int,
    val text: String,
    val agents: Map<String, InstructionSection> = emptyMap(),
    val editor: String,
    val at: Long,
    val reshare: Boolean = false,
) {
    /** True when there is neither shared text nor any agent section. */
    val cleared: Boolean get() = text.isBlank() && agents.isEmpty()
}
