/*
 * Sends a problem report: what the person writes, the app details and, after a crash, the stored
 * crash text. Everything that is sent is shown first. It is posted as JSON to the directory; where
 * there is none, or sending fails, the details can be copied instead.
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import im.moria.app.SharedComposables
import im.moria.app.Feedback
import im.moria.app.LocalCore
import im.moria.app.core.net.httpRequest
import im.moria.app.core.plainError
import im.moria.app.nav.LocalNav
import im.moria.app.nowMillis
import im.moria.app.theme.Q
import im.moria.app.ui.CopyBlock
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Where reports go, under the directory's address. */
internal const val REPORT_PATH = "/v1/reports"

/**
 * afterCrash decides whether a stored crash is looked up and whether the crash notice shows. The
 * form is otherwise the same. The screen has three states: filling in, failed (Try again and Copy
 * details replace Send) and sent.
 */
@Composable
fun ReportProblemScreen(afterCrash: Boolean) {
    val core = LocalCore.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    @Suppress("DEPRECATION")
    val clipboard = LocalClipboardManager.current
    // Looked up once when the screen is first composed. It stays null when afterCrash is false or
    // Feedback.crashes.current gives nothing, and then the crash switch is not shown.
    val crash = remember { if (afterCrash) Feedback.crashes.current(nowMillis()) else null }
    var what by remember { mutableStateOf("") }
    // Starts on only when there is a crash, and the switch that changes it exists only then, so
    // withCrash being true means crash is set.
    var withCrash by remember { mutableStateOf(crash != null) }
    var busy by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    // Set when sending failed: Try again and Copy details take the Send button's place.
    var failed by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val directory = core.directoryUrl

    // Rebuilt on each composition from the current text and switch, so the preview follows every
    // keystroke. Sections are joined by blank lines, and an empty description or an excluded crash
    // adds nothing.
    val details = buildString {
        append(Feedback.appDetails())
        if (what.isNotBlank()) append("\n\n").append(what.trim())
        if (withCrash && crash != null) append("\n\n").append(crash.text)
    }

    fun send() = scope.launch {
        busy = true
        error = null
        val body = buildJsonObject {
            put("app", Feedback.appDetails())
            put("text", what.trim())
            if (withCrash && crash != null) put("crash", crash.text)
        }.toString()
        // The non-null assertion relies on send being reached only from Send, which shows only
        // when directory is set, or from Try again, which needs failed, and failed is set only by
        // an earlier send.
        runCatching { httpRequest("POST", directory!!.trimEnd('/') + REPORT_PATH, mapOf("content-type" to "application/json"), body) }
            .onSuccess { r ->
                if (r.status in 200..299) {
                    sent = true
                    // The stored crash is cleared only when it went out with this report. Sending
                    // with the switch off keeps it for later.
                    if (withCrash) Feedback.crashes.clear()
                } else error = "Couldn't send the report. Try again, or copy the details and send them another way."
            }
            .onFailure { error = plainError(it) }
        // After any unsuccessful attempt, Send gives way to Try again and Copy details. It stays
        // gone even when typing clears the error text.
        failed = !sent
        busy = false
    }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "Report a problem", onBack = { nav.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (sent) {
                Text("Sent. Thank you.")
                PrimaryButton("Done", { nav.pop() }, Modifier.fillMaxWidth())
                // Returns from the Column lambda so nothing else is drawn once the report is sent.
                return@Column
            }
            if (afterCrash) Text("Moria closed unexpectedly last time. The report below says where.", color = Q.colors.inkSoft)
            OutlinedTextField(what, { what = it; error = null }, Modifier.fillMaxWidth(), label = { Text("What went wrong?") }, minLines = 3)
            if (crash != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Include the crash report", Modifier.weight(1f))
                    Switch(checked = withCrash, onCheckedChange = { withCrash = it })
                }
            }
            Text("This is everything that's sent:", style = MaterialTheme.typography.labelLarge, color = Q.colors.inkSoft)
            CopyBlock(details)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            if (failed) {
                Row {
                    TextButton(onClick = { send() }, enabled = !busy, content = SharedComposables.tryAgain)
                    // Copies the same text shown in the preview above.
                    TextButton(onClick = { clipboard.setText(AnnotatedString(details)) }, content = SharedComposables.copyDetails)
                }
            }
            if (directory == null) {
                Text("Reports can't be sent from here. Copy the details and send them to the people who run your Moria.",
                    color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
            } else if (!failed) {
                PrimaryButton("Send", {
                    // A report needs a description or the crash. With the crash included, the
                    // description may be empty and is sent as empty text.
                    if (what.isBlank() && !withCrash) error = "Tell us what went wrong."
                    else send()
                }, Modifier.fillMaxWidth(), busy = busy)
            }
        }
    }
}
