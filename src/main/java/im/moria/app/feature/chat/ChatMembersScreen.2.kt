/*
 * Builds the pieces of a chat's members screen: a large chat mark, the chat title, a count of
 * people and agents, one row per member, and an "Add people" row shown to managers of group chats.
 * The caller owns the state holders for the failure text, the member being removed, the busy flag
 * and the adding-people flag, and passes them down unchanged. Member rows hand the failure,
 * removing and busy holders to their trailing controls, so every row works on the same values.
 * Tapping another member opens their profile through the Navigator, while the add row only sets
 * addingPeople to true.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import im.moria.app.model.Agent
import im.moria.app.model.Conversation
import im.moria.app.model.Person
import im.moria.app.model.PrincipalKind
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.Q
import im.moria.app.theme.forText
import im.moria.app.ui.Avatar
import im.moria.app.ui.GroupRow

// Chat mark shown at the top of the members screen.
@Composable
private fun MembersChatMark(
    conv: Conversation,
    people: List<Person>,
    agents: List<Agent>,
    ws: State<WorkspaceState>,
) {
    // Reading the workspace value during composition makes this mark recompose when the workspace
    // state changes, which keeps the current user passed as me up to date.
    ChatMark(conv, people, agents, workspaceValue(ws).me, 84.dp)
}

@Composable
private fun MembersTitle(conv: Conversation) {
    Text(
        conv.title,
        style = MaterialTheme.typography.headlineSmall.forText(conv.title),
    )
}

// "N people and M agents" line under the title.
@Composable
private fun ColumnScope.MembersSummary(people: List<Person>, agents: List<*>) {
    // People are always counted, even at zero, and the agents clause appears only when there are
    // agents: 1 person and no agents gives "1 person", and 3 people with 2 agents gives "3 people
    // and 2 agents".
    Text(
        "${people.size} ${if (people.size == 1) "person" else "people"}" +
            if (agents.isNotEmpty()) {
                " and ${agents.size} ${if (agents.size == 1) "agent" else "agents"}"
            } else {
                ""
            },
        color = Q.colors.inkSoft,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun ColumnScope.MembersList(
    people: List<Person>,
    canManage: Boolean,
    isGroup: Boolean,
    addingPeople: MutableState<Boolean>,
    nav: Navigator,
    twoPane: Boolean,
    failure: MutableState<String>,
    removing: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    people.forEachIndexed { i, p ->
        val title = if (p.isYou) "${p.name} (you)" else p.name
        // listOfNotNull drops the missing note, so a member without the exclusion shows just
        // "@handle" with no trailing separator.
        val subtitle = listOfNotNull(
            "@${p.handle}",
            if (p.excludeFromAgents) "Agents don't read this person's messages" else null,
        ).joinToString(" \u00b7 ")
        // Your own row isn't clickable; everyone else's opens their profile.
        val onClick: (() -> Unit)? = if (!p.isYou) {
            // Keying remember on nav, p and twoPane keeps the same click lambda across
            // recompositions until one of those changes.
            remember(nav, p, twoPane) { { nav.open(Route.Person(p.id), twoPane) } }
        } else {
            null
        }
        // Every row but the last gets a divider, and so does the last one when the add row follows
        // it. With 3 people, row i = 2 equals lastIndex, so it gets a divider only when canManage
        // && isGroup.
        GroupRow(
            title,
            subtitle,
            leading = { MemberAvatar(p) },
            destructive = false,
            divider = i < people.lastIndex || (canManage && isGroup),
            trailing = { MemberTrailing(p, canManage, failure, removing, busy) },
            onClick = onClick,
        )
    }
    if (canManage && isGroup) {
        // This uses the same condition as the last member's divider. The row has no divider of its
        // own because nothing comes after it.
        GroupRow(
            "Add people",
            "From your other chats, or by username",
            icon = Icons.Outlined.PersonAdd,
            destructive = false,
            iconTint = MaterialTheme.colorScheme.primary,
            titleColor = MaterialTheme.colorScheme.primary,
            divider = false,
            onClick = remember(addingPeople) { { setAddingPeopleValue(addingPeople, true) } },
        )
    }
}

@Composable
private fun MemberAvatar(p: Person) {
    Avatar(p.name, PrincipalKind.Human, 36.dp, id = p.id)
}

/**
 * These helpers only read or write .value on the holder they are given, so reads and writes go
 * straight to the caller's shared state.
 */
private fun workspaceValue(ws: State<WorkspaceState>): WorkspaceState {
    return ws.value
}

private fun removingValue(removing: MutableState<String?>): String? {
    return removing.value
}

private fun setRemovingValue(removing: MutableState<String?>, s: String?) {
    removing.value = s
}

private fun failureValue(failure: MutableState<String>): String {
    return failure.value
}

fun setFailureValue(failure: MutableState<String>, s: String) {
    failure.value = s
}

private fun busyValue(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

fun setBusyValue(busy: MutableState<Boolean>, b: Boolean) {
    busy.value = b
}

private fun addingPeopleValue(addingPeople: MutableState<Boolean>): Boolean {
    return addingPeople.value
}

private fun setAddingPeopleValue(addingPeople: MutableState<Boolean>, b: Boolean) {
    addingPeople.value = b
}

private fun deletingValue(deleting: MutableState<Boolean?>): Boolean? {
    return deleting.value
}

private fun setDeletingValue(deleting: MutableState<Boolean?>, b: Boolean?) {
    deleting.value = b
}
