/*
 * The page a signed-out device shows in place of every route: the account it still holds, a field
 * for the recovery words and a Sign in button that runs signInAgain.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.PrimaryButton
import kotlinx.coroutines.launch

/**
 * Nothing here navigates or signs in by itself: the screen shows the held account, collects the
 * words and hands its own state holders to signInAgain when the button is pressed.
 */
@Composable
fun SignedOutScreen() {
    val core = LocalCore.current
    val ws by rememberWorkspace()
    val scope = rememberCoroutineScope()
    // These holders use remember, not rememberSaveable, so they last across recomposition but are
    // rebuilt empty if the screen's state is recreated.
    val words = remember { mutableStateOf("") }
    val signingIn = remember { mutableStateOf(false) }
    // Null means no error line is shown below the field.
    val signInError = remember { mutableStateOf<String?>(null) }

    // verticalScroll comes before padding, so the 24 dp margin scrolls along with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // On wide screens the form stops at 480 dp and is centred by the outer column; on narrower
        // ones it fills the width.
        Column(Modifier.widthIn(max = 480.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("You're logged out on this device", style = MaterialTheme.typography.headlineSmall)
            // When ws.me is null the name and handle line is left out.
            ws.me?.let { Text("${it.name} · @${it.handle}", color = Q.colors.inkSoft) }
            Text("Type your 24 recovery words to open your account here again.", color = Q.colors.inkSoft)
            // Every edit also clears signInError, so a message from a failed attempt disappears as
            // soon as the words change.
            OutlinedTextField(
                words.value,
                { words.value = it; signInError.value = null },
                Modifier.fillMaxWidth(),
                label = { Text("Recovery words") },
                minLines = 3,
            )
            signInError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            // The coroutine runs in the composition's scope, so it is cancelled if this screen
            // leaves composition. The old error is cleared before signInAgain starts, and the
            // three MutableStates are passed in, so any writes to them recompose this screen.
            // enabled depends only on the words being non-blank, while busy follows signingIn.
            PrimaryButton(
                "Sign in",
                { scope.launch { signInError.value = null; signInAgain(signingIn, core, words, signInError) } },
                Modifier.fillMaxWidth(),
                enabled = words.value.isNotBlank(),
                busy = signingIn.value,
            )
        }
    }
}
