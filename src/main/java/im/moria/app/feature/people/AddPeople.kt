/*
 * Adding people to group chats, both through core.addPeopleToChat. AddToChatsSection lists the
 * group chats a person is not in yet, each with an Add button, on that person's page.
 * AddPeopleDialog adds to one chat the people ticked from the project, or found by username through
 * core.findPerson; its onInvite leads to an invite link instead.
 */
package im.moria.app.feature.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.model.ConversationKind
import im.moria.app.model.Person
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import kotlinx.coroutines.launch

/**
 * The workspace is read on each recomposition, so after a successful add the chat drops off the
 * list once the workspace shows the person in it.
 */
@Composable
fun AddToChatsSection(person: Person) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    // Only group chats that don't already list the person. With chats A {you, ann} and B {you},
    // Ann's page offers just B.
    val chats = ws.conversations.filter { it.kind == ConversationKind.Group && person.id !in it.personIds }
    // Keyed on person.id, so opening another person's page starts without the last message.
    var status by remember(person.id) { mutableStateOf<String?>(null) }
    ListGroup(header = "Add to chats") {
        // This text also shows when there are no group chats at all.
        if (chats.isEmpty()) Text(
            "They're in every group chat you're in.", Modifier.padding(16.dp),
            color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium,
        )
        // Every row but the last gets a divider: with three chats, rows 0 and 1.
        chats.forEachIndexed { i, c ->
            GroupRow(
                title = c.title,
                chevron = false,
                divider = i < chats.lastIndex,
                trailing = {
                    TextButton(onClick = {
                        scope.launch {
                            // Each tap launches on its own. status ends as the success line or the
                            // exception's message, with a fallback when that message is null.
                            status = try {
                                core.addPeopleToChat(c.id, listOf(person.id))
                                "Added ${person.name} to ${c.title}."
                            } catch (e: Exception) {
                                e.message ?: "Couldn't add ${person.name} to ${c.title}."
                            }
                        }
                    }) { Text("Add") }
                },
            )
        }
        // Only the latest outcome is kept.
        status?.let {
            Text(it, Modifier.padding(16.dp), color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun AddPeopleDialog(conversationId: String, onInvite: () -> Unit, onDismiss: () -> Unit) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    // An unknown conversation gives an empty list, so nobody is filtered out as already in it.
    val inChat = ws.conversation(conversationId)?.personIds.orEmpty()
    // People found by username join the project's people as candidates, already ticked.
    var found by remember { mutableStateOf(listOf<Person>()) }
    var picked by remember { mutableStateOf(setOf<String>()) }
    var handle by remember { mutableStateOf("") }
    var failure by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // distinctBy keeps the first copy of each id, so a project member's entry wins over the same
    // person found by username. You, people who left and people already in the chat are never
    // offered.
    val candidates = (ws.people + found).distinctBy { it.id }
        .filter { !it.isYou && !it.left && it.id !in inChat }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add people") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (candidates.isEmpty()) Text(
                    "Everyone you know here is already in this chat.",
                    color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium,
                )
                candidates.forEach { p ->
                    val toggle = { picked = if (p.id in picked) picked - p.id else picked + p.id }
                    // Tapping the row or the checkbox runs the same toggle on picked.
                    Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = p.id in picked, onCheckedChange = { toggle() })
                        Text("${p.name}  @${p.handle}", style = MaterialTheme.typography.bodyLarge)
                    }
                }
                // Editing the username clears the failure line.
                OutlinedTextField(
                    value = handle,
                    onValueChange = { handle = it; failure = null },
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    trailingIcon = {
                        TextButton(
                            enabled = handle.isNotBlank() && !busy,
                            onClick = {
                                val h = handle.trim().removePrefix("@")
                                scope.launch {
                                    // Any exception from findPerson counts as not found. The input
                                    // is trimmed and then loses one leading @, so " @ann " looks
                                    // up ann.
                                    val p = try { core.findPerson(h) } catch (e: Exception) { null }
                                    when {
                                        p == null -> failure = "No one has the username @$h."
                                        // A match already in the chat is refused. Any other match
                                        // is added to found and ticked, and the field is cleared
                                        // for the next search.
                                        p.id in inChat -> failure = "${p.name} is already in this chat."
                                        else -> { found = found + p; picked = picked + p.id; handle = "" }
                                    }
                                }
                            },
                        ) { Text("Find") }
                    },
                )
                // Holds both lookup failures and a failed add.
                failure?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                TextButton(onClick = onInvite) { Text("Invite with a link instead") }
            }
        },
        confirmButton = {
            TextButton(
                enabled = picked.isNotEmpty() && !busy,
                onClick = {
                    scope.launch {
                        // busy disables Add and Find while the call runs; finally resets it after
                        // success or failure.
                        busy = true
                        try {
                            core.addPeopleToChat(conversationId, picked.toList())
                            // The dialog is dismissed only after addPeopleToChat returns; a throw
                            // keeps it open with the message.
                            onDismiss()
                        } catch (e: Exception) {
                            failure = e.message ?: "Couldn't add them."
                        } finally {
                            busy = false
                        }
                    }
                },
            ) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
