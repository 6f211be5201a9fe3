/*
 * The message menu (a bar of quick reactions above the message, a card of actions below it, any
 * tap outside closes it) and the emoji picker with its search.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.AddReaction
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import im.moria.app.core.MoriaCore
import im.moria.app.model.Delivery
import im.moria.app.model.Message
import im.moria.app.model.WorkspaceState
import im.moria.app.theme.Q
import kotlinx.coroutines.CoroutineScope

/** The faces offered in the menu's bar; the rest are in the picker. */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** What the menu offers for [m]. */
internal fun messageActions(
    m: Message,
    ws: State<WorkspaceState>,
    cid: String,
    threads: Boolean,
    core: MoriaCore,
    scope: CoroutineScope,
    reply: MutableState<ReplyTarget?>,
    react: (String, Boolean) -> Unit,
    openThread: () -> Unit,
    openPicker: () -> Unit,
): List<MessageAction> = buildList {
    // Reply is always offered and always comes first, and the list order is the order shown.
    add(MessageAction("Reply", Icons.AutoMirrored.Outlined.Reply, ReplyToMessage(m, ws, reply)))
    // Thread replies are offered only when threads are on, the message is not already in a thread,
    // and it was sent.
    if (threads && m.thread == null && m.delivery == Delivery.Sent) add(MessageAction("Reply in thread", Icons.Outlined.Forum, openThread))
    add(MessageAction("React…", Icons.Outlined.AddReaction, openPicker))
    // Adds one take-back entry for each emoji that the current user has put on this message.
    m.reactions.sentBy(ws.value.me?.id).forEach { e ->
        add(MessageAction("Take back $e", Icons.Outlined.RemoveCircleOutline, RemoveReactionAction(react, e)))
    }
    // Failed messages get both Retry and Delete. Any other unsent state gets only Delete, and sent
    // messages get neither.
    if (m.delivery == Delivery.Failed) add(MessageAction("Retry", Icons.Outlined.Refresh, RetryAction(scope, core, cid, m)))
    if (m.delivery != Delivery.Sent) add(MessageAction("Delete", Icons.Outlined.Delete, DeleteUnsentAction(scope, core, cid, m)))
}

/**
 * Covers the screen with a light dim and lays out two children: the reaction bar and the action
 * card. MessageMenuLayout places them from anchor and alignEnd. The dim layer's pointer handler,
 * keyed on the message id, dismisses on taps outside.
 */
@Composable
internal fun MessageMenu(
    m: Message,
    anchor: IntRect,
    alignEnd: Boolean,
    mine: Set<String>,
    react: (String, Boolean) -> Unit,
    actions: List<MessageAction>,
    onDismiss: () -> Unit,
) {
    // The measure policy is remembered per anchor and alignEnd, so a new one is built only when
    // those change.
    Layout(
        content = {
            Surface(shape = RoundedCornerShape(24.dp), shadowElevation = 6.dp) {
                Row(Modifier.padding(4.dp)) {
                    // Dismisses first, then toggles the reaction: a face already in mine is sent
                    // as false, which takes it back.
                    QUICK_REACTIONS.forEach { e ->
                        EmojiCell(e, e in mine, 22) { onDismiss(); react(e, e !in mine) }
                    }
                }
            }
            Surface(shape = RoundedCornerShape(12.dp), shadowElevation = 6.dp) {
                // IntrinsicSize.Max makes every row as wide as the widest label, and never
                // narrower than 200dp.
                Column(Modifier.width(IntrinsicSize.Max).widthIn(min = 200.dp)) {
                    actions.forEach { a ->
                        Row(
                            Modifier.fillMaxWidth().clickable { onDismiss(); a.onClick() }.padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(a.icon, null, Modifier.size(20.dp))
                            Spacer(Modifier.width(12.dp))
                            Text(a.label)
                        }
                    }
                }
            }
        },
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.08f))
            .pointerInput(m.id, MessageMenuTapDismiss(onDismiss)),
        measurePolicy = remember(anchor, alignEnd) { MessageMenuLayout(anchor, alignEnd) },
    )
}

/** One emoji in a grid or bar, ringed when it is one of your reactions. */
@Composable
internal fun EmojiCell(glyph: String, isMine: Boolean, textSp: Int, onPick: () -> Unit) {
    // The tinted background marks the user's own reactions. textSp is used as sp, and the bar
    // passes 22.
    Box(
        Modifier.padding(2.dp).clip(CircleShape)
            .background(if (isMine) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .clickable(onClick = onPick).padding(4.dp),
        contentAlignment = Alignment.Center,
    ) { Text(glyph, fontSize = textSp.sp) }
}

/** All emoji by group, or the ones a search finds; a pick adds it, or takes back one of [mine]. */
@Composable
internal fun EmojiPicker(mine: Set<String>, react: (String, Boolean) -> Unit, onDismiss: () -> Unit) {
    var query by remember { mutableStateOf("") }
    // Rebuilt when mine changes, so the add or take-back choice uses the current reactions. The
    // dialog closes before react runs.
    val pick = remember(mine) { { e: String -> onDismiss(); react(e, e !in mine) } }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Column(Modifier.padding(12.dp).width(380.dp)) {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text("Search emoji") }, singleLine = true)
                // Only a non-blank query searches; a blank one shows every group.
                val found = if (query.isBlank()) emptyList() else searchEmoji(query)
                if (query.isNotBlank() && found.isEmpty()) Text("No emoji match.", Modifier.padding(12.dp), color = Q.colors.inkSoft)
                // Columns adapt to about 44dp each inside a fixed 320dp height.
                LazyVerticalGrid(GridCells.Adaptive(44.dp), Modifier.height(320.dp)) {
                    if (query.isBlank()) {
                        // Each group adds a full-width header keyed "group:" plus its name, then
                        // its emoji. Every group shares one grid, so emoji keys must be unique
                        // across all groups.
                        EMOJI_GROUPS.forEach { g ->
                            item(key = "group:${g.name}", span = { GridItemSpan(maxLineSpan) }) {
                                Text(g.name, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelMedium)
                            }
                            // The cell content is built once per group and called with each index.
                            val cell = EmojiGridItem(g.emoji, mine, pick)
                            items(
                                g.emoji.size,
                                key = EmojiGridKey(PickerEmoji::emoji, g.emoji),
                                span = EmojiGridSpan({ GridItemSpan(1) }, g.emoji),
                                contentType = EmojiGridContentType(EmojiGridNullContentType, g.emoji),
                            ) { cell(this, it) }
                        }
                    } else {
                        // Search results reuse the same cell builder and keying as the grouped
                        // view, with no headers.
                        val cell = EmojiGridItem(found, mine, pick)
                        items(
                            found.size,
                            key = EmojiGridKey(PickerEmoji::emoji, found),
                            span = EmojiGridSpan({ GridItemSpan(1) }, found),
                            contentType = EmojiGridContentType(EmojiGridNullContentType, found),
                        ) { cell(this, it) }
                    }
                }
            }
        }
    }
}
