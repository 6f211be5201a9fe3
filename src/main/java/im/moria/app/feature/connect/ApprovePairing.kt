/*
 * Approves a host pairing request with busy raised, and moves to HostPaired only on success.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.model.EnrollmentRequest

internal suspend fun approvePairing(
    busy: MutableState<Boolean>,
    core: MoriaCore,
    req: EnrollmentRequest,
    step: MutableState<Step>,
) {
    busy.value = true
    // Any failure becomes null, so the step stays as it was once busy clears.
    val h = runCatching { core.approveHostPairing(req.id) }.getOrNull()
    busy.value = false
    if (h != null) step.value = Step.HostPaired(h)
}
