package im.moria.app.protocol

/** Chat messages exchanged with agents. */
val ContentTypeAgentMessage = ContentTypeId("moria.im", "agent-message", 1, 0)

/** A chat message exchanged with agents. `thread` optionally tags the
 * conversation the message belongs to.
 *
 * `v` is a minor version, 1 by default. */
data class AgentMessage(
    val text: String,
    val addressedTo: List<String>? = null,
    val inReplyTo: String? = null,
    val trace: String? = null,
    val trigger: String? = null,
    val operator: String? = null,
    val egress: String? = null,
    val hopHint: Int? = null,
    val usage: Usage? = null,
    val options: List<QuickOption>? = null,
    val choice: String? = null,
    val thread: String? = null,
    val v: Int = 1,
)
