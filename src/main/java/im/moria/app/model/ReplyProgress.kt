/*
 * Tracks a reply's stage, start time and queued count, with only the nullable stage required.
 */
package im.moria.app.model

data class ReplyProgress(val stage: String?, val startedAt: Long? = null, val queued: Int = 0)
