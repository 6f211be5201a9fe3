/*
 * Opens HostReview for the newest computer enrollment request, but only once a pairing token
 * exists.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import im.moria.app.model.EnrollmentToken
import im.moria.app.model.WorkspaceState

internal fun reviewComputerRequest(
    token: MutableState<EnrollmentToken?>,
    ws: State<WorkspaceState>,
    step: MutableState<Step>,
) {
    // A null token ends the call, leaving step unchanged.
    token.value ?: return
    // Review the most recent enrollment request that came from a computer.
    val request = ws.value.enrollments.lastOrNull { it.computer } ?: return
    step.value = Step.HostReview(request.id)
}
