/*
 * Wraps decideApprovalFor as a plain (String, Boolean) callback that launches it in the held
 * scope, so invoke returns before the decision completes.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApprovalHandler(private val scope: CoroutineScope, private val core: MoriaCore) : (String, Boolean) -> Unit {
    override fun invoke(id: String, ok: Boolean) { scope.launch { decideApprovalFor(core, id, ok) } }
}
