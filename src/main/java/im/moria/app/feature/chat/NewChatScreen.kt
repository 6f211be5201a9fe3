/*
 * Builds the form for starting a conversation: the user enters a title, ticks people and agents
 * from the workspace, then creates the chat. Three pieces of remembered state (the title, the
 * picked agent ids and the chosen people ids) are edited by the text field and the rows, and are
 * read only when Create is pressed. That press launches a coroutine that asks the core to create
 * the conversation, then swaps this screen for the new chat; when that fails, the form stays and
 * says why.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import im.moria.app.LocalCore
import im.moria.app.core.plainError
import im.moria.app.model.PrincipalKind
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar
import im.moria.app.ui.EgressChip
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar

import kotlinx.coroutines.launch

@Composable
fun NewChatScreen() {
    val nav = LocalNav.current
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()

    // Edits are capped at 40 characters, so pasting a 50-character title keeps only its first 40.
    var title by remember { mutableStateOf("") }
    // picked holds agent ids and people holds human ids. Both are immutable sets that get replaced
    // on each change, so Compose sees a new value and recomposes, and adding an id twice has no
    // effect.
    var picked by remember { mutableStateOf(setOf<String>()) }
    var people by remember { mutableStateOf(setOf<String>()) }
    // creating holds Create chat off while the core call runs; problem says why a call failed.
    var creating by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().imePadding()) {
        QTopBar(title = "New chat", onBack = { nav.pop() })

        // weight(1f) gives the scrolling list all the height left after the top bar and the button
        // box, which keeps the Create button pinned at the bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it.take(40) },
                label = { Text("Title") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = MaterialTheme.shapes.small,
            )

            // Everyone in the workspace except yourself and those who have left
            val others = ws.people.filter { !it.isYou && !it.left }
            ListGroup(label = "People") {
                if (others.isEmpty()) {
                    Text(
                        "Nobody else yet. You can invite people once the chat exists.",
                        modifier = Modifier.padding(16.dp),
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The whole row and its checkbox both edit the same set. The row toggles the id,
                // while the checkbox sets it from the checked value it passes in.
                others.forEachIndexed { i, p ->
                    GroupRow(
                        title = p.name,
                        subtitle = "@" + p.handle,
                        onClick = { people = if (p.id in people) people - p.id else people + p.id },
                        leading = { Avatar(p.name, PrincipalKind.Human, size = 32.dp, id = p.id) },
                        chevron = false,
                        trailing = {
                            Checkbox(checked = p.id in people, onCheckedChange = { v -> people = if (v) people + p.id else people - p.id })
                        },
                        divider = i < others.lastIndex,
                    )
                }
            }

            ListGroup(label = "Agents") {
                // With no agents, the prompt is shown and the loop below draws nothing, so the
                // group holds only the prompt.
                if (ws.agents.isEmpty()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            "You haven't connected an agent yet.",
                            color = Q.colors.inkSoft,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // push leaves this screen on the stack under the connect flow, unlike the
                        // replaceTop used after creation.
                        TextButton(onClick = { nav.push(Route.ConnectAgent) }, contentPadding = PaddingValues(0.dp)) {
                            Text("Connect agent →", color = Q.colors.accent, fontWeight = FontWeight.Medium)
                        }
                    }
                }
                ws.agents.forEachIndexed { i, a ->
                    GroupRow(
                        title = a.name,
                        subtitle = a.model,
                        onClick = { picked = if (a.id in picked) picked - a.id else picked + a.id },
                        leading = { Avatar(a.name, PrincipalKind.Agent, size = 32.dp, ring = a.egress, id = a.id) },
                        chevron = false,
                        trailing = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                EgressChip(a.egress, a.egressVendor)
                                Checkbox(checked = a.id in picked, onCheckedChange = { v -> picked = if (v) picked + a.id else picked - a.id })
                            }
                        },
                        divider = i < ws.agents.lastIndex,
                    )
                }
            }

            Text(
                "You can invite people once the chat exists.",
                modifier = Modifier.padding(top = 16.dp),
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
            problem?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }

        Box(Modifier.padding(20.dp).navigationBarsPadding()) {
            PrimaryButton(
                text = "Create chat",
                enabled = title.isNotBlank() && !creating,
                onClick = {
                    creating = true
                    problem = null
                    scope.launch {
                        // The sets become lists in their iteration order. The coroutine runs in
                        // the composition's scope, so it is cancelled if this screen leaves
                        // composition before the call returns.
                        runCatching { core.createConversation(title, picked.toList(), people.toList()) }
                            // replaceTop puts the new chat in place of this form, so going back
                            // from the chat skips the form.
                            .onSuccess { nav.replaceTop(Route.Chat(it)) }
                            .onFailure { problem = plainError(it) }
                        creating = false
                    }
                },
            )
        }
    }
}
