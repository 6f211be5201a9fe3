/*
 * Turns a message id into a scroll request by finding the id's position in the captured list and
 * animating the list state to that row.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.lazy.LazyListState
import im.moria.app.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Jumps to a quoted ("reply-to") message by scrolling to its index in the newest-first list. */
internal class ScrollToMessageAction(
    private val newestFirst: List<Message>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) : (String) -> Unit {
    override fun invoke(id: String): Unit {
        // The first match wins, so with duplicate ids the newer message is used; a missing id
        // gives -1.
        val at = newestFirst.indexOfFirst { it.id == id }
        // An id that is not in the list leaves the view where it is.
        if (at >= 0) {
            scope.launch { listState.animateScrollToItem(at) }
        }
    }
}
