/*
 * The attach sheet: one entry per source the platform offers, a paste entry when the clipboard
 * holds a file, and a sending line while an upload runs. When the upload ends, onUploaded says so.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import im.moria.app.AttachPickers
import im.moria.app.PickedFile
import im.moria.app.platformFileClipboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the attach choices in a dialog. Each source in pickers is nullable, and a null source
 * draws no entry. Of the entries shown here, only paste hands a PickedFile to onPicked; the picker
 * actions take no arguments and return nothing. The parent owns uploading, and this panel turns
 * its end into one onUploaded call.
 */
@Composable
fun AttachPanel(
    pickers: AttachPickers,
    uploading: Boolean,
    onUploaded: () -> Unit,
    onPicked: (PickedFile) -> Unit,
    onDismiss: () -> Unit,
) {
    // Message from the last failed entry. It is cleared at each tap and shown in error colour
    // under the entries.
    var failure by remember { mutableStateOf<String?>(null) }
    var wasUploading by remember { mutableStateOf(false) }
    // The effect restarts on every change of uploading, so it sees each edge. Going false to true
    // only records true. Going true to false finds wasUploading true and calls onUploaded once. A
    // first run with uploading false fires nothing, because wasUploading starts false.
    LaunchedEffect(uploading) {
        if (wasUploading && !uploading) onUploaded()
        // Runs after the check, so the check always compares against the previous value.
        wasUploading = uploading
    }
    val scope = rememberCoroutineScope()
    // Remembered without a key, so the clipboard is checked once, when the panel first composes. A
    // file copied while the dialog is open adds no paste entry.
    val canPaste = remember { FileClipboardHasFile(platformFileClipboard)() }
    // The confirm slot is empty, so Cancel is the only button. Choosing an entry does not close
    // the dialog itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text("Attach") },
        text = {
            Column {
                // Entries are disabled while uploading, so a second source cannot start during a
                // send.
                @Composable
                fun entry(icon: ImageVector, label: String, action: () -> Unit) = Row(
                    Modifier.fillMaxWidth().clickable(enabled = !uploading) {
                        failure = null
                        // Catches only what action throws before it returns; a thrown error with
                        // no message shows the fallback text.
                        runCatching(action).onFailure { failure = it.message ?: "That didn't work." }
                    }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(icon, null)
                    Spacer(Modifier.width(16.dp))
                    Text(label)
                }
                pickers.photo?.let { entry(Icons.Outlined.Image, "Photo", it) }
                pickers.camera?.let { entry(Icons.Outlined.PhotoCamera, "Camera", it) }
                pickers.file?.let { entry(Icons.Outlined.AttachFile, "File", it) }
                // The paste action only launches a coroutine, so read errors are caught inside the
                // launch, not by the entry's runCatching.
                if (canPaste) entry(Icons.Outlined.ContentPaste, "Paste from clipboard") {
                    scope.launch {
                        // The read runs on the IO dispatcher. A null result reaches no callback
                        // and shows no error.
                        runCatching { withContext(Dispatchers.IO) { platformFileClipboard.read() } }
                            .onSuccess { it?.let(onPicked) }.onFailure { failure = it.message }
                    }
                }
                // Shown only when pickers.any is false and the clipboard held no file at first
                // composition.
                if (!pickers.any && !canPaste) Text("Nothing can be attached on this device.")
                // The entries stay visible but disabled while this line shows.
                if (uploading) Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Sending…")
                }
                failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
