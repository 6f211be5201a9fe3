package im.moria.app.protocol

/**
 * A peer's profile update.
 */
data class ProfileFields(
    val rev: Long,
    val name: String? = null,
    val about: String? = null,
    val pronouns: String? = null,
    val timeZone: String? = null,
    val links: List<ProfileLink>? = null,
    val status: ProfileStatus? = null,
    val photo: ProfilePhoto? = null,
    /** True when the photo was explicitly removed. */
    val photoRemoved: Boolean = false,
    val `public`: Boolean? = null,
)
