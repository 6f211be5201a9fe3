/*
 * Pairs a section name with its text as an immutable value.
 */
package im.moria.app.protocol

data class InstructionSection(val name: String, val text: String)
