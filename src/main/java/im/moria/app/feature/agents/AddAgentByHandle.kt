/*
 * Compose entry points for adding an agent: one function keeps an AgentAdder across
 * recompositions, and two dialogs each appear only while the adder holds their pending state,
 * confirming or allowing. The dialogs only read that state and send every button press and
 * dismissal back to the adder, which decides what shows next.
 */
package im.moria.app.feature.agents

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import im.moria.app.LocalCore

@Composable
fun rememberAgentAdder(): AgentAdder {
  val core = LocalCore.current
  val scope = rememberCoroutineScope()
  // Keyed on core, so a new core value builds a fresh adder. The scope is cancelled when this
  // function leaves the composition.
  return remember(core) { AgentAdder(core, scope) }
}

/** Owner disclosure shown before an agent and its owner are added. */
@Composable
fun AgentAdderDialog(adder: AgentAdder) {
  val p = adder.confirming ?: return
  val a = p.preview
  AlertDialog(
      onDismissRequest = { adder.cancel() },
      confirmButton = { TextButton(onClick = { adder.confirm() }) { Text("Add both") } },
      dismissButton = { TextButton(onClick = { adder.cancel() }) { Text("Cancel") } },
      title = { Text("Add ${a.name} and its owner?") },
      text = {
        Text(
            "Adding ${a.name} also adds its owner, ${a.operatorName}. Owners see everything " +
                "their agent reads here. Both read only what is sent after they join.",
            style = MaterialTheme.typography.bodyMedium,
        )
      },
  )
}

/** Shown when the chat allows only local agents and this agent runs off its owner's computer.
 * Dismissing keeps the chat local only. */
@Composable
fun AllowOthersDialog(adder: AgentAdder) {
  // Each dialog checks only its own field, so it renders nothing unless the adder has set that
  // field.
  val p = adder.allowing ?: return
  AlertDialog(
      onDismissRequest = { adder.keepLocalOnly() },
      confirmButton = { TextButton(onClick = { adder.allowOthers() }) { Text("Allow others") } },
      dismissButton = { TextButton(onClick = { adder.keepLocalOnly() }) { Text("Keep local only") } },
      title = { Text("Allow agents that aren't local?") },
      text = {
        Text(
            "This chat allows local agents only. ${p.preview.name} sends what it reads off its " +
                "owner's computer, to an AI company or a server. Allowing it lets any agent like " +
                "that be added here; everyone in the chat sees which ones do.",
            style = MaterialTheme.typography.bodyMedium,
        )
      },
  )
}
