package im.moria.app.model

/**
 * A person's own shared profile. Every field is optional; [public] defaults to true.
 */
data class PersonProfile(
    val about: String? = null,
    val pronouns: String? = null,
    val timeZone: String? = null,
    val links: List<Pair<String, String>> = emptyList(),
    val status: String? = null,
    val statusUntil: Long? = null,
    val photo: String? = null,
    val `public`: Boolean = true,
)
