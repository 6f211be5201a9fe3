/*
 * Asks the core for a host pairing token and stores it, or on failure stores a message from
 * plainError.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.EnrollmentToken

internal suspend fun createPairing(
    core: MoriaCore,
    token: MutableState<EnrollmentToken?>,
    failed: MutableState<String?>,
) {
    // Each call writes only token or only failed, and the other keeps its earlier value.
    runCatching { core.createHostPairing() }
        .onSuccess { token.value = it }
        .onFailure { failure -> failed.value = plainError(failure) }
}
