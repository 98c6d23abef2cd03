/*
 * Turns an index into the key that key returns for items[i].
 */
package lol.serviceme.babelchat.ui

internal class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
