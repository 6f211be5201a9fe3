/*
 * Denies a request through the core, then sends the flow back to Choose.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.model.EnrollmentRequest

/** Denying an enrollment request returns to the chooser. */
private suspend fun denyAndChoose(
    core: MoriaCore,
    req: EnrollmentRequest,
    step: MutableState<Step>,
) {
    core.denyEnrollment(req.id)
    // Set only after the deny call returns; if it throws, the step is left unchanged.
    step.value = Step.Choose
}
