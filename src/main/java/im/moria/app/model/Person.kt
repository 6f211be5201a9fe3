/*
 * Holds one member's identity, role and flags, with an optional shared profile attached.
 */
package im.moria.app.model

data class Person(
    val id: String,
    val name: String,
    val handle: String,
    val role: Role,
    val isYou: Boolean = false,
    val excludeFromAgents: Boolean = false,
    val left: Boolean = false,
    /** The person's own shared profile, if any. */
    val profile: PersonProfile? = null,
)
