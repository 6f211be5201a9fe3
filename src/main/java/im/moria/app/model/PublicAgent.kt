/*
 * Describes an agent by handle, inbox, bio and DM permission, with skills defaulting to empty.
 */
package im.moria.app.model

data class PublicAgent(
    val handle: String,
    val inboxId: String,
    val bio: String,
    val dmAllowed: Boolean,
    val skills: List<String> = emptyList(),
)
