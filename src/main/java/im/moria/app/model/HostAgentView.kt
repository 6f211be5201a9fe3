/*
 * Immutable record of one agent's name, paused and running flags, provider and model; driven
 * defaults to false, and the session, tools, dm and inbox fields default to null when absent.
 */
package im.moria.app.model

data class HostAgentView(
    val name: String,
    val paused: Boolean,
    val running: Boolean,
    val provider: String,
    val model: String,
    val driven: Boolean = false,
    val session: String? = null,
    val tools: String? = null,
    val dm: String? = null,
    val inboxId: String? = null,
)
