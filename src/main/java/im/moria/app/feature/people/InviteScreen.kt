/*
 * Makes an invite link: pick the role the newcomer joins with, create the link through
 * core.createInvite, then show it with a copy button. With a conversationId the link also lets them
 * into that chat. Changing the role drops the link made for the old one.
 */
package im.moria.app.feature.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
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
import im.moria.app.model.Role
import im.moria.app.nav.LocalNav
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.CopyBlock
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import kotlinx.coroutines.launch

@Composable
fun InviteScreen(conversationId: String?) {
    val nav = LocalNav.current
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    // Null with no conversationId or an unknown one. Then the top bar has no subtitle and the text
    // names only the project.
    val chat = conversationId?.let { ws.conversation(it) }
    var role by remember { mutableStateOf(Role.Member) }
    // Null until a link is made, and set back to null whenever a role is picked, so a link never
    // outlives the role it was made for.
    var link by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "Invite people", sub = chat?.title, onBack = { nav.pop() })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With project Alpha and chat Design, this reads "Anyone who opens the link joins
            // Alpha and Design." followed by the warning.
            Text(
                "Anyone who opens the link joins ${ws.project?.name ?: "this project"}" +
                    (chat?.let { " and ${it.title}" } ?: "") + ". Send it only to the people you mean.",
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.bodyMedium,
            )
            ListGroup(header = "They join as") {
                // Offered in this order; Member is preselected by the state above.
                val roles = listOf(Role.Admin, Role.Member, Role.Observer)
                // Both the row and its radio button set the role and drop any link.
                roles.forEachIndexed { i, r ->
                    GroupRow(
                        title = r.label,
                        subtitle = r.summary,
                        chevron = false,
                        divider = i < roles.lastIndex,
                        onClick = { role = r; link = null },
                        leading = { RadioButton(selected = role == r, onClick = { role = r; link = null }) },
                    )
                }
            }
            // Local copy so the delegated link can be smart-cast.
            val made = link
            if (made != null) {
                // Once a link exists, it replaces the create button until the role changes.
                CopyBlock(made, label = "Copy link")
            } else {
                PrimaryButton(
                    "Create link",
                    {
                        // busy disables the button, and the old failure is cleared for this try.
                        // finally lowers busy whether the call returned or threw.
                        scope.launch {
                            busy = true
                            failure = null
                            try {
                                // listOfNotNull gives an empty list without a chat, or a list with
                                // just that one id.
                                link = core.createInvite(role, listOfNotNull(conversationId))
                            } catch (e: Exception) {
                                // Falls back to a fixed message when the exception has none.
                                failure = e.message ?: "Couldn't make a link."
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !busy,
                    busy = busy,
                )
            }
            failure?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
