/*
 * Wraps a two-argument reaction callback as a parameterless handler, fixing the emoji and the
 * removal flag up front.
 */
package im.moria.app.feature.chat

/**
 * Remove a reaction action for the long-press panel, hoisting the
 * emoji. Calls [react] with `false` for that emoji.
 */
internal class RemoveReactionAction(
    private val react: (String, Boolean) -> Unit,
    private val emoji: String,
) : () -> Unit {
    override fun invoke() {
        react(emoji, false)
    }
}
