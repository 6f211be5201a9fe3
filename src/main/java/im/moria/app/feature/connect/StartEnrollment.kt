/*
 * Creates an enrollment token for the app picked in the Details step and moves the flow to
 * Instructions, with busy raised meanwhile.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.model.EnrollDetails

internal suspend fun startEnrollment(
    s: Step,
    core: MoriaCore,
    details: EnrollDetails,
    busy: MutableState<Boolean>,
    step: MutableState<Step>,
) {
    busy.value = true
    // The cast throws unless s is a Step.Details, so call this only from that step.
    val app = (s as Step.Details).app
    val token = core.createEnrollmentToken(app, details)
    step.value = Step.Instructions(app, token, details)
    busy.value = false
}
