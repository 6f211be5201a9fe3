/*
 * Adapts a per-item content type function to index lookups over a captured list.
 */
package im.moria.app.feature.chat

// Content type for an index: applies the content type function to the item at that index.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Indices outside the list throw before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
