/*
 * Maps every row index to a null content type, so all rows count as one kind.
 */
package im.moria.app.feature.chat

/** Content type for a chat list row; every row shares the null content type. */
internal class MessageListContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read only checks the index: an out-of-range index throws before null is returned.
        items[index]
        return null
    }
}
