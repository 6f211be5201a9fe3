package im.moria.app.protocol

// Group-level policy settings.
data class GroupPolicy(
    val agentsMayAddressAgents: Boolean = false,
    val maxHops: Int = 3,
    val localOnlyAgents: Boolean = false,
    val whoMayAddAgents: String = "owner",
    val commandsFrom: String = "owner",
    val paused: Boolean = false,
    val introduceToNewPeople: Boolean = true,
)
