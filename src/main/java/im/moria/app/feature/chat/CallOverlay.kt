/*
 * The call card drawn over every screen while the workspace has a call: who, the phase or timer,
 * warnings, and the controls for the phase. The core clears an ended call after a moment.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.core.MoriaCore
import im.moria.app.core.callStatusText
import im.moria.app.model.CallPhase
import im.moria.app.nowMillis
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Draws nothing when the workspace has no call. No button changes local state: each launches a
 * core call, and the card redraws when the workspace reports the new call state.
 */
@Composable
fun CallOverlay() {
    val core = LocalCore.current
    val ws by rememberWorkspace()
    val v = ws.call ?: return
    val scope = rememberCoroutineScope()
    // Keyed on phase, so the producer restarts on every phase change and sets now once. Only while
    // Connected does it tick every second, which lets callStatusText show a running timer. Other
    // phases keep the time of the last phase change.
    val now by produceState(nowMillis(), v.phase) {
        value = nowMillis()
        while (v.phase == CallPhase.Connected) { delay(1000); value = nowMillis() }
    }
    // act wraps a suspend MoriaCore block in an onClick: act { endCall() } returns a lambda that
    // launches endCall on core in the composition's scope. The trailing Unit makes the lambda
    // return Unit, not the Job.
    val act = { block: suspend MoriaCore.() -> Unit -> { scope.launch { core.block() }; Unit } }
    // Error colours used for Decline and Hang up.
    val danger = ButtonDefaults.buttonColors(MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.onError)

    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopCenter) {
        Surface(shape = RoundedCornerShape(20.dp), shadowElevation = 8.dp, color = Q.colors.card) {
            Column(Modifier.widthIn(min = 280.dp, max = 440.dp).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Falls back to the raw peer id when the workspace has no person for it.
                val peerName = ws.person(v.peer)?.name ?: v.peer
                // An outgoing call names the peer. An incoming one prefers the caller's name and
                // falls back to the peer.
                Text(if (v.outgoing) peerName else v.callerName ?: peerName, style = MaterialTheme.typography.titleMedium)
                Text(callStatusText(v, now), color = Q.colors.inkSoft)
                v.warning?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                v.notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                FlowRow(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Order matters. Ended is tested first, so an ended call shows only Dismiss.
                    // Only an incoming ring gets Decline and Answer. Every other case, an outgoing
                    // ring included, gets the in-call controls.
                    when {
                        v.phase == CallPhase.Ended -> FilledTonalButton(act { dismissCall() }) { Text("Dismiss") }
                        v.phase == CallPhase.Ringing && !v.outgoing -> {
                            Button(act { declineCall() }, colors = danger) { Text("Decline") }
                            Button(act { answerCall() }) { Text("Answer") }
                        }
                        else -> {
                            // Sends the inverse of the current flag. The label flips only once the
                            // workspace reports the new muted value.
                            FilledTonalButton(act { setCallMuted(!v.muted) }) { Text(if (v.muted) "Unmute" else "Mute") }
                            FilledTonalButton(act { setCallCamera(!v.camera) }) { Text(if (v.camera) "Camera off" else "Camera on") }
                            // Switch camera appears only when more than one camera is reported.
                            if (v.cameras > 1) FilledTonalButton(act { switchCallCamera() }) { Text("Switch camera") }
                            Button(act { endCall() }, colors = danger) { Text("Hang up") }
                        }
                    }
                }
            }
        }
    }
}
