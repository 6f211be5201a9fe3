/*
 * Adds an agent to a chat by its @handle. The core's preview decides the next step: a chat that
 * allows local agents only asks first whether to allow others (allowing), a preview that blocks
 * the add ends with its sentence, an agent whose owner isn't in the chat yet asks to add both
 * (confirming), and anything else is added at once. Every outcome reaches the caller as one
 * sentence; success starts with "Added".
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import im.moria.app.core.MoriaCore
import im.moria.app.model.AgentPreview
import im.moria.app.model.Egress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AgentAdder(private val core: MoriaCore, private val scope: CoroutineScope) {
    /** An add waiting on an answer in one of the two dialogs. */
    class Pending(
        val preview: AgentPreview,
        val conversationId: String,
        val title: String?,
        val handle: String,
        val egress: Egress,
        val onResult: (String) -> Unit,
    )

    var confirming by mutableStateOf<Pending?>(null)
        private set
    var allowing by mutableStateOf<Pending?>(null)
        private set

    fun start(conversationId: String, title: String?, handle: String, egress: Egress, onResult: (String) -> Unit) {
        scope.launch { next(conversationId, title, handle, egress, onResult) }
    }

    private suspend fun next(conversationId: String, title: String?, handle: String, egress: Egress, onResult: (String) -> Unit) {
        val preview = try {
            core.previewAgentByHandle(conversationId, handle, egress)
        } catch (e: Exception) {
            onResult(e.message ?: "Couldn't look up @$handle."); return
        }
        val p = Pending(preview, conversationId, title, handle, egress, onResult)
        when {
            preview.onlyLocalAllowed && preview.egress != Egress.Local -> allowing = p
            preview.blocked != null -> onResult(preview.blocked)
            preview.addsOperator -> confirming = p
            else -> add(p)
        }
    }

    private suspend fun add(p: Pending) {
        val added = try {
            core.addAgentByHandle(p.conversationId, p.handle, p.egress)
        } catch (e: Exception) {
            p.onResult(e.message ?: "Couldn't add @${p.handle}."); return
        }
        p.onResult(if (added) "Added ${p.preview.name}" + (p.title?.let { " to $it" } ?: "") + "." else "Couldn't add @${p.handle}.")
    }

    /** "Add both": adds the agent, and with it its owner. */
    fun confirm() {
        val p = confirming ?: return
        confirming = null
        scope.launch { add(p) }
    }

    fun cancel() {
        confirming = null
    }

    /** Lifts the chat's local-only rule, keeping its other two gates, then goes on with the add. */
    fun allowOthers() {
        val p = allowing ?: return
        allowing = null
        scope.launch {
            val policy = core.state.value.conversation(p.conversationId)?.policy
            core.setChatPolicy(p.conversationId, policy?.agentsMayAddressAgents ?: false, false, policy?.introduceToNewPeople ?: false)
            next(p.conversationId, p.title, p.handle, p.egress, p.onResult)
        }
    }

    /** The chat stays local only, and nothing is added. */
    fun keepLocalOnly() {
        allowing = null
    }
}
