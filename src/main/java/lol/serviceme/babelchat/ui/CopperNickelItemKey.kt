/*
 * Maps a list index to the key that the supplied function derives from the MetalPriceDetail at
 * that index.
 */
package lol.serviceme.babelchat.ui

import lol.serviceme.babelchat.data.MetalPriceDetail

class CopperNickelItemKey(
    private val key: (MetalPriceDetail) -> Any,
    private val items: List<MetalPriceDetail>,
) : (Int) -> Any? {
    override fun invoke(index: Int) =
        key(items[index])
}
