/*
 * Holds either the inbox IDs and agents to remove, or a refusal reason.
 */
package im.moria.app.protocol

sealed interface RemovalPlan {
    data class Remove(val inboxIds: List<String>, val agents: List<String>) : RemovalPlan

    data class Refused(val reason: String) : RemovalPlan
}
