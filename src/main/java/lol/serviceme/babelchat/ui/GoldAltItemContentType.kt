/*
 * Maps a list index to the content type that the supplied function gives for the MetalPriceDetail
 * at that index.
 */
package lol.serviceme.babelchat.ui

import lol.serviceme.babelchat.data.MetalPriceDetail

class GoldAltItemContentType(
    private val contentType: (MetalPriceDetail) -> Any?,
    private val items: List<MetalPriceDetail>,
) : (Int) -> Any? {
    override fun invoke(index: Int) =
        contentType(items[index])
}
