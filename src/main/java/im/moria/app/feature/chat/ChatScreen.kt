/*
 * One conversation, or one thread of it: the top bar, the working and typing lines, the messages
 * newest first in a reversed list, the message menu and emoji picker over them, and the composer.
 * Every action goes to the core; what it changes comes back through the workspace state.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.roundToIntRect
import im.moria.app.LocalCore
import im.moria.app.model.Message
import im.moria.app.model.TaskState
import im.moria.app.model.WorkspaceState
import im.moria.app.model.canCall
import im.moria.app.model.progressLabel
import im.moria.app.model.stalledLabel
import im.moria.app.model.workingTasks
import im.moria.app.model.workingTitle
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.nowMillis
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.QTopBar
import im.moria.app.ui.WindowClass
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A conversation, or with [threadRoot] the thread under that message. */
@Composable
fun ChatScreen(conversationId: String, threadRoot: String? = null) {
    // Keyed, so a two-pane switch to another chat starts from fresh state.
    key(conversationId, threadRoot) { ChatContent(conversationId, threadRoot) }
}

/**
 * Builds the whole chat view from workspace state. The reply target, the error note, the open menu
 * and the emoji picker are the only local state.
 */
@Composable
private fun ChatContent(cid: String, threadRoot: String?) {
    val core = LocalCore.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val wsState = rememberWorkspace()
    val ws by wsState
    val twoPane = LocalWindowClass.current == WindowClass.Expanded
    // When the workspace has no such conversation nothing is drawn, and none of the effects below
    // run.
    val conv = ws.conversation(cid) ?: return

    val all = ws.messages[cid].orEmpty()
    // The main view leaves thread replies to their thread; a thread shows its root and replies.
    val shown = if (threadRoot == null) all.filter { it.thread == null }
    else all.filter { it.id == threadRoot || it.thread == threadRoot }
    // A reversed view of shown, so index 0 is the newest message. With reverseLayout, that row
    // sits at the bottom.
    val newestFirst = shown.asReversed()
    val listState = rememberLazyListState()
    // reply and note are passed as states into MessageRow, messageActions and Composer, so any of
    // them can set a reply target or an error.
    val reply = remember { mutableStateOf<ReplyTarget?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    // Holds the message and its row bounds in the root Box's coordinates, so the menu anchors
    // inside this screen.
    var menu by remember { mutableStateOf<Pair<Message, IntRect>?>(null) }
    var picker by remember { mutableStateOf<Message?>(null) }
    // Null until the first layout. A menu request before then opens nothing, because onMenu needs
    // root.
    var root by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val me = ws.me?.id
    // Curried: react(m) gives the (emoji, add) handler for message m, which launches core.react.
    val react = { m: Message -> { emoji: String, add: Boolean -> scope.launch { core.react(cid, m.id, emoji, add) }; Unit } }

    // Keyed on the loaded count, so reads are marked on entry and again whenever messages arrive
    // or older pages load.
    LaunchedEffect(all.size) { core.markRead(cid) }
    // A new latest message shows when you sent it, or when the list was already at the latest.
    val newest = newestFirst.firstOrNull()
    // Keyed on the newest id. Index 0 or 1 counts as at the latest: a reader at row 5 stays put
    // when someone else posts, and the jump button stays up.
    LaunchedEffect(newest?.id) { if (newest?.senderId == me || listState.firstVisibleItemIndex <= 1) ScrollToTopAction(listState)() }
    // In the reversed list the last index is the oldest loaded message, so this is true when it is
    // on screen. An empty list compares null with -1, giving false.
    val atOldest by remember {
        derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 }
    }
    // Older pages load only in the main view. Keying on all.size asks again after a page arrives
    // while still at the oldest; a page that adds nothing does not rerun it.
    LaunchedEffect(atOldest, all.size) { if (atOldest && threadRoot == null) core.loadOlder(cid) }
    // True while an agent reports progress or a task in this chat is in progress.
    val ticking = ws.progress[cid].orEmpty().isNotEmpty() ||
        ws.tasks.any { it.conversationId == cid && it.state == TaskState.InProgress }
    // The loop runs only while ticking. When ticking turns false the producer restarts, skips the
    // loop and leaves now at its last tick.
    val now by produceState(nowMillis(), ticking) { while (ticking) { value = nowMillis(); delay(1000) } }

    // The root's coordinates become the frame for menu anchors.
    Box(Modifier.fillMaxSize().onGloballyPositioned { root = it }) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    if (threadRoot == null) QTopBar(title = conv.title, onBack = { nav.pop() })
                    else QTopBar(title = "Thread", sub = conv.title, onBack = { nav.pop() })
                }
                // Call buttons appear only when the workspace allows a call in this conversation.
                if (ws.canCall(conv)) {
                    IconButton({ scope.launch { startVoiceCall(core, cid) } }) { Icon(Icons.Outlined.Call, "Call") }
                    IconButton({ scope.launch { startVideoCall(core, cid) } }) { Icon(Icons.Outlined.Videocam, "Video call") }
                }
                IconButton({ nav.open(Route.ChatMembers(cid), twoPane) }) { Icon(Icons.Outlined.Group, "Members") }
            }
            StatusLines(ws, cid, now)
            // Weighted, so the list fills the space between the status lines and the composer.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    reverseLayout = true,
                    contentPadding = PaddingValues(12.dp),
                ) {
                    // Rows are only messages, so a row's index is the message's index in newestFirst.
                    items(
                        newestFirst.size,
                        key = MessageListKey({ _, m -> (m as Message).id }, newestFirst),
                        contentType = MessageListContentType(newestFirst),
                    ) { i ->
                        val m = newestFirst[i]
                        // quoted searches all, not shown, so a quoted message outside the current
                        // filter still resolves if it is loaded; otherwise it is null. Reply
                        // counts are computed only in the main view. onMenu turns the row's
                        // coordinates into a rectangle in root space.
                        MessageRow(
                            m = m,
                            wsState = wsState,
                            cid = cid,
                            inThread = threadRoot != null,
                            quoted = m.inReplyTo?.let { id -> all.firstOrNull { it.id == id } },
                            replies = if (threadRoot == null) all.count { it.thread == m.id } else 0,
                            reply = reply,
                            note = note,
                            react = react(m),
                            onQuote = ScrollToMessageAction(newestFirst, scope, listState),
                            onThread = OpenThread(nav, cid, m, twoPane),
                            onMenu = { c -> root?.let { menu = m to it.localBoundingBoxOf(c).roundToIntRect() } },
                        )
                    }
                }
                // True as soon as the newest row is off the first position, so the jump button can
                // show while a new message still auto-scrolls.
                val away by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
                if (away) {
                    SmallFloatingActionButton(
                        { scope.launch { ScrollToTopAction(listState)() } },
                        Modifier.align(Alignment.BottomEnd).padding(12.dp),
                    ) { Icon(Icons.Outlined.KeyboardArrowDown, "Jump to latest") }
                }
            }
            // Errors set through note show above the composer.
            note.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
            Composer(core, scope, conv, ws, threadRoot, reply, note)
        }
        // Drawn over the list inside the root Box. Your own messages align the menu to the end.
        menu?.let { (m, anchor) ->
            MessageMenu(
                m = m,
                anchor = anchor,
                alignEnd = m.senderId == me,
                mine = m.reactions.sentBy(me),
                react = react(m),
                actions = messageActions(m, wsState, cid, threadRoot == null, core, scope, reply, react(m),
                    OpenThread(nav, cid, m, twoPane), { picker = m }),
                onDismiss = { menu = null },
            )
        }
        // Opened from the menu's action that sets picker, and closed by clearing it.
        picker?.let { m -> EmojiPicker(m.reactions.sentBy(me), react(m)) { picker = null } }
    }
}

/** Working tasks, agents' progress, who is typing and approvals waiting on you. */
@Composable
private fun StatusLines(ws: WorkspaceState, cid: String, now: Long) {
    // Nothing is drawn unless at least one of the four lists or counts is non-empty.
    val working = workingTasks(ws.tasks, cid, now)
    val progress = ws.progress[cid].orEmpty()
    // Your own id is removed before names are looked up.
    val typing = ws.typing[cid].orEmpty().filter { it != ws.me?.id }.map { ws.nameOf(it) }
    val waiting = ws.waitingOnMe(cid)
    if (working.isEmpty() && progress.isEmpty() && typing.isEmpty() && waiting == 0) return
    Surface(color = Q.colors.strip, contentColor = Q.colors.stripInk, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
            val small = MaterialTheme.typography.bodySmall
            if (working.isNotEmpty()) {
                Text(workingTitle(working), style = MaterialTheme.typography.labelLarge)
                working.forEach { t -> Text(listOfNotNull(t.title, t.stalledLabel(now)).joinToString(" · "), style = small) }
            }
            progress.forEach { (agentId, p) -> Text(progressLabel(ws.nameOf(agentId), p, now), style = small) }
            if (typing.isNotEmpty()) {
                // ["Ann"] gives "Ann is typing…"; ["Ann","Bo","Cy"] gives "Ann and Bo and Cy are
                // typing…".
                Text(typing.joinToString(" and ") + if (typing.size == 1) " is typing…" else " are typing…", style = small)
            }
            // One waiting approval uses the singular text; any larger count uses the plural.
            if (waiting > 0) Text(if (waiting == 1) "1 approval is waiting for you" else "$waiting approvals are waiting for you", style = small)
        }
    }
}
