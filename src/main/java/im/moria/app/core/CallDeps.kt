package im.moria.app.core

import im.moria.app.model.CallView
import im.moria.app.protocol.Body

/**
 * Everything the call orchestrator reaches outside itself for: who I am, mint
 * a token, send a body, look up someone's addresses, the media stack, push a
 * snapshot to the UI, the clock, and ring. Ringing does nothing by default.
 */
class CallDeps(
    val me: () -> String?,
    val myName: () -> String?,
    val send: suspend (String, Body) -> Unit,
    val token: suspend (String) -> CallToken,
    val addressesOf: suspend (String) -> List<String>,
    val media: CallMedia,
    val changed: (CallView?) -> Unit,
    val now: () -> Long,
    val ring: suspend (String, String, List<String>) -> Unit = { _, _, _ -> },
)
