/*
 * Approves an enrollment request with the given grant, raising busy during the call, then moves
 * the flow to Ready with the result.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.model.AgentGrant
import im.moria.app.model.EnrollmentRequest

internal suspend fun approveEnrollmentRequest(
    core: MoriaCore,
    req: EnrollmentRequest,
    grant: AgentGrant,
    busy: MutableState<Boolean>,
    step: MutableState<Step>,
) {
    busy.value = true
    val a = core.approveEnrollment(req.id, grant)
    busy.value = false
    // Ready is set after busy is cleared.
    step.value = Step.Ready(a)
}
