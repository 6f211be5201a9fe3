/*
 * Ends a reply drag: at or past the threshold, onReply fires first, and in every case the swipe
 * animates back to zero.
 */
package im.moria.app.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Commits the swipe if it crossed the threshold, then springs back to rest. */
suspend fun settleReplySwipe(
    swipe: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    onReply: () -> Unit,
) {
    if (swipe.value >= threshold) {
        onReply()
    }
    swipe.animateTo(0f)
}
