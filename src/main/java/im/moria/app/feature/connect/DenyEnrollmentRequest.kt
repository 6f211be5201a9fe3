/*
 * Denies the request by its id and returns the flow to Choose, with no busy flag.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.model.EnrollmentRequest

internal suspend fun denyEnrollmentRequest(
    core: MoriaCore,
    req: EnrollmentRequest,
    step: MutableState<Step>,
) {
    core.denyEnrollment(req.id)
    step.value = Step.Choose
}
