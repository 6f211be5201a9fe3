/*
 * Builds a chat's settings controls: a segmented row that picks a notification mode for one
 * conversation, and three switches for agent flags in its ChatPolicy. A mode click updates the
 * MutableState first, so the selected button redraws, and then stores the key in NotifySettings
 * under the conversation id. Each switch takes its checked value from the ChatPolicy it is given.
 * A toggle launches an update in the caller's CoroutineScope and changes nothing locally, so the
 * switch moves only when a new policy is passed in.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import im.moria.app.NotifySettings
import im.moria.app.core.MoriaCore
import im.moria.app.model.ChatPolicy
import im.moria.app.ui.GroupRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
