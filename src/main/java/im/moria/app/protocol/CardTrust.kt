/*
 * Maps card trust levels to wire strings and back; unmatched or null input yields null.
 */
package im.moria.app.protocol

enum class CardTrust(val wire: String) {
    Verified("verified"), AgentOnly("agent-only"), Unsigned("unsigned"), Invalid("invalid");

    companion object {
        fun of(wire: String?): CardTrust? = entries.firstOrNull { it.wire == wire }
    }
}
