/*
 * Renders two parts of a chat's member screen: rows of agents that can still join, each with an
 * Add button, and a three-way picker for the chat's notification level. Both are ColumnScope
 * extensions, so they stack inside whatever column the caller provides. Adding a member runs
 * addMemberToChat in a coroutine on the caller's scope. The picker keeps its own copy of the level
 * and writes each choice through to NotifySettings.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.NotifySettings
import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent
import im.moria.app.model.PrincipalKind
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar
import im.moria.app.ui.GroupRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Rows for the agents that can still be added to this chat, each with an "Add" action.
@Composable
private fun ColumnScope.AddParticipantsSheet(addable: List<Agent>, scope: CoroutineScope, core: MoriaCore, conversationId: String) {
    // Every row except the last gets a divider, so three agents give dividers under rows 0 and 1
    // only. An empty list draws no rows, only the note below. A blank model becomes a null
    // subtitle.
    addable.forEachIndexed { i, a ->
        GroupRow(
            title = a.name, subtitle = a.model.ifBlank { null }, leading = {
                Avatar(a.name, PrincipalKind.Agent, 32.dp, a.egress, false, null, a.id)
            }, selected = false, divider = i < addable.lastIndex, trailing = {
                TextButton(onClick = { scope.launch { addMemberToChat(core, conversationId, a) } }) { Text("Add") }
            })
    }
    // Says what the added agent will be able to see.
    Text("Everyone here will see the agent and where it sends messages. It can only read messages from the moment it joins.",
        modifier = Modifier.padding(16.dp), color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
}

// Per-chat notification level: all / mentions-only / off.
// It controls which events wake the phone vs. land quietly in the Notification Center.
@Composable
private fun ColumnScope.NotificationModePicker(conversationId: String) {
    // Keying remember on conversationId makes a switch to another chat reread its stored level.
    // Without the key, the previous chat's selection would carry over. The stored value is read
    // once per chat, so later outside changes to NotifySettings are not picked up here.
    var mode by remember(conversationId) { mutableStateOf(NotifySettings.get(conversationId)) }
    Column(Modifier.padding(16.dp)) {
        // The first item of each pair is the code compared with mode and stored; the second is the
        // visible label.
        val opts = listOf("all" to "All", "mentions" to "Mentions", "off" to "Off")
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // The index and list size passed to itemShape round only the outer ends: segment 0
            // gets the left end and segment 2 the right.
            opts.forEachIndexed { i, (code, label) ->
                SegmentedButton(selected = mode == code,
                    onClick = { mode = code; NotifySettings.set(conversationId, code) },
                    shape = SegmentedButtonDefaults.itemShape(i, opts.size),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = MaterialTheme.colorScheme.primary,
                        activeContentColor = MaterialTheme.colorScheme.onPrimary,
                        activeBorderColor = MaterialTheme.colorScheme.outline,
                        inactiveContainerColor = MaterialTheme.colorScheme.background,
                        inactiveContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        inactiveBorderColor = MaterialTheme.colorScheme.outline),
                ) { Text(label) }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Any mode other than "off" or "mentions" falls to the else branch and shows the "All"
        // description.
        Text(
            when (mode) {
                "off" -> "Nothing from this chat wakes your phone. Approval requests still show here when you open it."
                "mentions" -> "Messages for you, direct messages and approval requests alert you; the rest arrive quietly in Notification Center."
                else -> "Every message from someone else alerts you."
            },
            color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
    }
}
