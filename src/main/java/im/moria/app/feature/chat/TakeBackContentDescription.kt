/*
 * Supplies a semantics block that sets a fixed accessibility label for one emoji.
 */
package im.moria.app.feature.chat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/**
 * Accessibility label for an own reaction's "take back" chip,
 * hoisting the emoji for the semantics block.
 */
internal class TakeBackContentDescription(private val emoji: String) :
    (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The emoji string is inserted unchanged, so the label text follows whatever it contains.
        semantics.contentDescription = "Take back $emoji"
    }
}
