/*
 * Renders the add-agent form inside a chat-members column. Typed handles are filtered as the user
 * types, a chip row picks the egress, and the button passes both to the shared adder's start
 * together with the conversation id. The adder reports back through a callback whose message
 * becomes the status line. Both dialogs get the same adder instance that the button starts.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.feature.agents.AgentAdderDialog
import im.moria.app.feature.agents.AllowOthersDialog
import im.moria.app.feature.agents.rememberAgentAdder
import im.moria.app.model.Egress
import im.moria.app.theme.Q
import im.moria.app.ui.SecondaryButton

// Form for adding an agent by handle, with the claimed egress, through the shared AgentAdder.
@Composable
internal fun ColumnScope.ChatMembersAddSection(conversationId: String) {
    val adder = rememberAgentAdder()
    AgentAdderDialog(adder)
    AllowOthersDialog(adder)

    // Plain remember keeps these values across recompositions but not across activity recreation.
    var handle by remember { mutableStateOf("") }
    var egress by remember { mutableStateOf(Egress.ThirdParty) }
    var status by remember { mutableStateOf<String?>(null) }

    Column(Modifier.padding(16.dp)) {
        // Each edit keeps only letters, digits and underscores, then lowercases, so "Re-Search!"
        // becomes "research". It also clears any old status.
        OutlinedTextField(
            value = handle,
            onValueChange = { next ->
                handle = next.filter { it.isLetterOrDigit() || it == '_' }.lowercase()
                status = null
            },
            modifier = Modifier.fillMaxWidth(),
            readOnly = false,
            label = { Text("Agent handle") },
            prefix = { Text("e.g. research or kit") },
            singleLine = true,
            shape = MaterialTheme.shapes.small,
        )
        Spacer(Modifier.height(8.dp))
        val style = MaterialTheme.typography.bodySmall
        Text(
            text = "Where does it send what it reads? Your claim, shown to everyone here, used only when the agent hasn't published its own details.",
            color = Q.colors.inkSoft,
            style = style,
        )
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips get the current egress and a setter that writes the chosen value back into
            // state.
            egressOptions(egress) { egress = it }
        }
        // A message that starts with "Added" is shown in the local colour. Any other message shows
        // in the error colour.
        status?.let {
            Text(
                text = it,
                color = if (it.startsWith("Added")) Q.colors.local
                else MaterialTheme.colorScheme.error,
                style = style,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The length check runs on the filtered text, so typing "a-b" leaves "ab" and keeps the
        // button disabled.
        SecondaryButton(
            text = "Add agent",
            enabled = handle.length >= 3,
            onClick = remember(adder, conversationId) {
                {
                    adder.start(conversationId, null, handle, egress) { message ->
                        status = message
                    }
                }
            },
        )
    }
}
