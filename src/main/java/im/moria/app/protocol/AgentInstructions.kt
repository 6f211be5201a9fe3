package im.moria.app.protocol

/** Agent instructions: `text` is the shared base, `forYou` the part meant
 * for this agent, if any. */
data class AgentInstructions(val version: Int, val text: String, val forYou: String?)
