/*
 * Guards endNow so a late disconnect from a replaced or already-ended call does nothing.
 */
package im.moria.app.core

import im.moria.app.model.CallPhase

/** Ends the call on disconnect, but only if [cur] is still the current call and hasn't already ended. */
internal suspend fun CallController.endIfCurrent(cur: Active) {
    if (active !== cur || cur.view.phase === CallPhase.Ended) return
    endNow()
}
