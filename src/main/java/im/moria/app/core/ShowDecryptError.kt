/*
 * Puts a fixed decrypt-failure message into the controller's state through set.
 */
package im.moria.app.core

import im.moria.app.model.CallPhase
import im.moria.app.model.CallView

/** Shows the decrypt-failure message, but only while [cur] is still the current call and hasn't ended. */
internal fun CallController.showDecryptError(cur: Active) {
    // Reference comparison, so an equal but different Active still counts as stale.
    if (active !== cur || cur.view.phase === CallPhase.Ended) return
    set { it.copy(warning = CANT_DECRYPT) }
}
