/*
 * For a list index, takes that MetalPriceDetail from items and shows it in MetalPriceDetailRow
 * along with the snapshot's rmbPrice and thbPrice for it.
 */
package lol.serviceme.babelchat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import lol.serviceme.babelchat.data.MetalPriceDetail
import lol.serviceme.babelchat.data.MetalPriceSnapshot

internal class ItemContent(
    private val items: List<MetalPriceDetail>,
    private val snapshot: MetalPriceSnapshot
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(receiver: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val detail = items[index]
        MetalPriceDetailRow(
            detail,
            snapshot.rmbPrice(detail),
            snapshot.thbPrice(detail)
        )
    }
}
