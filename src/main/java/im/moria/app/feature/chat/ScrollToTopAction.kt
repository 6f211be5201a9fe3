/*
 * Exposes scrolling to the newest message as a suspend function, so a caller must run it inside a
 * coroutine.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls the message list (newest-first) back to the latest message — index 0. */
internal class ScrollToTopAction(
    private val listState: LazyListState,
) : suspend () -> Unit {
    override suspend fun invoke(): Unit = listState.animateScrollToItem(0)
}
