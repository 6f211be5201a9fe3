/*
 * Three flags are required; introduceToNewPeople defaults to true when omitted.
 */
package im.moria.app.model

data class ChatPolicy(
    val agentsMayAddressAgents: Boolean,
    val localOnlyAgents: Boolean,
    val paused: Boolean,
    val introduceToNewPeople: Boolean = true,
)
