/*
 * The message box under a chat: the reply chip, the @-mention list, attach, the voice-note mic and
 * send. Enter sends, and the paste shortcut with a file on the clipboard sends that file.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import im.moria.app.PickedFile
import im.moria.app.RecordedVoice
import im.moria.app.VoiceRecorder
import im.moria.app.core.MoriaCore
import im.moria.app.core.OutgoingFile
import im.moria.app.model.Conversation
import im.moria.app.model.FileKind
import im.moria.app.model.PrincipalKind
import im.moria.app.model.WorkspaceState
import im.moria.app.platformFileClipboard
import im.moria.app.rememberAttachPickers
import im.moria.app.theme.Q
import im.moria.app.ui.EgressChip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the draft text, the attach and upload flags, the recorder and the recording state. The
 * reply and note states belong to the caller, which reads them as well. All network work goes
 * through core in the caller's scope.
 */
@Composable
internal fun Composer(
    core: MoriaCore,
    scope: CoroutineScope,
    conv: Conversation,
    ws: WorkspaceState,
    thread: String?,
    reply: MutableState<ReplyTarget?>,
    note: MutableState<String?>,
) {
    val cid = conv.id
    // The draft is a TextFieldValue and not a String because mentionQuery and withMention need the
    // cursor position.
    var text by remember { mutableStateOf(TextFieldValue("")) }
    var attaching by remember { mutableStateOf(false) }
    var uploading by remember { mutableStateOf(false) }
    val recorder = remember { VoiceRecorder() }
    // Null means no recording is running. A non-null value swaps the mic for the stop button and
    // shows the recording line.
    val recordingSince = remember { mutableStateOf<Long?>(null) }
    val recordNote = remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }

    // Trims the draft, and a blank draft sends nothing. The field, the reply chip and the note are
    // cleared before the launch, so the UI resets before core.sendMessage finishes. Errors from
    // that call are not caught here.
    fun send() {
        val t = text.text.trim()
        if (t.isEmpty()) return
        // The reply id is read here because the next lines clear reply, and the message still has
        // to carry it.
        val to = reply.value?.id
        text = TextFieldValue("")
        reply.value = null
        note.value = null
        scope.launch { core.sendMessage(cid, t, to, thread) }
    }
    // Sets uploading for the whole call. runCatching turns a failure into the note text, with a
    // fallback sentence when the exception has no message, so uploading is reset on both paths.
    fun sendFile(f: OutgoingFile) {
        scope.launch {
            uploading = true
            runCatching { core.sendFile(cid, f) }
                .onSuccess { reply.value = null }
                .onFailure { note.value = it.message ?: "That file couldn't be sent." }
            uploading = false
        }
    }
    // The file kind comes from the MIME prefix. "image/png" gives Photo, "video/mp4" gives Video,
    // and "application/pdf" or an empty type gives File. The reply id is read at call time.
    val sendPicked = { f: PickedFile ->
        val kind = when {
            f.mime.startsWith("image/") -> FileKind.Photo
            f.mime.startsWith("video/") -> FileKind.Video
            else -> FileKind.File
        }
        sendFile(OutgoingFile(f.bytes, f.name, f.mime, kind, inReplyTo = reply.value?.id, thread = thread))
    }
    // Every voice note gets the fixed name "Voice note" and keeps the recorder's MIME type and
    // duration.
    val sendVoice = { v: RecordedVoice ->
        sendFile(OutgoingFile(v.bytes, "Voice note", v.mime, FileKind.Voice, v.durationMs, inReplyTo = reply.value?.id, thread = thread))
    }
    // Remembered once, so the DisposableEffect key and the key handler both see one stable
    // instance. The clipboard is read on the IO dispatcher. A null result sends nothing, and a
    // failure puts its message into the note.
    val pasteFile = remember {
        {
            scope.launch {
                runCatching { withContext(Dispatchers.IO) { platformFileClipboard.read() } }
                    .onSuccess { it?.let(sendPicked) }
                    .onFailure { note.value = it.message }
            }
            // Makes the lambda return Unit instead of the Job from launch, so it fits a () -> Unit
            // handler.
            Unit
        }
    }
    // While this composer is in composition, pasteFile is installed as the global FilePasteHook
    // handler. The returned FilePasteHookDisposable, built from the same handler, is the effect's
    // dispose result.
    DisposableEffect(pasteFile) {
        FilePasteHook.handler = pasteFile
        FilePasteHookDisposable(pasteFile)
    }
    // Built once from send, the clipboard and pasteFile. It is attached through onPreviewKeyEvent,
    // so it sees keys before the text field does.
    val keys = remember { ComposerKeyHandler({ send() }, platformFileClipboard, pasteFile) }
    val pickers = rememberAttachPickers(sendPicked)

    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        // The chip shows only while a reply target is set. The close button clears the target, and
        // the next message is then sent without it.
        reply.value?.let { r ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Replying to ${r.who}", style = MaterialTheme.typography.labelMedium)
                    // The quoted text is skipped when empty and cut to one line.
                    if (r.text.isNotEmpty()) Text(r.text, style = MaterialTheme.typography.bodySmall, color = Q.colors.inkSoft, maxLines = 1)
                }
                IconButton({ reply.value = null }) { Icon(Icons.Outlined.Close, "Cancel reply") }
            }
        }
        // Recomputed from the draft on every change. The list appears only while the cursor sits
        // inside an @word.
        val query = mentionQuery(text)
        if (query != null) {
            // Case-insensitive prefix match on the handle or the detail. A bare "@" gives the
            // query "", which matches every pick.
            val picks = mentionPicks(conv, ws).filter {
                it.handle.startsWith(query, ignoreCase = true) || it.detail.startsWith(query, ignoreCase = true)
            }
            // A pick rewrites the @word into the full handle and then requests focus back, so
            // typing continues in the field. No list is drawn when nothing matches.
            if (picks.isNotEmpty()) MentionList(picks) { p -> text = withMention(text, query, p.handle); focus.requestFocus() }
        }
        (recordNote.value ?: recordingSince.value?.let { "Recording… tap stop to send." })?.let {
            // recordNote wins over the recording line, so a recorder message hides "Recording…".
            Text(it, Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.bodySmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ attaching = true }) { Icon(Icons.Outlined.AttachFile, "Attach") }
            OutlinedTextField(
                text,
                { text = it },
                Modifier.weight(1f).focusRequester(focus).onPreviewKeyEvent(keys),
                placeholder = { Text(if (thread == null) "Message" else "Reply in thread") },
                maxLines = 6,
            )
            // The same slot holds either the mic or the stop button, chosen by whether
            // recordingSince is set.
            if (recordingSince.value == null) {
                IconButton({ scope.launch { startRecording(recorder, recordNote, recordingSince) } }) { Icon(Icons.Outlined.Mic, "Record a voice note") }
            } else {
                // Stopping hands the recording to sendVoice, which attaches the current reply and
                // thread.
                IconButton({ scope.launch { stopRecordingAndSend(recorder, sendVoice, recordingSince, recordNote) } }) {
                    Icon(Icons.Outlined.Stop, "Stop and send")
                }
            }
            // Enabled by the same non-blank test that send() applies after trimming.
            IconButton(::send, enabled = text.text.isNotBlank()) { Icon(Icons.AutoMirrored.Outlined.Send, "Send") }
        }
    }
    // The panel stays open until an upload finishes or it is dismissed. The uploading flag is
    // passed in so the panel can show the upload.
    if (attaching) {
        AttachPanel(pickers, uploading, onUploaded = { attaching = false }, onPicked = sendPicked, onDismiss = { attaching = false })
    }
}

/** Cmd+V on a Mac, Ctrl+V elsewhere, as it goes down. */
internal fun KeyEvent.isPasteShortcut(): Boolean =
    type == KeyEventType.KeyDown && key == Key.V && if (isMac) isMetaPressed else isCtrlPressed

/**
 * Read once, when the file's statics load. A missing os.name becomes "", which fails the test, and
 * "Mac OS X" passes it.
 */
private val isMac = System.getProperty("os.name").orEmpty().startsWith("Mac")

/** The people and agents of [conv] that can be mentioned, you left out. */
private fun mentionPicks(conv: Conversation, ws: WorkspaceState): List<MentionPick> =
    conv.personIds.filter { it != ws.me?.id }.mapNotNull(ws::person).map { MentionPick(it.id, it.handle, PrincipalKind.Human, it.name) } +
        conv.agentIds.mapNotNull(ws::agent).map {
            // An agent's handle is its name with the spaces removed: "Build Bot" becomes
            // "BuildBot", with the detail "Build Bot · run by" and then its owner's name.
            MentionPick(it.id, it.name.replace(" ", ""), PrincipalKind.Agent, "${it.name} · run by ${ws.ownerName(it)}", it.egress)
        }

/** The word being typed after an "@" at the cursor, or null when the cursor is not in one. */
private fun mentionQuery(v: TextFieldValue): String? {
    // Takes the text before the cursor, with the cursor clamped into the text's bounds.
    val before = v.text.substring(0, v.selection.start.coerceIn(0, v.text.length))
    val at = before.lastIndexOf('@')
    // The @ must start the text or follow whitespace, so "me@x" gives null while "hi @x" does not.
    if (at < 0 || (at > 0 && !before[at - 1].isWhitespace())) return null
    // The query may not contain whitespace. "hi @an" with the cursor at the end gives "an", and
    // "@an b" gives null.
    return before.substring(at + 1).takeIf { q -> q.none { it.isWhitespace() } }
}

private fun withMention(v: TextFieldValue, query: String, handle: String): TextFieldValue {
    // This assumes the query sits just before the cursor, as mentionQuery found it. For "hi @an"
    // with the cursor at 6 and the query "an", start is 3, the text becomes "hi @anna " and the
    // cursor moves to 3+4+2 = 9, after the space.
    val end = v.selection.start
    val start = end - query.length - 1
    val text = v.text.replaceRange(start, end, "@$handle ")
    return TextFieldValue(text, TextRange(start + handle.length + 2))
}

@Composable
private fun MentionList(picks: List<MentionPick>, onPick: (MentionPick) -> Unit) {
    Surface(shape = MaterialTheme.shapes.medium, shadowElevation = 4.dp, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // The height is capped at 220dp, and longer lists scroll inside it.
        LazyColumn(Modifier.heightIn(max = 220.dp)) {
            // Rows are keyed by pick id, which must be unique like any lazy key. Each row's
            // content type comes from DefaultContentType, which answers null.
            items(picks.size, key = { picks[it].id }, contentType = ItemContentTypeAt(DefaultContentType, picks)) { i ->
                val p = picks[i]
                Row(
                    Modifier.fillMaxWidth().clickable { onPick(p) }.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("@${p.handle}", style = MaterialTheme.typography.bodyMedium)
                        Text(p.detail, style = MaterialTheme.typography.bodySmall, color = Q.colors.inkSoft)
                    }
                    // The chip shows only when the pick carries an egress. Person picks are built
                    // without one.
                    p.egress?.let { EgressChip(it) }
                }
            }
        }
    }
}
