package im.moria.app.protocol

/** Inputs for deciding whether an agent should respond to a message. */
data class TriggerInput(
  /** This agent's own inbox id. */
  val self: String,
  /** The inbox id of the message sender. */
  val sender: String,
  /** The decoded custom-content body, if the message carries one. */
  val body: AgentMessage? = null,
  /** Plain text content if the message was a text message, else null. */
  val text: String? = null,
  /** Human-readable label for the sender. */
  val name: String? = null,
  /** True for 1:1 DMs. */
  val direct: Boolean,
  /** Whether an inbox id is known to be an agent. */
  val isAgent: (String) -> Boolean,
  /** The group "Agents may address agents" toggle; defaults OFF. */
  val agentsMayAddressAgents: Boolean = false,
  /** The group "text-mentions" toggle; defaults OFF. */
  val legacyTextMentions: Boolean = false,
  /** Hop bookkeeping look-up. */
  val lookup: (String) -> HopInput,
  val maxHops: Int = 3,
  /** The message this one replies to. */
  val inReplyTo: String? = null,
  /** Hop count hint. */
  val hopHint: Int? = null,
)
