/*
 * Applies one drag delta to the swipe at once, without animating.
 */
package im.moria.app.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Drags a reply swipe along with the finger, bounded in both directions. */
suspend fun dragSwipe(
    swipe: Animatable<Float, AnimationVector1D>,
    dx: Float,
    threshold: Float,
) {
    // Capped at 1.4 × threshold: with threshold 100, value 130 and dx 20 give 140. Negative
    // results stop at 0.
    val next = (swipe.value + dx).coerceIn(0f, threshold * 1.4f)
    swipe.snapTo(next)
}
