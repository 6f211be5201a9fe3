/*
 * Defines a closed set of six deletion steps, so exhaustive `when` matches must handle every
 * variant.
 */
package im.moria.app.protocol

sealed class DeleteStep {
    data class Remove(val inboxIds: List<String>) : DeleteStep()
    data class Unregister(val agents: List<String>) : DeleteStep()
    data class HandOver(val to: String) : DeleteStep()
    data object Leave : DeleteStep()
    data object Deny : DeleteStep()
    data object Forget : DeleteStep()
}
