/*
 * Adds another device to this account: the code the new device shows (typed, pasted or handed in
 * by a device link) is previewed with previewDeviceLink, the words both devices show are compared,
 * and approveDeviceLink lets the new device in.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.core.LinkPreview
import im.moria.app.core.plainError
import im.moria.app.nav.AppRequests
import im.moria.app.nav.LocalNav
import im.moria.app.theme.Q
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import im.moria.app.ui.SecondaryButton
import kotlinx.coroutines.launch

/**
 * Which branch shows is checked in order. added shows the finished message. A null preview shows
 * code entry. Otherwise the device name and its words show. Because added is checked first, it
 * wins even though preview is still set. Both network steps go through attempt, which marks the
 * screen busy, clears the old error and turns a thrown failure into plainError text. The same
 * trimmed text goes to previewDeviceLink and later to approveDeviceLink, so the field's value must
 * stay unchanged between the two steps.
 */
@Composable
fun AddDeviceScreen(code: String?) {
    val core = LocalCore.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Starts from the code handed in, or empty when it is null.
    var text by remember { mutableStateOf(code.orEmpty()) }
    var preview by remember { mutableStateOf<LinkPreview?>(null) }
    var added by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The link that opened this screen has been handled; a later one opens it again.
    LaunchedEffect(Unit) { AppRequests.deviceLink.value = null }

    // Each call launches a new coroutine in the screen's scope. busy is reset after the work
    // whether it succeeded or threw, because runCatching catches the failure first.
    fun attempt(work: suspend () -> Unit) = scope.launch {
        busy = true
        error = null
        runCatching { work() }.onFailure { error = plainError(it) }
        busy = false
    }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "Add a device", onBack = { nav.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val p = preview
            when {
                added -> {
                    Text("${p?.device ?: "The device"} is added. It opens your account in a moment.")
                    PrimaryButton("Done", { nav.pop() }, Modifier.fillMaxWidth())
                }
                p == null -> {
                    Text("On the new device, choose I have an account, then Link from a signed-in device. Enter the code it shows.",
                        color = Q.colors.inkSoft)
                    OutlinedTextField(text, { text = it; error = null }, Modifier.fillMaxWidth(), label = { Text("Code") }, singleLine = true)
                    PrimaryButton("Continue", {
                        attempt {
                            preview = core.previewDeviceLink(text.trim())
                            // A null answer from previewDeviceLink is not a thrown failure, so it
                            // gets its own message instead of going through plainError.
                            if (preview == null) error = "That isn't a code from a device waiting to be added. Check it and try again."
                        }
                    }, Modifier.fillMaxWidth(), enabled = text.isNotBlank(), busy = busy)
                }
                else -> {
                    Text("Add ${p.device}?", style = MaterialTheme.typography.titleLarge)
                    Text("Check that it shows these words. If they differ, someone else is asking: don't add it.", color = Q.colors.inkSoft)
                    Text(p.sas.joinToString(" "), style = MaterialTheme.typography.headlineSmall)
                    PrimaryButton("The words match: add it", {
                        attempt {
                            // A false answer from approveDeviceLink leaves preview set, so the
                            // words stay on screen with the error below them.
                            if (core.approveDeviceLink(text.trim())) added = true
                            else error = "Couldn't add it. Make a new code on that device and try again."
                        }
                    }, Modifier.fillMaxWidth(), busy = busy)
                    // Clearing both preview and text returns to code entry with an empty field.
                    // The button is disabled while a request runs, so the preview can't be dropped
                    // during an approval.
                    SecondaryButton("They don't match", { preview = null; text = "" }, Modifier.fillMaxWidth(), enabled = !busy)
                }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
