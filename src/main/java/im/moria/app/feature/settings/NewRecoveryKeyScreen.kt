/*
 * Makes a new recovery key through rotateRecoveryKey and shows its words to copy. Settings points
 * here from the recovery-key dialog, and from FinishNewRecoveryKeyRow while the core holds a new
 * key that was started and not finished.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.MaterialTheme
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
import im.moria.app.core.RotationResult
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.theme.Q
import im.moria.app.ui.CopyBlock
import im.moria.app.ui.GroupRow
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import kotlinx.coroutines.launch

/** The words one to a line, numbered: "1. abandon". */
internal fun List<String>.numbered(): String =
    withIndex().joinToString("\n") { (i, w) -> "${i + 1}. $w" }

/**
 * Two states, decided by newKey. Before rotation it shows an explanation and a button, and after
 * it shows the new words and what the rotation changed. The three holders are kept as MutableState
 * objects rather than delegated vars because rotateRecoveryKey takes the holders themselves. The
 * screen only reads their values.
 */
@Composable
fun NewRecoveryKeyScreen() {
    val core = LocalCore.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val rotatingKey = remember { mutableStateOf(false) }
    val rotateError = remember { mutableStateOf<String?>(null) }
    val newKey = remember { mutableStateOf<RotationResult?>(null) }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "New recovery key", onBack = { nav.pop() })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Within this composable nothing sets newKey back to null, so once words are shown the
            // make button does not return on this screen.
            val key = newKey.value
            if (key == null) {
                Text("Your account stays the same. The old words stop working, and passkeys made with them are removed.",
                    color = Q.colors.inkSoft)
                PrimaryButton(
                    "Make a new recovery key",
                    { scope.launch { rotateRecoveryKey(core, rotatingKey, rotateError, newKey) } },
                    Modifier.fillMaxWidth(),
                    busy = rotatingKey.value,
                )
                rotateError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            } else {
                Text("Write these 24 words on paper and keep them somewhere safe. The old ones no longer open your account.")
                // numbered puts each word on its own line with its place, for example [a, b]
                // becomes 1. a and 2. b, so the copied text keeps the order.
                CopyBlock(key.words.numbered(), label = "Copy")
                // handles and passkeysRemoved are counts. Each line appears only when its count is
                // above zero.
                if (key.handles > 0) Text("Your username moved to the new key.", color = Q.colors.inkSoft)
                if (key.passkeysRemoved > 0) {
                    Text("${key.passkeysRemoved} passkey(s) made with the old words were removed; add them again in Passkeys.",
                        color = Q.colors.inkSoft)
                }
                PrimaryButton("I have written them down", { nav.pop() }, Modifier.fillMaxWidth())
            }
        }
    }
}

/** A Settings row shown only while a new recovery key was started and not finished. */
@Composable
fun FinishNewRecoveryKeyRow() {
    val core = LocalCore.current
    val nav = LocalNav.current
    var pending by remember { mutableStateOf(false) }
    // Asked once per core instance. A thrown error counts as nothing pending, so the row stays
    // hidden.
    LaunchedEffect(core) { pending = runCatching { core.recoveryRotationPending() }.getOrDefault(false) }
    // pending starts false, so the row appears only after the answer comes back true and never
    // while the check is running.
    if (pending) {
        GroupRow(
            title = "Finish your new recovery key",
            subtitle = "A new key was started and not finished. Until it is, the old words still work.",
            leadingIcon = Icons.Outlined.Key,
            tint = MaterialTheme.colorScheme.error,
            onClick = { nav.push(Route.NewRecoveryKey) },
        )
    }
}
