/*
 * Defines four roles, each with a short label and a one-sentence summary of what it may do;
 * ordinal follows declaration order.
 */
package im.moria.app.model

enum class Role(val label: String, val summary: String) {
    Owner("Owner", "Full control. Always present in groups with their agents."),
    Admin("Admin", "Manages people, agents and permissions."),
    Member("Member", "Chats, creates tasks, asks agents they're allowed to."),
    Observer("Observer", "Reads and reacts."),
}
