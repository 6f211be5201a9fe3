/*
 * Pairs the group's agents, keyed by string, with its policy.
 */
package im.moria.app.protocol

data class GroupInfo(
    val agents: Map<String, AgentEntry>,
    val policy: GroupPolicy,
)
