/*
 * Orders messages by ascending sentAtNs, so the oldest come first.
 */
package im.moria.app.core.net

internal class OldestFirst : Comparator<NetMessage> {
    override fun compare(lhs: NetMessage, rhs: NetMessage): Int {
        return compareValuesBy(lhs, rhs, { it.sentAtNs })
    }
}
