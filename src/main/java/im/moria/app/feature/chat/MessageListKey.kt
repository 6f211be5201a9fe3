/*
 * Adapts a two-argument key builder into a key function of the row index alone.
 */
package im.moria.app.feature.chat

/** Item key for a chat list row, built from its index and item. */
internal class MessageListKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
