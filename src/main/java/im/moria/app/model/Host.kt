/*
 * Immutable snapshot of a host: its identity, OS, online flag and provider statuses.
 */
package im.moria.app.model

data class Host(
    val id: String,
    val name: String,
    val os: String,
    val online: Boolean,
    val providers: List<ProviderStatus>,
)
