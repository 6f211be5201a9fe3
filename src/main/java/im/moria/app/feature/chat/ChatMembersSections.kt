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
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Switch
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.NotifySettings
import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent
import im.moria.app.model.ChatPolicy
import im.moria.app.model.PrincipalKind
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar
import im.moria.app.ui.GroupRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Rows for the agents that can still be added to this chat, each with an "Add" action.
@Composable
internal fun ColumnScope.AddParticipantsSheet(addable: List<Agent>, scope: CoroutineScope, core: MoriaCore, conversationId: String) {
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
internal fun ColumnScope.NotificationModePicker(conversationId: String) {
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
                    onClick = { mode = code; NotifySettings.put(conversationId, code) },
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

/** Adds one of your agents to the chat. */
private suspend fun addMemberToChat(core: MoriaCore, conversationId: String, a: Agent) = core.addAgentToChat(conversationId, a.id)

/*
 * Builds a chat's settings controls: a segmented row that picks a notification mode for one
 * conversation, and three switches for agent flags in its ChatPolicy. A mode click updates the
 * MutableState first, so the selected button redraws, and then stores the key in NotifySettings
 * under the conversation id. Each switch takes its checked value from the ChatPolicy it is given.
 * A toggle launches an update in the caller's CoroutineScope and changes nothing locally, so the
 * switch moves only when a new policy is passed in.
 */
@Composable
fun SingleChoiceSegmentedButtonRowScope.modeSegmentedButtons(
    modes: List<Pair<String, String>>,
    mode: MutableState<String>,
    conversationId: String
) {
    // Each pair is (stored key, visible label). The index and the list size pick the item shape,
    // so with three modes index 0 gets the start shape and index 2 the end shape.
    modes.forEachIndexed { index, (key, label) ->
        val selected = selectedModeOf(mode) == key
        // Keying remember on mode, key and conversationId keeps the same click lambda across
        // recompositions. A change to any of them builds a new one.
        val onClick = remember(mode, key, conversationId) {
            { selectMode(key, conversationId, mode) }
        }
        SegmentedButton(
            selected = selected,
            onClick = onClick,
            shape = SegmentedButtonDefaults.itemShape(index, modes.size),
            label = { modeLabel(label) },
        )
    }
}

/**
 * The shown state is set before the value is persisted, so the button switches even if the
 * NotifySettings write takes longer.
 */
private fun selectMode(
    key: String,
    conversationId: String,
    mode: MutableState<String>
) {
    setSelectedMode(mode, key)
    NotifySettings.put(conversationId, key)
}

@Composable
private fun modeLabel(label: String) {
    Text(label)
}

/**
 * Each row shows a title, a description and a trailing switch. Only the last row turns off content
 * padding.
 */
@Composable
fun ColumnScope.agentRows(
    policy: ChatPolicy,
    scope: CoroutineScope,
    core: MoriaCore,
    conversationId: String
) {
    GroupRow(
        "Agents may talk to each other",
        "Off: an agent only acts on people. On: agents can ask each other for help, up to a few hops.",
        trailing = { agentsMayAddressAgentsRow(policy, scope, core, conversationId) },
    )
    GroupRow(
        "Local agents only",
        "Agents that send messages to an AI company stay silent here.",
        trailing = { localOnlyAgentsRow(policy, scope, core, conversationId) },
    )
    GroupRow(
        "Agents greet new people",
        "When someone joins, each agent says who it is and who runs it. Off: only a newly added agent introduces itself.",
        padContent = false,
        trailing = { introduceToNewPeopleRow(policy, scope, core, conversationId) },
    )
}

@Composable
private fun agentsMayAddressAgentsRow(
    policy: ChatPolicy,
    scope: CoroutineScope,
    core: MoriaCore,
    conversationId: String
) {
    val checked = policy.agentsMayAddressAgents
    // Because policy is a remember key, a new policy from the caller rebuilds the lambda and the
    // next toggle passes the current policy along.
    val onCheckedChange = remember(scope, core, conversationId, policy) {
        { v: Boolean -> setAgentsMayAddressAgents(scope, core, conversationId, policy, v) }
    }
    Switch(checked = checked, onCheckedChange = onCheckedChange)
}

/**
 * Returns at once. The update runs in scope and stops if that scope is cancelled. Unlike the two
 * similar setters below, this call passes v before policy.
 */
private fun setAgentsMayAddressAgents(
    scope: CoroutineScope,
    core: MoriaCore,
    conversationId: String,
    policy: ChatPolicy,
    v: Boolean
) {
    scope.launch { updateAgentsMayAddressAgents(core, conversationId, v, policy) }
}

@Composable
private fun localOnlyAgentsRow(
    policy: ChatPolicy,
    scope: CoroutineScope,
    core: MoriaCore,
    conversationId: String
) {
    val checked = policy.localOnlyAgents
    val onCheckedChange = remember(scope, core, conversationId, policy) {
        { v: Boolean -> setLocalOnlyAgents(scope, core, conversationId, policy, v) }
    }
    Switch(checked = checked, onCheckedChange = onCheckedChange)
}

private fun setLocalOnlyAgents(
    scope: CoroutineScope,
    core: MoriaCore,
    conversationId: String,
    policy: ChatPolicy,
    v: Boolean
) {
    scope.launch { updateLocalOnlyAgents(core, conversationId, policy, v) }
}

@Composable
private fun introduceToNewPeopleRow(
    policy: ChatPolicy,
    scope: CoroutineScope,
    core: MoriaCore,
    conversationId: String
) {
    val checked = policy.introduceToNewPeople
    val onCheckedChange = remember(scope, core, conversationId, policy) {
        { v: Boolean -> setIntroduceToNewPeople(scope, core, conversationId, policy, v) }
    }
    Switch(checked = checked, onCheckedChange = onCheckedChange)
}

private fun setIntroduceToNewPeople(
    scope: CoroutineScope,
    core: MoriaCore,
    conversationId: String,
    policy: ChatPolicy,
    v: Boolean
) {
    scope.launch { updateIntroduceToNewPeople(core, conversationId, policy, v) }
}

private fun selectedModeOf(mode: MutableState<String>): String = mode.value

private fun setSelectedMode(mode: MutableState<String>, key: String) {
    mode.value = key
}

// Each update sends the chat's three gates together, copied from policy with one flag changed.
private suspend fun updateAgentsMayAddressAgents(core: MoriaCore, conversationId: String, v: Boolean, policy: ChatPolicy) =
    core.setChatPolicy(conversationId, v, policy.localOnlyAgents, policy.introduceToNewPeople)

private suspend fun updateLocalOnlyAgents(core: MoriaCore, conversationId: String, policy: ChatPolicy, v: Boolean) =
    core.setChatPolicy(conversationId, policy.agentsMayAddressAgents, v, policy.introduceToNewPeople)

private suspend fun updateIntroduceToNewPeople(core: MoriaCore, conversationId: String, policy: ChatPolicy, v: Boolean) =
    core.setChatPolicy(conversationId, policy.agentsMayAddressAgents, policy.localOnlyAgents, v)
