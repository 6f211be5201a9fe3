/*
 * Suspends until the swipe animates back to zero, without firing a reply.
 */
package im.moria.app.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Animates a reply swipe back to rest. */
suspend fun resetSwipe(swipe: Animatable<Float, AnimationVector1D>) {
    swipe.animateTo(0f)
}
