package im.moria.app.feature.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent
import im.moria.app.model.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one member removal through the core and reports the outcome through two shared states: busy
 * stays true while the call runs, and failure holds the error text to show, or null.
 */
private fun removeMember(
    core: MoriaCore,
    conversationId: String,
    agentId: String,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    // A second tap while a removal is still running returns here without calling the core, so two
    // removals never overlap.
    if (busy.value) return
    busy.value = true
    // Clears the previous error before the new attempt so an old message does not linger after a
    // retry.
    failure.value = null
    runCatching { core.removeAgentFromConversation(conversationId, agentId) }
        .onSuccess { busy.value = false }
        .onFailure {
            // Falls back to a generic message when the exception carries none; busy is reset on
            // both paths so the buttons work again.
            failure.value = it.message ?: "Couldn't do that."
            busy.value = false
        }
}

@Composable
private fun RemovalNote(
    everyone: Boolean,
    isGroup: Boolean,
    conv: Conversation,
    mine: List<Agent>,
    kept: String,
) {
    // Describes what the removal does: for everyone, for leaving a group (with your own agents),
    // or for a direct chat.
    val note =
        when {
            // The everyone case is checked before isGroup, so closing a group for everyone never
            // shows the leaving-a-group text.
            everyone ->
                "Everyone is removed and the chat closes. People keep what they already have, and agents can't un-read what they've seen."
            isGroup -> {
                // With agents named A and B this adds " Your agents here (A, B) leave with you.";
                // with none it adds nothing.
                val mineNote =
                    if (mine.isEmpty()) ""
                    else " Your agents here (${mine.joinToString { it.name }}) leave with you."
                "You leave the chat and it's removed from your devices. The others keep it and everything already sent.$mineNote"
            }
            else ->
                "It's removed from your devices. ${conv.title} keeps their copy. It comes back if you message them again."
        }
    // kept is appended as given, so the caller supplies any leading space it needs.
    Text(note + kept)
}

@Composable
private fun ChatMembersRemoveQuestion(name: String, conv: Conversation) {
    Text("Remove $name from ${conv.title}?")
}

@Composable
private fun ChatMembersCancelButton(removing: MutableState<String?>) {
    // Cancel only clears the pending removal id, which dismisses the question without touching the
    // core.
    TextButton(onClick = { removing.value = null }, content = { Text("Cancel") })
}

@Composable
private fun ChatMembersRemoveButton(
    removing: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    core: MoriaCore,
    conversationId: String,
    id: String,
) {
    // Clearing removing first closes the question at once; the removal then runs in scope and
    // reports through busy and failure.
    TextButton(
        onClick = {
            removing.value = null
            scope.launch { removeMember(core, conversationId, id, busy, failure) }
        },
        content = { Text("Remove") },
    )
}

@Composable
private fun ChatMembersRemoveExplanation(agent: Agent?, name: String, theirs: List<Agent>) {
    // An agent being removed keeps what it already saw and what it already sent to its model;
    // a person being removed takes their agents in this chat with them.
    val text =
        if (agent != null) {
            // Names the agent's egress vendor when it is known, otherwise falls back to the
            // generic phrase.
            val vendor = agent.egressVendor ?: "its model"
            "$name stops reading this chat. It can't un-read what it has already seen, or take back what it already sent to $vendor."
        } else {
            // Built like mineNote above: an empty list adds nothing, otherwise the names are
            // joined with commas.
            val theirsNote =
                if (theirs.isEmpty()) ""
                else " The agents they run here (${theirs.joinToString { it.name }}) leave with them."
            "They stop getting new messages here. They keep what they have already read.$theirsNote"
        }
    Text(text)
}
