/*
 * Builds the chat screen's controls for choosing where data goes (egress) and for deleting a chat.
 * These pieces share MutableState holders: `deleting` picks which confirmation is open, `failure`
 * holds an error text, and `busy` is set through a callback while the deletion runs. The rows open
 * a confirmation, and the buttons then close it, either by cancelling or by launching
 * `deleteConversation`.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.model.Conversation
import im.moria.app.model.Egress
import im.moria.app.nav.Navigator
import im.moria.app.ui.GroupRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One chip per Egress option. The state holds a single value, so at most one chip shows as
 * selected, for example "My server" when the value is OwnerServer.
 */
@Composable
private fun FlowRowScope.EgressChips(egress: MutableState<Egress>) {
    listOf(
        Egress.Local to "Stays local",
        Egress.OwnerServer to "My server",
        Egress.ThirdParty to "An AI company",
    ).forEach { (e, label) ->
        FilterChip(
            selected = egress.value == e,
            onClick = { egress.value = e },
            label = { Text(label) },
        )
    }
}

// deleting: null closes the confirmation, false asks to delete the chat, true to delete it for everyone.
@Composable
private fun ColumnScope.DeleteRows(isGroup: Boolean, conv: Conversation, failure: MutableState<String?>, deleting: MutableState<Boolean?>) {
    // The divider is drawn only when the "Delete for everyone" row follows. Tapping the row clears
    // any old failure so that it does not show beside a new confirmation.
    GroupRow(
        "Delete chat", if (isGroup) "Leave it and remove it from your devices" else "Remove it from your devices",
        Icons.Outlined.Delete, chevron = false, tint = MaterialTheme.colorScheme.error,
        trailingColor = MaterialTheme.colorScheme.error, divider = isGroup && conv.ownedByYou,
    ) { failure.value = null; deleting.value = false }
    // Only the owner of a group can delete it for everyone.
    if (isGroup && conv.ownedByYou) {
        // Sets `deleting` to true, which asks for the delete-for-everyone confirmation.
        GroupRow(
            "Delete for everyone", "Remove everyone and close the chat",
            Icons.Outlined.DeleteForever, chevron = false, tint = MaterialTheme.colorScheme.error,
            trailingColor = MaterialTheme.colorScheme.error, divider = false,
        ) { failure.value = null; deleting.value = true }
    }
}

@Composable
private fun DeleteButton(
    deleting: MutableState<Boolean?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    core: MoriaCore,
    conversationId: String,
    everyone: Boolean,
    nav: Navigator,
    failure: MutableState<String?>,
) {
    // The button is disabled while busy, so repeated taps cannot start a second deletion. The
    // confirmation closes before the coroutine starts.
    TextButton(
        enabled = !busy.value,
        onClick = { deleting.value = null; scope.launch { deleteConversation(core, conversationId, everyone, nav, { busy.value = it }, { failure.value = it }) } },
    ) { deleteActionLabel() }
}

/**
 * Only closes the confirmation and leaves `busy` and `failure` as they are.
 */
@Composable
private fun CancelButton(deleting: MutableState<Boolean?>) = TextButton({ deleting.value = null }) { cancelLabel() }

@Composable
private fun deleteActionLabel() = Text(
    "Delete",
    color = MaterialTheme.colorScheme.error,
)

@Composable
private fun cancelLabel() = Text("Cancel")

/**
 * For example, a chat titled "Team" with everyone set to true gives "Delete Team for everyone?".
 */
@Composable
private fun deleteTitle(everyone: Boolean, conv: Conversation) =
    Text(if (everyone) "Delete ${conv.title} for everyone?" else "Delete ${conv.title}?")
