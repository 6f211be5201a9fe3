/*
 * Pairs a token count with a period given as text.
 */
package im.moria.app.model

data class AgentBudget(val tokens: Int, val per: String)
