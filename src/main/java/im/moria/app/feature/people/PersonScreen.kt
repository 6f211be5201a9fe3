package im.moria.app.feature.people

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.localTimeIn
import im.moria.app.model.ConversationKind
import im.moria.app.model.PersonProfile
import im.moria.app.model.PrincipalKind
import im.moria.app.model.Role
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.theme.forText
import im.moria.app.ui.Avatar
import im.moria.app.ui.EgressChip
import im.moria.app.ui.GroupRow
import im.moria.app.ui.Hero
import im.moria.app.ui.ListGroup
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.QTopBar
import im.moria.app.ui.WindowClass
import kotlinx.coroutines.launch

/** A person's detail screen: identity, profile, actions, the agents they run, the
 * chats you share and, for owners and admins, chat and role management. */
@Composable
fun PersonScreen(personId: String) {
    val nav = LocalNav.current
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    val twoPane = LocalWindowClass.current == WindowClass.Expanded

    val person = ws.person(personId)
    // When the id no longer resolves to a person, the screen pops itself once from an effect and
    // returns early, so nothing below ever runs with a null person and the back stack is not
    // changed directly during composition.
    if (person == null) { LaunchedEffect(Unit) { nav.pop() }; return }
    val me = ws.me

    val isYou = person.isYou
    // Seat management needs the viewer to be an owner or admin, and it is never offered on your
    // own page or on an owner's. For example, an admin viewing a member gets true, but false when
    // viewing the owner.
    val canManage = (me?.role == Role.Owner || me?.role == Role.Admin) &&
        !isYou && person.role != Role.Owner

    // Only agents whose operatorId matches this person are listed, and the same list feeds the
    // removal dialog's warning text.
    val agents = ws.agents.filter { it.operatorId == person.id }
    // Only group conversations that include this person count as shared, so direct chats never
    // appear in this list.
    val shared = ws.conversations.filter {
        it.kind == ConversationKind.Group && person.id in it.personIds
    }

    // busy disables the start-chat button while a start or a removal is running. failure holds the
    // last error message shown under the actions, and removing controls whether the confirm dialog
    // is open.
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    var removing by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = person.name, onBack = { nav.pop() })
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Hero — identity.
            Hero(
                avatar = { Avatar(person.name, PrincipalKind.Human, 84.dp, id = person.id) },
                title = {
                    val nameText = if (isYou) "${person.name} (you)" else person.name
                    Text(
                        nameText,
                        style = forText(MaterialTheme.typography.headlineSmall, nameText),
                    )
                },
                subtitle = {
                    Text(
                        "@${person.handle.ifBlank { "no username yet" }}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Q.colors.inkSoft,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (person.left) "No longer in your chats" else person.role.label,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                },
            )
            // Profile details render only when a profile exists, and they sit between the hero and
            // the actions.
            person.profile?.let { ProfileDetails(it) }
            if (isYou) {
                TextButton(
                    onClick = { nav.open(Route.EditProfile, twoPane) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Edit profile") }
            } else {
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(
                        onClick = {
                            scope.launch {
                                // The flag is set inside the coroutine, so the button turns
                                // disabled on the recomposition after the launch.
                                busy = true
                                try {
                                    // Navigation runs only if openDm returns a conversation id
                                    // without throwing, and the chat route is keyed by that id.
                                    core.openDm(person.id)?.let { nav.open(Route.Chat(it), twoPane) }
                                } catch (e: Exception) {
                                    // A thrown exception keeps the user on this screen. Its
                                    // message becomes the visible error, and a null message shows
                                    // nothing.
                                    failure = e.message
                                } finally {
                                    // Resetting in finally re-enables the button whether the call
                                    // succeeded or failed.
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy,
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Q.colors.ink,
                            contentColor = Q.colors.onInk,
                        ),
                    ) { Text("Start a chat") }
                    if (canManage) {
                        // The button only opens the confirmation dialog; the actual removal
                        // happens in the dialog's confirm action.
                        OutlinedButton(
                            onClick = { removing = true },
                            shape = RoundedCornerShape(50),
                            border = BorderStroke(1.5.dp, Q.colors.border),
                        ) { Text("Remove") }
                    }
                }
                // This error line also shows failures from removal and from the role picker, because
                // they all write the same failure state.
                failure?.let {
                    Text(it, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "Direct chats are encrypted end to end between the two of you.",
                    color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
            }

            // Agents they run.
            ListGroup(header = if (isYou) "Agents you run" else "Agents they run") {
                // The empty-list text and the rows exclude each other, since forEachIndexed draws
                // nothing for an empty list.
                if (agents.isEmpty()) Text(
                    "None in the chats you share.", Modifier.padding(16.dp),
                    color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium,
                )
                // Every row except the last gets a divider. With three agents, indices 0 and 1
                // have one and index 2 does not.
                agents.forEachIndexed { i, a ->
                    GroupRow(
                        title = a.name,
                        subtitle = a.bio.ifBlank { a.model.ifBlank { null } },
                        chevron = false,
                        hasDivider = i < agents.lastIndex,
                        onClick = { nav.open(Route.AgentDetail(a.id), twoPane) },
                        leading = { Avatar(a.name, PrincipalKind.Agent, 36.dp, a.egress, id = a.id) },
                        trailing = { EgressChip(a.egress, a.egressVendor) },
                    )
                }
            }
            // Group chats they share with you.
            ListGroup(header = "Chats you share") {
                if (shared.isEmpty()) Text(
                    "None.", Modifier.padding(16.dp),
                    color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium,
                )
                // Each shared group opens its own chat route by conversation id, with the same
                // divider rule as the agent list.
                shared.forEachIndexed { i, c ->
                    GroupRow(
                        title = c.title,
                        hasDivider = i < shared.lastIndex,
                        onClick = { nav.open(Route.Chat(c.id), twoPane) },
                    )
                }
            }
            // Add to chats — owners/admins.
            if ((me?.role == Role.Owner || me?.role == Role.Admin) && !person.isYou) {
                // This check matches canManage without the owner exclusion, so owners and admins
                // can add even an owner to chats but cannot change that owner's role or remove
                // them.
                AddToChatsSection(person)
            }
            // Seat management: live role picker.
            if (canManage) {
                ListGroup(header = "Role") {
                    // Owner is not among the choices, so this picker can never assign ownership.
                    // hasDivider = i < 2 leaves the third row, Observer, without a divider.
                    listOf(Role.Admin, Role.Member, Role.Observer).forEachIndexed { i, r ->
                        // The row and its radio button pick the role the same way.
                        val pick: () -> Unit = { scope.launch { runCatching { core.setRole(person.id, r) }.onFailure { failure = it.message } } }
                        GroupRow(
                            title = r.label,
                            subtitle = r.summary,
                            chevron = false,
                            hasDivider = i < 2,
                            onClick = pick,
                            leading = {
                                RadioButton(
                                    selected = person.role == r,
                                    onClick = pick,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
    if (removing) {
        // The dialog sits outside the scrolling column and shows whenever removing is true,
        // regardless of scroll position.
        AlertDialog(
            onDismissRequest = { removing = false },
            confirmButton = {
                TextButton(onClick = {
                    removing = false
                    scope.launch {
                        // The dialog has already been closed before this coroutine starts, so busy
                        // and any failure show on the screen underneath.
                        busy = true
                        try {
                            // The screen pops only when removal returns no sentence, and only
                            // while the person is still listed: once they are gone it pops
                            // itself. Otherwise it stays, and the sentence appears under the
                            // actions.
                            val sentence = core.removePerson(person.id)
                            if (sentence != null) failure = sentence
                            else if (core.state.value.person(person.id) != null) nav.pop()
                        } catch (e: Exception) {
                            failure = e.message
                        } finally {
                            busy = false
                        }
                    }
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { removing = false }) { Text("Keep") }
            },
            title = { Text("Remove ${person.name}?") },
            text = {
                val seats = if (agents.isNotEmpty())
                    " The agents they run (${agents.joinToString { it.name }}) leave " +
                        "those chats with them."
                else ""
                Text(
                    "They leave every chat in this project and can't read anything new. " +
                        "What they already read stays with them.$seats"
                )
            },
        )
    }
}

/** The profile details: pronouns and local time as one line, the status, the
 * "about" text, and tappable links. */
@Composable
private fun ProfileDetails(pr: PersonProfile) {
    val uri = LocalUriHandler.current
    // Missing pronouns, time zone or an unresolvable zone are dropped before joining. Pronouns
    // "they/them" and a zone that yields T become "they/them · local time T"; if only one is
    // present there is no separator.
    val line = listOfNotNull(
        pr.pronouns,
        pr.timeZone?.let { zone -> localTimeIn(zone)?.let { "local time $it" } },
    ).joinToString(" · ")
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The combined line is skipped when it comes out empty, for example when both parts were
        // null.
        if (line.isNotEmpty()) Text(
            line, style = MaterialTheme.typography.bodyMedium, color = Q.colors.inkSoft,
        )
        // Status and about text each appear only when present; forText adjusts the style based on
        // the text itself.
        pr.status?.let {
            Text(
                it, style = forText(MaterialTheme.typography.bodyMedium, it),
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        pr.about?.let { about ->
            Text(
                about, style = forText(MaterialTheme.typography.bodyMedium, about),
                textAlign = TextAlign.Center,
            )
        }
        // Each link is destructured into a URL and an optional label, and tapping opens the URL
        // through the platform URI handler.
        for ((url, label) in pr.links) {
            TextButton(onClick = { uri.openUri(url) }) {
                Text(label ?: url.removePrefix("https://").trimEnd('/'))
            }
        }
    }
}
