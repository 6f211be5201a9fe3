package im.moria.app.model

/**
 * The user's own shared profile. Everything here is optional except the [name].
 */
data class MyProfile(
    val name: String,
    val about: String = "",
    val pronouns: String = "",
    val timeZone: String = "",
    val links: List<Pair<String, String>> = emptyList(),
    val status: String = "",
    val statusUntil: Long? = null,
    val photo: String? = null,
    val `public`: Boolean = true,
)
