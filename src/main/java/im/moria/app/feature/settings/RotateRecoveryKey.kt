/*
 * Runs a recovery-key rotation for the settings screen through three Compose state holders: a busy
 * flag raised around the core call, an error message and the replacement key.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.RotationFailed
import im.moria.app.core.RotationResult
import im.moria.app.core.plainError

/** Rotate the recovery key: a refusal surfaces the core's own message;
 *  a clean rotation stores the replacement key for this screen to show. */
internal suspend fun rotateRecoveryKey(
    core: MoriaCore,
    rotatingKey: MutableState<Boolean>,
    rotateError: MutableState<String?>,
    newKey: MutableState<RotationResult?>,
) {
    rotatingKey.value = true
    // Clearing the earlier error first keeps a stale message from showing beside a key from a
    // successful retry.
    rotateError.value = null
    try {
        newKey.value = core.rotateRecoveryKey()
    } catch (e: RotationFailed) {
        rotateError.value = plainError(e)
    } catch (e: Exception) {
        rotateError.value = plainError(e)
    }
    // Both catch branches fall through to this line, so the busy flag drops after success or
    // failure.
    rotatingKey.value = false
}
