package im.moria.app.protocol

import kotlinx.serialization.json.JsonElement

/**
 * The host's reply to an agent request.
 * On failure, [ok] is false and [error] carries the reason.
 */
data class HostReply(
    val id: String,
    val ok: Boolean,
    val result: JsonElement?,
    val error: String?,
)
