/*
 * Approves a host pairing request with busy raised, and moves to HostPaired only on success; a
 * failure stays on the step with its message from plainError.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.EnrollmentRequest

internal suspend fun approvePairing(
    busy: MutableState<Boolean>,
    core: MoriaCore,
    req: EnrollmentRequest,
    step: MutableState<Step>,
    failed: MutableState<String?>,
) {
    busy.value = true
    // Any failure becomes null, so the step stays as it was once busy clears, with the reason shown.
    val h = runCatching { core.approveHostPairing(req.id) }.onFailure { failed.value = plainError(it) }.getOrNull()
    busy.value = false
    if (h != null) step.value = Step.HostPaired(h)
}
