/*
 * The editing state of one chat's group instructions: the draft, the version it started from
 * (base), the save in flight (busy), the last failure, whether the next version to arrive should be
 * taken over (adoptNext, set by a successful save) and the loaded version history. Every field is
 * snapshot state, so the editor redraws as it changes.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.GroupInstructionsView

class InstructionsEditing(current: GroupInstructionsView?) {
    var base by mutableStateOf(current)
    var draft by mutableStateOf(InstructionsDraft.of(current))
    var busy by mutableStateOf(false)
    var failure by mutableStateOf<String?>(null)
    var adoptNext by mutableStateOf(false)
    /** Newest first; null until loaded. */
    var history by mutableStateOf<List<GroupInstructionsView>?>(null)

    /** Starts the draft again from [v], which becomes the base. */
    fun startFrom(v: GroupInstructionsView?) {
        base = v
        draft = InstructionsDraft.of(v)
    }

    /** A failed load keeps the history already shown. */
    suspend fun reloadHistory(core: MoriaCore, conversationId: String) {
        history = runCatching { core.instructionsHistory(conversationId) }.getOrNull() ?: history
    }

    /**
     * Saves the draft on top of the base version. The core answers null on success, so the saved
     * version is taken over when it arrives; otherwise its sentence becomes the failure.
     */
    suspend fun save(core: MoriaCore, conversationId: String, nameOf: (String) -> String) {
        busy = true
        try {
            val said = core.setGroupInstructions(conversationId, draft.text.trim(), draft.sectionsToSave(nameOf), base?.version)
            if (said == null) adoptNext = true else failure = said
        } catch (e: Exception) {
            failure = plainError(e)
        } finally {
            busy = false
        }
    }
}
