/*
 * Sorts messages by sentAtNs in ascending order, and equal timestamps compare as zero.
 */
package im.moria.app.core.net

import kotlin.comparisons.compareValues

/** Oldest first by send time. */
class NetMessageSentAtComparator : Comparator<NetMessage> {
	override fun compare(a: NetMessage, b: NetMessage): Int = compareValues(a.sentAtNs, b.sentAtNs)
}
