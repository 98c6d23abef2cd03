/*
 * Turns an index into the content type that contentType gives for items[i].
 */
package lol.serviceme.babelchat.ui

internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
