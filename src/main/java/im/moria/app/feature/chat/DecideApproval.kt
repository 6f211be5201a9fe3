/*
 * Forwards a yes-or-no approval decision for an id to the core.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore

internal suspend fun decideApprovalFor(core: MoriaCore, id: String, ok: Boolean) {
    core.decideApproval(id, ok)
}
