/*
 * Takes a MetalPriceDetail and always returns null, ignoring the item given.
 */
package lol.serviceme.babelchat.ui

import lol.serviceme.babelchat.data.MetalPriceDetail

internal object NoContentTypeItem : (MetalPriceDetail) -> Any? {
    override fun invoke(item: MetalPriceDetail) = null
}
