/*
 * Ignores its argument and always returns null, whatever item it receives.
 */
package lol.serviceme.babelchat.ui

internal object NoContentTypeIndex : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
