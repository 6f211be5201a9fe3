/*
 * Shows a chat's group instructions, made of one text for every agent plus a section per agent:
 * admins get an editor, everyone else a read-only view, and both see a collapsible version
 * history. GroupInstructionsScreen finds the conversation in the workspace and keeps one
 * InstructionsEditing object per conversation id. It re-syncs that object whenever the current
 * version or message id changes. The editor composables read and write the object's draft, base,
 * busy and failure fields, and Save passes it to saveInstructions on the screen's coroutine scope.
 * Agent names come from the workspace where known, else from the name stored in each section.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import im.moria.app.LocalCore
import im.moria.app.formatDay
import im.moria.app.model.Conversation
import im.moria.app.model.GroupInstructionsView
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.LocalNav
import im.moria.app.protocol.MAX_INSTRUCTIONS_CHARS
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.ListGroup
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Group instructions for a chat. Anyone in the chat can read the current
 *  text; only admins get the editor. */
@Composable
fun GroupInstructionsScreen(conversationId: String) {
    val nav = LocalNav.current
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    // If the workspace has no such conversation, the screen emits nothing at all, not even the top
    // bar or a back button.
    val conv = ws.conversation(conversationId) ?: return
    val current = conv.instructions

    // Keyed on conversationId, so another chat gets a fresh editing state while recompositions of
    // the same chat keep the draft; later versions reach it only through the effect below.
    val editing = remember(conversationId) { InstructionsEditing(current) }
    // Take over the latest version unless an adoption is pending or the draft has no unsaved edits.
    LaunchedEffect(conversationId, current?.version, current?.messageId) {
        // A draft with unsaved edits is kept when a newer version arrives. Example: an admin is
        // editing from v3 when v4 lands, so the draft and its v3 base stay; if the save then
        // fails, the editor offers "Start from v4".
        if (editing.adoptNext || !editing.draft.changedFrom(editing.base)) {
            editing.startFrom(current)
            editing.adoptNext = false
        }
        // History is reloaded on every key change, even when the draft is kept.
        editing.reloadHistory(core, conversationId)
    }

    Column(Modifier.fillMaxSize()) {
        QTopBar(
            "Group instructions",
            sub = conv.title,
            onBack = { nav.pop() },
        )
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 32.dp)) {
            Text(
                "Guidance agents in this group are asked to follow. It isn't enforced, can't give " +
                    "anyone permissions, and each agent's owner's rules come first. Everyone in the " +
                    "chat can read it.",
                style = MaterialTheme.typography.bodyMedium, color = Q.colors.inkSoft,
                modifier = Modifier.padding(vertical = 8.dp),
            )

            // With no current version the editor name is an empty string, and instructionsSummary
            // receives null for the view.
            val editorName = current?.let { ws.instructionsEditor(it.editorId) }.orEmpty()
            Text(instructionsSummary(current, editorName), style = MaterialTheme.typography.labelLarge)

            if (conv.youAreAdmin) {
                InstructionsEditor(editing, conv, ws, scope)
            } else {
                // Read-only for non-admins.
                InstructionsReadOnly(current, ws)
            }

            // History.
            InstructionsHistory(editing.history.orEmpty(), ws)
        }
    }
}

@Composable
private fun InstructionsEditor(
    editing: InstructionsEditing,
    conv: Conversation,
    ws: WorkspaceState,
    scope: CoroutineScope,
) {
    val core = LocalCore.current
    val current = conv.instructions
    val overCap = editing.draft.overCap
    // One section per agent in the chat, plus every section already in the saved version.
    val rowIds = (conv.agentIds + (editing.base?.sections?.keys ?: emptySet())).distinct()

    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = editing.draft.text,
        onValueChange = { editing.draft = editing.draft.copy(text = it); editing.failure = null },
        label = { Text("For every agent") },
        enabled = !editing.busy,
        minLines = 4,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
    )
    for (id in rowIds) {
        SectionField(editing, id, nameOf(ws, editing, id), id in conv.agentIds)
    }
    Spacer(Modifier.height(8.dp))
    Text(
        instructionsCounter(editing.draft.length),
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodySmall,
        color = if (overCap) MaterialTheme.colorScheme.error else Q.colors.inkSoft,
        textAlign = TextAlign.End,
    )
    // The warning sits under the counter, and the same overCap flag also disables Save.
    if (overCap) {
        Text(
            "That's more than ${thousands(MAX_INSTRUCTIONS_CHARS)} characters. " +
                "Shorten the text or a section.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }

    editing.failure?.let { msg ->
        Text(msg, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
        // The restart button appears only when the saved version differs from the base the draft
        // started from. With no current version, the label reads v0.
        if (current?.version != editing.base?.version) {
            TextButton(
                onClick = { editing.startFrom(current); editing.failure = null },
            ) { Text("Start from v${current?.version ?: 0}") }
        }
    }

    Spacer(Modifier.height(12.dp))
    // Save is enabled only when the draft differs from its base and is within the cap. busy makes
    // the button show progress, and it also disables every text field.
    PrimaryButton(
        "Save",
        { scope.launch { saveInstructions(editing, core, conv, ws) } },
        enabled = editing.draft.changedFrom(editing.base) && !overCap,
        busy = editing.busy,
    )
    // The hint appears only when there is a live version to clear, meaning not null and not
    // already cleared.
    if (editing.draft.empty && current != null && !current.cleared) {
        Text(
            "Saving with every field empty clears the instructions.",
            style = MaterialTheme.typography.bodySmall,
            color = Q.colors.inkSoft,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/** Resolve a row id to the agent's current name, else the name its section
 *  carried in the saved version, else "Agent". */
internal fun nameOf(ws: WorkspaceState, editing: InstructionsEditing, id: String): String =
    ws.agent(id)?.name ?: editing.base?.sections?.get(id)?.name ?: "Agent"

@Composable
private fun SectionField(editing: InstructionsEditing, id: String, name: String, here: Boolean) {
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = editing.draft.sections[id].orEmpty(),
        onValueChange = {
            editing.draft = editing.draft.copy(sections = editing.draft.sections + (id to it))
            editing.failure = null
        },
        label = { Text("For $name" + if (here) "" else " (no longer in this chat)") },
        supportingText = { Text("Only $name is asked to follow this.") },
        enabled = !editing.busy,
        minLines = 2,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
    )
}

@Composable
private fun InstructionsReadOnly(current: GroupInstructionsView?, ws: WorkspaceState) {
    Spacer(Modifier.height(12.dp))
    // A cleared version reads the same as having no instructions at all.
    if (current != null && !current.cleared) {
        InstructionsText(current, ws)
    } else {
        Text("This chat has no instructions for its agents.", style = MaterialTheme.typography.bodyMedium)
    }
    Spacer(Modifier.height(12.dp))
    Text("Only admins can change these.", style = MaterialTheme.typography.bodySmall, color = Q.colors.inkSoft)
}

@Composable
private fun InstructionsHistory(versions: List<GroupInstructionsView>, ws: WorkspaceState) {
    // Until history loads, or if it is empty, the whole group is omitted.
    if (versions.isEmpty()) return
    ListGroup(header = "History") {
        versions.forEachIndexed { i, v ->
            // Each version expands on click; collapsed by default.
            var open by remember(v.messageId ?: v.version.toString()) { mutableStateOf(false) }
            Column(
                Modifier.fillMaxWidth().clickable { open = !open }.padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text(
                    "v${v.version}" + (if (i == 0) " (current)" else "") +
                        " · ${ws.instructionsEditor(v.editorId)}",
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    formatDay(v.at) + if (v.cleared) " · cleared" else "",
                    style = MaterialTheme.typography.bodySmall, color = Q.colors.inkSoft,
                )
                if (open) {
                    Spacer(Modifier.height(8.dp))
                    if (v.cleared) Text("No instructions.", style = MaterialTheme.typography.bodyMedium)
                    else InstructionsText(v, ws)
                }
            }
            // Dividers go between rows only, never after the last.
            if (i < versions.lastIndex) HorizontalDivider(Modifier.padding(start = 16.dp), color = Q.colors.line)
        }
    }
}

@Composable
private fun InstructionsText(v: GroupInstructionsView, ws: WorkspaceState) {
    // Section names follow the workspace's agent where known, else the name the section carries.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A blank shared text hides its heading as well. Sections still show in the map's
        // iteration order, even when their own text is empty.
        if (v.text.isNotBlank()) {
            Text("For every agent", style = MaterialTheme.typography.labelMedium, color = Q.colors.inkSoft)
            Text(v.text, style = MaterialTheme.typography.bodyMedium)
        }
        for ((id, s) in v.sections) {
            // Same fallback as nameOf, but using the name carried by this version's section rather
            // than the editing base.
            val name = ws.agent(id)?.name ?: s.name
            Text("For $name", style = MaterialTheme.typography.labelMedium, color = Q.colors.inkSoft)
            Text(s.text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
