/*
 * Joins the project an invite link names, with this account's name and username. The link comes
 * from AppRequests.inviteLink when one was opened, or is pasted here; once used it is cleared.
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
import im.moria.app.core.plainError
import im.moria.app.nav.AppRequests
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import kotlinx.coroutines.launch

/**
 * The invite link is read once from AppRequests.inviteLink when the screen is first composed, and
 * can then be edited. Join sends the trimmed link, with the workspace's current name and handle,
 * to joinWithInvite. A true answer clears the pending link and calls nav.replaceAll with Home. A
 * false answer or a thrown error stays on the screen with a message.
 */
@Composable
fun JoinProjectScreen() {
    val core = LocalCore.current
    val nav = LocalNav.current
    val ws by rememberWorkspace()
    val scope = rememberCoroutineScope()
    // Because of remember, a link that reaches AppRequests after this screen is open does not
    // replace the text in the field.
    var link by remember { mutableStateOf(AppRequests.inviteLink.value.orEmpty()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "Join a project", onBack = { nav.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Paste the invite link someone sent you. You join as ${ws.me?.name ?: "yourself"}.", color = Q.colors.inkSoft)
            OutlinedTextField(link, { link = it; error = null }, Modifier.fillMaxWidth(), label = { Text("Invite link") }, singleLine = true)
            PrimaryButton("Join", {
                scope.launch {
                    busy = true
                    // ws.me is read when Join is pressed. If there is none, an empty name and
                    // handle are sent.
                    val me = ws.me
                    runCatching { core.joinWithInvite(link.trim(), me?.name.orEmpty(), me?.handle.orEmpty()) }
                        .onSuccess { joined ->
                            if (joined) {
                                // Cleared before navigating so the same link is not offered again.
                                // A failed join leaves it set.
                                AppRequests.inviteLink.value = null
                                nav.replaceAll(Route.Home)
                            } else error = "That invite doesn't work any more. Ask for a new link."
                        }
                        .onFailure { error = plainError(it) }
                    // Runs after both outcomes, since runCatching catches the failure.
                    busy = false
                }
            }, Modifier.fillMaxWidth(), enabled = link.isNotBlank(), busy = busy)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
