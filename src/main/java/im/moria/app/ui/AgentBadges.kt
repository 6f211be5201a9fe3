/*
 * Small labels on agent rows: where the agent sends what it reads, and what it is doing now.
 */
package im.moria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.model.AgentState
import im.moria.app.model.Egress
import im.moria.app.theme.Q

/** A pill in the egress colour; an AI company is named by its [vendor] when known. */
@Composable
fun EgressChip(egress: Egress, vendor: String? = null, modifier: Modifier = Modifier) {
    val color = Q.colors.egress(egress)
    val label = when (egress) {
        Egress.Local -> "Stays local"
        Egress.OwnerServer -> "Its owner's server"
        Egress.ThirdParty -> vendor?.takeIf { it.isNotBlank() } ?: "An AI company"
    }
    Text(
        label,
        modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
    )
}

/** The state's label after a dot: teal while the agent is busy, amber while it waits, soft otherwise. */
@Composable
fun AgentStatus(state: AgentState, modifier: Modifier = Modifier) {
    val color = when (state) {
        AgentState.Thinking, AgentState.Working -> Q.colors.agent
        AgentState.AwaitingApproval -> Q.colors.needs
        AgentState.Idle, AgentState.Paused -> Q.colors.inkSoft
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(6.dp).background(color, CircleShape))
        Spacer(Modifier.width(4.dp))
        Text(state.label, color = color, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}
