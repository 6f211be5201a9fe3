/*
 * Holds one selectable answer, keyed by id and optionally flagged recommended.
 */
package im.moria.app.model

data class QuickAnswer(val id: String, val label: String, val recommended: Boolean = false)
