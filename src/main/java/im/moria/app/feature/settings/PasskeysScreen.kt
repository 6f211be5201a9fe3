/*
 * Lists the passkeys that open this account, removes one, and saves a new one where this device
 * can make passkeys. The list is read again after every change.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.core.PasskeyInfo
import im.moria.app.core.plainError
import im.moria.app.nav.LocalNav
import im.moria.app.theme.Q
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch

/**
 * keys is filled by load, first from a LaunchedEffect keyed on core and then after each change.
 * change runs one removal or save in a coroutine. Its work returns an error message or null, and
 * that result, or plainError of what it threw, replaces the error text before the list is read
 * again. The group tells loading from empty: while keys is null it shows no rows at all, not even
 * the empty notice.
 */
@Composable
fun PasskeysScreen() {
    val core = LocalCore.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Null until the first answer arrives.
    var keys by remember { mutableStateOf<List<PasskeyInfo>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    suspend fun load() {
        // A failed read keeps the previous list and only sets the error, so the rows shown may be
        // from before the failure.
        runCatching { core.passkeys() }.onSuccess { keys = it }.onFailure { error = plainError(it) }
    }
    fun change(work: suspend () -> String?) = scope.launch {
        busy = true
        // A work that finishes with null clears the old error. The error set here can still be
        // replaced by load if the reload fails.
        error = runCatching { work() }.getOrElse { plainError(it) }
        // Reloaded whether the work succeeded or not.
        load()
        busy = false
    }
    LaunchedEffect(core) { load() }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "Passkeys", onBack = { nav.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("A passkey opens your account with this device's fingerprint, face or PIN, instead of the 24 words.",
                color = Q.colors.inkSoft, modifier = Modifier.padding(bottom = 12.dp))
            ListGroup(header = "On your account") {
                val list = keys.orEmpty()
                if (keys != null && list.isEmpty()) GroupRow("No passkeys yet", chevron = false, divider = false)
                list.forEachIndexed { i, k ->
                    GroupRow(
                        k.label,
                        "Added ${added(k.createdAt)}",
                        leadingIcon = Icons.Outlined.Fingerprint,
                        divider = i < list.lastIndex,
                        trailing = {
                            TextButton(enabled = !busy, onClick = {
                                change { if (core.removePasskey(k.credentialId)) null else "Couldn't remove that passkey. Try again." }
                            }) { Text("Remove", color = MaterialTheme.colorScheme.error) }
                        },
                    )
                }
            }
            // canUsePasskeys decides whether saving is offered. savePasskey's result is not used,
            // so only a thrown error shows a message.
            if (core.canUsePasskeys) {
                PrimaryButton("Add a passkey", { change { core.savePasskey(); null } }, Modifier.fillMaxWidth().padding(top = 16.dp), busy = busy)
            } else {
                Text("This device can't make passkeys. Add one on your phone; it opens your account here too.",
                    color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 16.dp))
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp)) }
        }
    }
}

/**
 * createdAt is read as epoch milliseconds and shown as a medium-length date in the device's locale
 * and time zone, so the same passkey can show a different day on devices in other zones.
 */
private fun added(at: Long): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(at))
