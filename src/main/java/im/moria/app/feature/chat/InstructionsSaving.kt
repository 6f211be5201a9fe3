/*
 * Wires the workspace name lookup into an instructions save for one conversation.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Conversation
import im.moria.app.model.WorkspaceState

/**
 * Saves the edited instructions of [conv], naming each section through the
 * editor's name lookup.
 */
suspend fun saveInstructions(
    editing: InstructionsEditing,
    core: MoriaCore,
    conv: Conversation,
    ws: WorkspaceState,
) {
    // The workspace resolves each section key passed to the lambda together with the editor.
    editing.save(core, conv.id) { nameOf(ws, editing, it) }
}
