/*
 * Stateless singleton that maps every item, including null, to a null result.
 */
package im.moria.app.feature.chat

// The default content type for a list item: always null.
object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
