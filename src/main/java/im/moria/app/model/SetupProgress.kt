/*
 * Records four setup steps as flags and derives how many are done.
 */
package im.moria.app.model

data class SetupProgress(
    val account: Boolean,
    val project: Boolean,
    val agent: Boolean,
    val people: Boolean,
) {
    /**
     * Counts true flags, so account and project done gives 2.
     */
    val doneCount: Int get() = listOf(account, project, agent, people).count { it }
    /**
     * True only when all four flags are set.
     */
    val complete: Boolean get() = doneCount == 4
}
