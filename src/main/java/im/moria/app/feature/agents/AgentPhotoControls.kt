/*
 * Shows, on an agent's page, buttons to add, change or remove its photo, and sends the choice to
 * the core. For each agent it first asks the core whether a photo may be set, and draws nothing
 * until that answer arrives; a refusal shows only the core's reason, if there is one. A picked
 * file goes through changeAgentPhoto, which crops it to a square JPEG before setAgentPhoto;
 * removal sends null along the same path. While a send runs, a spinner replaces the buttons, and
 * the outcome then shows underneath as a note or an error.
 */
package im.moria.app.feature.agents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import im.moria.app.LocalCore
import im.moria.app.PickedFile
import im.moria.app.core.MoriaCore
import im.moria.app.feature.chat.rememberPhotoChooser
import im.moria.app.model.Agent
import im.moria.app.model.AgentPhotoSetting
import im.moria.app.squareJpeg
import im.moria.app.theme.Q

import kotlinx.coroutines.launch

// Lets a test supply its own picker in place of the real photo chooser.
val LocalPhotoPickerForTests = compositionLocalOf<(((PickedFile) -> Unit) -> (() -> Unit))?> { null }

/** Crops the picked image (or refuses to), then sends it; returns an error message, or null on success. */
suspend fun changeAgentPhoto(
    core: MoriaCore,
    agentId: String,
    picked: ByteArray?,
    crop: (ByteArray) -> ByteArray? = ::squareJpeg,
): String? {
    // The crop runs only when a file was picked, so a null input stays null and means "remove the
    // photo".
    val jpeg = picked?.let(crop)
    // This check separates removal from a failed crop; without it, an unreadable file would be
    // sent as null and would quietly delete the current photo.
    if (picked != null && jpeg == null) return "That file isn't a photo this device can read."
    // The core's answer is returned as is, so null from the core counts as success.
    return core.setAgentPhoto(agentId, jpeg)
}

/**
 * The photo controls on an agent's page: choose a new one, or remove the current.
 */
@Composable
fun AgentPhotoControls(agent: Agent) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()

    // Why (or whether) the photo can be set, decided by the core; `null` until we ask once.
    // Keyed on the agent id so a setting fetched for one agent isn't shown for another.
    val setting = remember(agent.id) { mutableStateOf<AgentPhotoSetting?>(null) }
    // The fetch starts again whenever the agent id changes. Any exception is treated as a refusal,
    // so a failed lookup hides the buttons instead of leaving the screen waiting forever.
    LaunchedEffect(agent.id) {
        setting.value = runCatching { core.agentPhotoSetting(agent.id) }.getOrElse {
            AgentPhotoSetting(canSet = false)
        }
    }
    // This is true from the start of a send until its result is stored, and it swaps the buttons
    // for the spinner.
    val busy = remember { mutableStateOf(false) }
    // Success note and error message from the last send.
    val note = remember { mutableStateOf<String?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }

    // Both messages are cleared before the call so an old note or error doesn't stay next to the
    // spinner. Since the buttons are hidden while busy, this screen can't start a second send
    // during one.
    fun send(picked: ByteArray?) = scope.launch {
        busy.value = true
        failure.value = null
        note.value = null
        failure.value = changeAgentPhoto(core, agent.id, picked)
        if (failure.value == null) {
            // The note's wording depends on whether this send was a removal, which is when picked
            // is null.
            note.value = if (picked == null) {
                "Removed. People see its initials again; copies already downloaded may stay on their devices."
            } else {
                "Saved. It's public, like its profile, and shows in its chats once its computer has updated them."
            }
        }
        busy.value = false
    }

    // The callback is remembered so the chooser gets the same lambda on every recomposition until
    // the scope, core or agent changes.
    val onPicked: (PickedFile) -> Unit = remember(scope, core, agent) { { f: PickedFile -> send(f.bytes) } }
    // A picker supplied through LocalPhotoPickerForTests replaces the real chooser. Either one may
    // be null, and then no choose button is drawn.
    val pick = LocalPhotoPickerForTests.current?.invoke(onPicked) ?: rememberPhotoChooser(onPicked)

    // Until the core answers, show nothing rather than a button that may not be there.
    val s = setting.value ?: return
    // When the photo can't be set and there is no problem text, nothing is drawn at all.
    if (!s.canSet) {
        // Explain why the photo can't be set, if the core says.
        s.problem?.let {
            Text(
                it,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        return
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (busy.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    "Sending it to its computer…",
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // No chooser available: no button.
                if (pick != null) {
                    TextButton(onClick = pick) {
                        // The label reflects whether the agent already has a photo.
                        Text(if (agent.photoUrl == null) "Add a photo" else "Change photo")
                    }
                }
                // Remove is offered only when there is a current photo to remove.
                if (agent.photoUrl != null) {
                    // Sending no photo removes the current one.
                    val remove: () -> Unit = remember(scope, core, agent) { { send(null) } }
                    TextButton(onClick = remove) { Text("Remove") }
                }
            }
        }
        // After a send, at most one of these two messages is set, because the note is written only
        // when failure is null.
        note.value?.let {
            Text(
                it,
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        failure.value?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}
