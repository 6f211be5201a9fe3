/*
 * The cards of the Tasks tab: a task with its subtasks, and an approval an agent waits for.
 */
package im.moria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.model.Approval
import im.moria.app.model.Risk
import im.moria.app.model.Task
import im.moria.app.model.TaskState
import im.moria.app.theme.Q

/** Title and state, who does it, its note and progress, and its subtasks; Close only with [onClose]. */
@Composable
fun TaskCard(
    task: Task,
    assigneeName: String?,
    subtasks: List<Task>,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
) {
    // Every part goes into one Panel column, so the parts stack top to bottom in this order.
    Panel(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the title take the width left over, which keeps the state label at
            // the right edge.
            Text(task.title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Text(task.state.label, color = stateColor(task.state), style = MaterialTheme.typography.labelMedium)
        }
        // With a null assignee there is no line here.
        if (assigneeName != null) {
            Text(assigneeName, color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
        }
        // A note that is empty or only whitespace adds nothing.
        if (task.note.isNotBlank()) {
            Text(task.note, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium)
        }
        // The progress value is a whole percent, clamped before scaling: 150 draws 1.0, -5 draws
        // 0.0 and 40 draws 0.4. Null progress draws no bar.
        task.progress?.let { p ->
            LinearProgressIndicator(
                progress = { p.coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }
        // Subtasks show in the order given, each with its own state colour. An empty list adds no
        // rows.
        for (s in subtasks) {
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("· " + s.title, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                Text(s.state.label, color = stateColor(s.state), style = MaterialTheme.typography.labelSmall)
            }
        }
        // Align End is available because this runs in the Panel's ColumnScope. Without onClose the
        // card has no button.
        if (onClose != null) {
            TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) { Text("Close") }
        }
    }
}

/** What the agent asks to do and how risky it is; Approve and Reject only when [canDecide]. */
@Composable
fun ApprovalCard(
    approval: Approval,
    agentName: String,
    canDecide: Boolean,
    onDecide: (Boolean) -> Unit,
    approverNames: String,
    modifier: Modifier = Modifier,
) {
    Panel(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The action takes the leftover width, so the risk label stays right-aligned.
            Text(approval.action, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            // Only Risk.Low is muted; every other risk uses the needs colour.
            Text(
                approval.risk.label,
                color = if (approval.risk == Risk.Low) Q.colors.inkSoft else Q.colors.needs,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(agentName, color = Q.colors.agent, style = MaterialTheme.typography.bodySmall)
        // A non-blank preview goes in a monospace box with the code background.
        if (approval.preview.isNotBlank()) {
            Text(
                approval.preview,
                Modifier.fillMaxWidth().padding(top = 8.dp)
                    .background(Q.colors.code, RoundedCornerShape(8.dp)).padding(8.dp),
                style = Q.mono.detail,
            )
        }
        // When the viewer can decide, Reject calls onDecide(false) and Approve calls
        // onDecide(true). Otherwise a waiting line shows in their place.
        if (canDecide) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                OutlinedButton(onClick = { onDecide(false) }) { Text("Reject") }
                PrimaryButton("Approve", { onDecide(true) })
            }
        } else {
            // approverNames is inserted exactly as given, so the caller must join several names
            // into one string.
            Text(
                "Waiting for $approverNames",
                Modifier.padding(top = 8.dp),
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * This is composable because Failed reads MaterialTheme.colorScheme.error.
 */
@Composable
private fun stateColor(state: TaskState) = when (state) {
    TaskState.Done -> Q.colors.local
    TaskState.Failed -> MaterialTheme.colorScheme.error
    // Every state other than Done, Failed and AwaitingApproval falls to the soft ink colour.
    TaskState.AwaitingApproval -> Q.colors.needs
    else -> Q.colors.inkSoft
}
