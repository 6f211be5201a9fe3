/*
 * Holds a project's identifier, display name and emoji as immutable values.
 */
package im.moria.app.model

data class Project(
    val id: String,
    val name: String,
    val emoji: String,
)
