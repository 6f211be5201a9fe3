/*
 * Adapts a per-item key function to list indices.
 */
package im.moria.app.feature.chat

// Item key for an index: applies the key function to the item at that index.
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from the list before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
