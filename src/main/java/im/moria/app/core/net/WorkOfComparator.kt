/*
 * Orders network messages by sentAtNs, smallest first; equal values compare as ties.
 */
package im.moria.app.core.net

/** Oldest first by send time. */
internal class WorkOfComparator<T> : Comparator<NetMessage> {
    override fun compare(a: NetMessage, b: NetMessage): Int = compareValues(a.sentAtNs, b.sentAtNs)
}
