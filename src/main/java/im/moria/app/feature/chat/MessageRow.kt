/*
 * One message in the list: sender, the quoted message, the body for its kind, quick answers,
 * reactions, delivery state and the thread link. Swiping the bubble right replies; a right-click or
 * a long press opens the message menu.
 */
package im.moria.app.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.VoicePlayer
import im.moria.app.core.callClock
import im.moria.app.model.ApprovalStatus
import im.moria.app.model.Delivery
import im.moria.app.model.FileKind
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.PrincipalKind
import im.moria.app.model.WorkspaceState
import im.moria.app.openFile
import im.moria.app.theme.Q
import im.moria.app.theme.forText
import im.moria.app.ui.ApprovalCard
import im.moria.app.ui.TaskCard
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Renders one message row. A Notice body returns early as centered small text, with no sender
 * name, swipe, menu, options, reactions or delivery line. Every other kind is placed in a column
 * aligned to the end for the user's own messages and to the start for everyone else's. The quoted
 * message and the body sit inside one swipeable, menu-aware column. Option buttons, reactions,
 * delivery status and the thread link are stacked below that column.
 */
@Composable
internal fun MessageRow(
    m: Message,
    wsState: State<WorkspaceState>,
    cid: String,
    inThread: Boolean,
    quoted: Message?,
    replies: Int,
    reply: MutableState<ReplyTarget?>,
    note: MutableState<String?>,
    react: (String, Boolean) -> Unit,
    onQuote: (String) -> Unit,
    onThread: () -> Unit,
    onMenu: (LayoutCoordinates) -> Unit,
) {
    // Reading through the delegate makes the row recompose when the workspace changes. The State
    // object itself is handed to ReplyToMessage, which is recreated only when m changes.
    val ws by wsState
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val body = m.body
    // Notices skip every line below, so none of the remembered state further down is ever created
    // for them.
    if (body is MessageBody.Notice) {
        Text(body.text, Modifier.fillMaxWidth().padding(8.dp), style = MaterialTheme.typography.bodySmall,
            color = Q.colors.inkSoft, textAlign = TextAlign.Center)
        return
    }
    // The null check matters when both ids are missing. With a null senderId and no signed-in
    // user, null == null would otherwise mark the message as the user's own.
    val mine = m.senderId != null && m.senderId == ws.me?.id
    val agent = ws.kindOf(m.senderId) == PrincipalKind.Agent
    // Holds the bubble's horizontal offset in pixels. The drag handlers update it and the offset
    // modifier reads it.
    val swipe = remember { Animatable(0f) }
    // The reply distance is converted once per composition. At a density of 2.0 it is 128 px. The
    // same value goes to both dragSwipe and settleReplySwipe.
    val threshold = with(LocalDensity.current) { 64.dp.toPx() }
    val onReply = remember(m) { ReplyToMessage(m, wsState, reply) }
    // Set by a long press or by watchSecondaryPress. The LaunchedEffect below consumes it.
    val menuOpen = remember { mutableStateOf(false) }
    // Updated on every layout of the bubble, so the menu is anchored to its latest position.
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The effect reports the bubble's coordinates and then clears the flag, which removes the
    // effect so the next press launches a new one. If the bubble has not been laid out yet, coords
    // is null and onMenu is skipped, but the flag is still cleared.
    if (menuOpen.value) LaunchedEffect(Unit) { coords?.let(onMenu); menuOpen.value = false }

    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // The sender's name is shown only above other people's messages.
        if (!mine) Text(ws.nameOf(m.senderId), style = MaterialTheme.typography.labelSmall, color = Q.colors.inkSoft)
        m.trigger?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = Q.colors.inkSoft) }
        // Task and approval references draw their own card, so they get no bubble background or
        // padding.
        val cardLike = body is MessageBody.TaskRef || body is MessageBody.ApprovalRef
        // The offset comes first so the quote and the body slide together. Each pointerInput is
        // keyed by m.id, so its handler restarts when the row is reused for a different message.
        // The bubble is then capped at 560 dp wide.
        Column(
            Modifier
                .offset { IntOffset(swipe.value.roundToInt(), 0) }
                .onGloballyPositioned { coords = it }
                .pointerInput(m.id) { awaitPointerEventScope { watchSecondaryPress(menuOpen) } }
                .pointerInput(m.id) { detectTapGestures(onLongPress = { menuOpen.value = true }) }
                .pointerInput(m.id) {
                    // Each horizontal delta launches dragSwipe with the threshold. Releasing hands
                    // the offset to settleReplySwipe along with the reply callback. A cancelled
                    // drag goes to resetSwipe instead.
                    detectHorizontalDragGestures(
                        onDragEnd = { scope.launch { settleReplySwipe(swipe, threshold, onReply) } },
                        onDragCancel = { scope.launch { resetSwipe(swipe) } },
                    ) { _, dx -> scope.launch { dragSwipe(swipe, dx, threshold) } }
                }
                .widthIn(max = 560.dp)
                .then(if (cardLike) Modifier else bubble(mine, agent)),
        ) {
            // A quoted message that is not text reads "A message". Tapping the quote passes its id
            // to onQuote.
            quoted?.let { q ->
                val qText = (q.body as? MessageBody.Text)?.text ?: "A message"
                Column(
                    Modifier.padding(bottom = 6.dp).clip(RoundedCornerShape(8.dp))
                        .background(Q.colors.code).clickable { onQuote(q.id) }.padding(8.dp, 4.dp),
                ) {
                    Text(ws.nameOf(q.senderId), style = MaterialTheme.typography.labelSmall)
                    Text(qText, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                }
            }
            MessageBodyView(m, body, ws, cid, note)
        }
        // The handler is remembered per message, so every option button shares one instance.
        if (m.options.isNotEmpty()) {
            val answer = remember(m) { OptionHandler(scope, core, cid, m) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                m.options.forEach { o ->
                    val label = if (m.choice == o.id || m.choice == o.label) "✓ ${o.label}" else o.label
                    if (o.recommended) Button({ answer(o) }, enabled = m.choice == null) { Text(label) }
                    else OutlinedButton({ answer(o) }, enabled = m.choice == null) { Text(label) }
                }
            }
        }
        // The current user's id may be null here; Reactions compares against it as given.
        if (m.reactions.isNotEmpty()) Reactions(m, ws.me?.id, react)
        // A sent message shows no status line. A failed one offers retry and delete, each built
        // from the scope, core, conversation id and message.
        when (m.delivery) {
            Delivery.Sending -> Text("Sending…", style = MaterialTheme.typography.labelSmall, color = Q.colors.inkSoft)
            Delivery.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Not sent", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                TextButton(RetryAction(scope, core, cid, m)) { Text("Retry") }
                TextButton(DeleteUnsentAction(scope, core, cid, m)) { Text("Delete") }
            }
            Delivery.Sent -> Unit
        }
        // Hidden inside a thread view and when there are no replies. The label reads "1 reply" or,
        // for example, "3 replies".
        if (replies > 0 && !inThread) {
            TextButton(onThread) { Text(if (replies == 1) "1 reply" else "$replies replies") }
        }
    }
}

/**
 * The user's own messages take the first branch even when the sender is an agent. The padding is
 * applied after the clip and background, so it falls inside the colored shape.
 */
@Composable
private fun bubble(mine: Boolean, agent: Boolean): Modifier {
    val shape = RoundedCornerShape(16.dp)
    val c = Q.colors
    return when {
        mine -> Modifier.clip(shape).background(MaterialTheme.colorScheme.primaryContainer)
        agent -> Modifier.clip(shape).background(c.bubbleAgent).border(BorderStroke(1.dp, c.bubbleAgentBorder), shape)
        else -> Modifier.clip(shape).background(c.bubbleOther)
    }.padding(horizontal = 12.dp, vertical = 8.dp)
}

/** What the message carries, drawn for its kind. */
@Composable
private fun MessageBodyView(m: Message, body: MessageBody, ws: WorkspaceState, cid: String, note: MutableState<String?>) {
    // This body view keeps its own scope for the launches below, separate from the row's scope.
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    when (body) {
        is MessageBody.Text -> {
            // Text from an agent sender gets the agent text color. Everyone else's text uses the
            // surrounding content color.
            val color = if (ws.kindOf(m.senderId) == PrincipalKind.Agent) Q.colors.bubbleAgentText else LocalContentColor.current
            Text(body.text, style = MaterialTheme.typography.bodyMedium.forText(body.text), color = color)
        }
        is MessageBody.TaskRef -> ws.task(body.taskId)?.let { task ->
            val me = ws.me
            TaskCard(
                task = task,
                assigneeName = task.assigneeId?.let { ws.nameOf(it) },
                subtasks = ws.tasks.filter { it.parentId == task.id },
                onClose = if (me != null && task.creatorId == me.id) {
                    { scope.launch { note.value = core.closeTask(task.id) } }
                } else null,
            )
        } ?: Text("A task that is no longer here", color = Q.colors.inkSoft)
        is MessageBody.ApprovalRef -> ws.approval(body.approvalId)?.let { ap ->
            val decide = remember { ApprovalHandler(scope, core) }
            // Only pending approvals show the decision card. Any settled status other than
            // Approved reads as "denied".
            if (ap.status == ApprovalStatus.Pending) {
                ApprovalCard(
                    approval = ap,
                    agentName = ws.nameOf(ap.agentId),
                    canDecide = ws.canDecide(ap),
                    onDecide = { ok -> decide(ap.id, ok) },
                    approverNames = ws.approversOf(ap),
                )
            } else {
                Text("${ap.action}: ${if (ap.status == ApprovalStatus.Approved) "approved" else "denied"}", color = Q.colors.inkSoft)
            }
        } ?: Text("An approval that is no longer here", color = Q.colors.inkSoft)
        is MessageBody.Notice -> Text(body.text)
        is MessageBody.File -> Column {
            // The trailing Unit makes open a () -> Unit rather than a lambda returning the Job,
            // which is the type clickable needs. A load that returns null reports failure. A voice
            // note goes to VoicePlayer and any other kind goes to openFile. If either returns
            // false, note says no app can open it; on success note is cleared.
            val open = {
                scope.launch {
                    val bytes = core.loadFile(cid, m.id)
                    note.value = when {
                        bytes == null -> "That file couldn't be loaded."
                        body.kind == FileKind.Voice && VoicePlayer.play(m.id, bytes, body.mime) -> null
                        body.kind != FileKind.Voice && openFile(bytes, body.name, body.mime) -> null
                        else -> "There's no app on this device to open it."
                    }
                }
                Unit
            }
            Row(Modifier.clickable(onClick = open), verticalAlignment = Alignment.CenterVertically) {
                val icon = when (body.kind) {
                    FileKind.Photo -> Icons.Outlined.Image
                    FileKind.Video -> Icons.Outlined.Movie
                    FileKind.Voice -> Icons.Outlined.Mic
                    FileKind.File -> Icons.Outlined.AttachFile
                }
                Icon(icon, null)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(if (body.kind == FileKind.Voice) "Voice note" else body.name, style = MaterialTheme.typography.bodyMedium)
                    // A duration, when present, is shown as a clock via callClock; otherwise the
                    // size is shown.
                    val detail = body.durationMs?.let { callClock(it) } ?: sizeLabel(body.size)
                    Text(detail, style = MaterialTheme.typography.labelSmall, color = Q.colors.inkSoft)
                }
            }
            (body.caption ?: body.transcript)?.let { Text(it, style = MaterialTheme.typography.bodyMedium.forText(it)) }
        }
        is MessageBody.Call -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(if (body.video) Icons.Outlined.Videocam else Icons.Outlined.Call, null)
            Spacer(Modifier.width(8.dp))
            Text(body.text)
        }
    }
}

/**
 * Uses 1024 steps with integer division below a megabyte. For example, 500 gives "500 B", 1536
 * gives "1 KB" and 1572864 gives "1.5 MB".
 */
private fun sizeLabel(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> "%.1f MB".format(bytes / (1024.0 * 1024))
}

/** Up to [MAX_FACES] reaction chips; your own take back, others' add yours. */
@Composable
private fun Reactions(m: Message, me: String?, react: (String, Boolean) -> Unit) {
    // The user's own emoji come from sentBy, and each chip checks membership in them to pick its
    // style and action.
    val mine = m.reactions.sentBy(me)
    Row(
        Modifier.padding(top = 2.dp).semantics { contentDescription = reactionsLabel(m.reactions) },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Only the first MAX_FACES reactions get chips, in list order. Each chip shows the emoji
        // and its sender count.
        m.reactions.take(MAX_FACES).forEach { r ->
            val own = r.emoji in mine
            // Tapping your own chip goes through RemoveReactionAction. Tapping anyone else's calls
            // react with true. Only your own chips get the extra take-back semantics.
            Surface(
                onClick = if (own) RemoveReactionAction(react, r.emoji) else ({ react(r.emoji, true) }),
                shape = RoundedCornerShape(12.dp),
                color = if (own) MaterialTheme.colorScheme.secondaryContainer else Q.colors.card,
                border = BorderStroke(1.dp, if (own) MaterialTheme.colorScheme.secondary else Q.colors.border),
                modifier = if (own) Modifier.semantics(properties = TakeBackContentDescription(r.emoji)) else Modifier,
            ) { Text("${r.emoji} ${r.senders.size}", Modifier.padding(horizontal = 8.dp, vertical = 2.dp)) }
        }
        // The rest are counted, not drawn. For example, 8 reactions with a limit of 6 show "+2".
        if (m.reactions.size > MAX_FACES) Text("+${m.reactions.size - MAX_FACES}", color = Q.colors.inkSoft)
    }
}
