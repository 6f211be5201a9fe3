/*
 * Edits this account's own profile: starts from myProfile (or the workspace name), and publishes
 * the edited copy with setProfile. A chosen photo is cropped to a square JPEG and kept as Base64.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.core.plainError
import im.moria.app.feature.chat.rememberPhotoChooser
import im.moria.app.model.MyProfile
import im.moria.app.model.PrincipalKind
import im.moria.app.nav.LocalNav
import im.moria.app.rememberWorkspace
import im.moria.app.squareJpeg
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import im.moria.app.ui.decodePhoto
import java.util.Base64
import kotlinx.coroutines.launch

/**
 * Every field is copied into local state once from start and edited freely. The fields are
 * combined back into a copy of start only when Save is pressed, so any other fields of MyProfile
 * keep the values start had. The photo chooser turns picked bytes into a square JPEG with
 * squareJpeg and stores it as Base64 text, and photoImage decodes that text again for the avatar
 * preview. Save checks the name, calls setProfile in a coroutine and pops only on success, so
 * every edit is kept on failure.
 */
@Composable
fun EditProfileScreen() {
    val core = LocalCore.current
    val nav = LocalNav.current
    val ws by rememberWorkspace()
    val scope = rememberCoroutineScope()
    // remember with no keys computes start once, so later changes to myProfile or to the
    // workspace's own name don't reach the fields while the screen is open. With no stored
    // profile, only the name is taken from the workspace, or left empty.
    val start = remember { core.myProfile() ?: MyProfile(ws.me?.name.orEmpty()) }
    var name by remember { mutableStateOf(start.name) }
    var pronouns by remember { mutableStateOf(start.pronouns) }
    var about by remember { mutableStateOf(start.about) }
    var status by remember { mutableStateOf(start.status) }
    var timeZone by remember { mutableStateOf(start.timeZone) }
    var photo by remember { mutableStateOf(start.photo) }
    var shown by remember { mutableStateOf(start.`public`) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // When squareJpeg returns null, the file is reported as unreadable and the previous photo
    // stays.
    val choosePhoto = rememberPhotoChooser { picked ->
        val jpeg = squareJpeg(picked.bytes)
        if (jpeg == null) error = "That file isn't a photo this device can read."
        else { photo = Base64.getEncoder().encodeToString(jpeg); error = null }
    }
    // Keyed on photo, so the Base64 text is decoded again only when a photo is chosen or removed,
    // not on every keystroke.
    val photoImage = remember(photo) { photo?.let(::decodePhoto) }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "Edit profile", onBack = { nav.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank name gives the avatar ? to draw from.
                Avatar(name.ifBlank { "?" }, PrincipalKind.Human, 72.dp, photo = photoImage)
                // rememberPhotoChooser can return null. On such a device no photo can be picked,
                // and the only photo action left is Remove, shown while a photo is set.
                if (choosePhoto != null) TextButton(onClick = choosePhoto) { Text("Choose a photo") }
                if (photo != null) TextButton(onClick = { photo = null }) { Text("Remove photo") }
            }
            OutlinedTextField(name, { name = it; error = null }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            OutlinedTextField(pronouns, { pronouns = it }, Modifier.fillMaxWidth(), label = { Text("Pronouns") }, singleLine = true)
            OutlinedTextField(status, { status = it }, Modifier.fillMaxWidth(), label = { Text("Status") }, singleLine = true)
            OutlinedTextField(about, { about = it }, Modifier.fillMaxWidth(), label = { Text("About") }, minLines = 3)
            OutlinedTextField(timeZone, { timeZone = it }, Modifier.fillMaxWidth(), label = { Text("Time zone, such as Europe/Paris") }, singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Anyone can see it")
                    Text("Off: only people in your projects see more than your name.", color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodySmall)
                }
                Switch(checked = shown, onCheckedChange = { shown = it })
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            PrimaryButton("Save", {
                // Only the name is required. The other fields may be left empty and are saved as
                // empty text after trimming.
                if (name.isBlank()) error = "Enter your name."
                else scope.launch {
                    busy = true
                    // Trimming happens here, not while typing, so the fields keep exactly what was
                    // typed until Save.
                    val edited = start.copy(name = name.trim(), pronouns = pronouns.trim(), about = about.trim(),
                        status = status.trim(), timeZone = timeZone.trim(), photo = photo, `public` = shown)
                    runCatching { core.setProfile(edited) }
                        .onSuccess { nav.pop() }
                        .onFailure { error = plainError(it) }
                    busy = false
                }
            }, Modifier.fillMaxWidth(), busy = busy)
        }
    }
}
