/*
 * A fixed set of list filters, each carrying its user-facing label text.
 */
package im.moria.app.feature.chat

/** Filters for the conversation list, each with its display label. */
enum class Filter(val label: String) {
    All("All"),
    Unread("Unread"),
    Direct("Direct"),
    Groups("Groups"),
    Agents("With agents"),
}
