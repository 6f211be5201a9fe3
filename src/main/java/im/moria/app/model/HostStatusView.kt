/*
 * Immutable host snapshot that nests one HostAgentView per agent in agents.
 */
package im.moria.app.model

data class HostStatusView(
    val version: String,
    val host: String,
    val service: Boolean,
    val startedAt: Long,
    val agents: List<HostAgentView>,
)
