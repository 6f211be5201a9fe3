/*
 * Asks for an invite to the iPhone app's TestFlight beta: the email address of the Apple ID is
 * posted as JSON to the directory, which sends the invite.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.core.net.httpRequest
import im.moria.app.core.plainError
import im.moria.app.nav.LocalNav
import im.moria.app.theme.Q
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The desktop has no iPhone app of its own, so the beta is offered here. */
internal val offersIphoneBeta: Boolean = true

/** Where beta requests go, under the directory's address. */
internal const val BETA_PATH = "/v1/beta"

@Composable
fun BetaRequestScreen() {
    val core = LocalCore.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // When core has no directory address, the screen still takes an email but offers no button to
    // send it.
    val directory = core.directoryUrl
    var email by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Once true, the screen shows only the confirmation, and nothing here sets it back.
    var sent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "iPhone app (beta)", onBack = { nav.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (sent) {
                Text("Asked. The invite comes by email from TestFlight; open it on your iPhone.")
                PrimaryButton("Done", { nav.pop() }, Modifier.fillMaxWidth())
                // Returning from the Column lambda skips the whole form once the request went
                // through.
                return@Column
            }
            Text("The iPhone app is in a TestFlight beta. Enter the email address of your Apple ID and we'll send an invite.",
                color = Q.colors.inkSoft)
            OutlinedTextField(email, { email = it; error = null }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            if (directory == null) {
                Text("Beta invites can't be asked for from here.", color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
            } else {
                PrimaryButton("Ask for an invite", {
                    val address = email.trim()
                    if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(address)) error = "Enter the email address your Apple ID uses."
                    else scope.launch {
                        busy = true
                        val body = buildJsonObject { put("email", address) }.toString()
                        // A trailing slash on the directory address is dropped before BETA_PATH is
                        // added, so the path never starts with a double slash. Any 2xx status
                        // counts as sent. Any other status or a thrown error keeps the form with a
                        // message.
                        runCatching { httpRequest("POST", directory.trimEnd('/') + BETA_PATH, mapOf("content-type" to "application/json"), body) }
                            .onSuccess { if (it.status in 200..299) sent = true else error = "Couldn't ask for an invite. Try again later." }
                            .onFailure { error = plainError(it) }
                        // Reached after success and failure alike, since runCatching catches the
                        // error.
                        busy = false
                    }
                }, Modifier.fillMaxWidth(), busy = busy)
            }
        }
    }
}
