/*
 * Grades risk in three levels, each carrying its display label.
 */
package im.moria.app.model

enum class Risk(val label: String) {
    Low("Low risk"),
    Medium("Medium risk"),
    High("High risk"),
}
