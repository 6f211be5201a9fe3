/*
 * deletePlan yields Steps in execution order, or Refused with "dm" or "not-owner".
 */
package im.moria.app.protocol

/** The outcome: either these steps, in order, or the reason for refusing. */
sealed class DeletePlan {
    data class Steps(val steps: List<DeleteStep>) : DeletePlan()
    data class Refused(val reason: String) : DeletePlan()
}
