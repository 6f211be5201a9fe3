/*
 * Builds a scrolling list from the workspace snapshot returned by rememberWorkspace, recomputing
 * its groupings on every recomposition. Root tasks are split by state into an active group and a
 * finished group, and those sections follow any pending approvals. Approve, reject and close
 * actions launch suspend calls on core from a coroutine scope tied to this composition. Taps on
 * titles or cards call nav.open with the chat route and a flag for the expanded layout.
 */
package im.moria.app.feature.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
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
import im.moria.app.model.TaskState
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.theme.forText
import im.moria.app.ui.ApprovalCard
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.TaskCard
import im.moria.app.ui.WindowClass

import kotlinx.coroutines.launch

// The Tasks tab: pending approvals, then open top-level tasks, then finished ones,
// across all conversations. Tapping a card opens its conversation.
@Composable
fun TasksTab() {
    val nav = LocalNav.current
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    val windowClass = LocalWindowClass.current
    // Only the Expanded window class sets this, and it is the second argument of every nav.open
    // call below.
    val twoPane = windowClass == WindowClass.Expanded
    // The sentence closeTask returns, shown above the list until the next close.
    var closeNote by remember { mutableStateOf<String?>(null) }

    val me = ws.me
    val pending = ws.pendingApprovals
    // Child tasks never get their own rows; they appear only inside their parent's card through
    // the subtasks filter.
    val roots = ws.tasks.filter { it.parentId == null }
    // A root task whose state is none of these five is shown in neither section.
    val active = roots.filter {
        it.state == TaskState.Open || it.state == TaskState.InProgress || it.state == TaskState.AwaitingApproval
    }
    val finished = roots.filter {
        it.state == TaskState.Done || it.state == TaskState.Failed
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp),
    ) {
        closeNote?.let { note ->
            item { Text(note, Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
        // The approvals header is dropped when nothing is pending, while the Open quests header
        // below is always emitted.
        if (pending.isNotEmpty()) {
            item { TabHeader(name = "Approvals waiting") }
            // All keys share one LazyColumn, so approval ids and task ids together must be unique
            // across the list.
            items(pending, key = { it.id }) { approval ->
                Column(modifier = Modifier.padding(bottom = 10.dp)) {
                    // An unknown conversation gives an empty, still clickable title rather than
                    // hiding the label.
                    val title = ws.conversation(approval.conversationId)?.title.orEmpty()
                    Text(
                        text = title,
                        style = MaterialTheme.typography.labelMedium.forText(title),
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier
                            .padding(start = 4.dp, bottom = 4.dp)
                            .clickable { nav.open(Route.Chat(approval.conversationId), twoPane) },
                    )
                    ApprovalCard(
                        approval = approval,
                        agentName = ws.nameOf(approval.agentId),
                        canDecide = ws.canDecide(approval),
                        onDecide = { approve -> scope.launch { core.decideApproval(approval.id, approve) } },
                        approverNames = ws.approversOf(approval),
                    )
                }
            }
        }

        item { TabHeader(name = "Open quests") }
        if (active.isEmpty()) item { EmptyHint("No open quests. Sit in a Hall — plain words in chat become intent cards, never surprise jobs.") }
        items(active, key = { it.id }) { task ->
            TaskCard(
                task = task,
                assigneeName = task.assigneeId?.let { ws.nameOf(it) },
                subtasks = ws.tasks.filter { it.parentId == task.id && it.conversationId == task.conversationId },
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .clickable { nav.open(Route.Chat(task.conversationId), twoPane) },
                onClose = if (me != null && task.creatorId == me.id) {
                    { scope.launch { closeNote = core.closeTask(task.id) } }
                } else {
                    null
                },
            )
        }

        if (finished.isNotEmpty()) {
            item { TabHeader(name = "Finished") }
            // Finished cards are built without onClose, so closing is offered only while a task is
            // in the active group.
            items(finished, key = { it.id }) { task ->
                TaskCard(
                    task = task,
                    assigneeName = task.assigneeId?.let { ws.nameOf(it) },
                    subtasks = ws.tasks.filter { it.parentId == task.id && it.conversationId == task.conversationId },
                    modifier = Modifier
                        .padding(bottom = 8.dp)
                        .clickable { nav.open(Route.Chat(task.conversationId), twoPane) },
                )
            }
        }
    }
}

// A section header of the tab.
@Composable
private fun TabHeader(name: String) {
    Text(
        name,
        modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleSmall,
        color = Q.colors.inkSoft,
    )
}

// Soft hint text for an empty section.
@Composable
private fun EmptyHint(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = Q.colors.inkSoft,
    )
}
