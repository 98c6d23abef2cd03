/*
 * Renders one list row per index by drawing the MetalPriceDetail at that index with
 * MetalPriceDetailRow. The first price comes straight from detail.price and the second from
 * snapshot.thbPrice. Change flags for scope and index are folded into dirty first, so that an
 * unchanged row can be skipped.
 */
package lol.serviceme.babelchat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import lol.serviceme.babelchat.data.MetalPriceDetail
import lol.serviceme.babelchat.data.MetalPriceSnapshot

class GoldItemRow(
    private val items: List<MetalPriceDetail>,
    private val snapshot: MetalPriceSnapshot,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Record whether scope and index changed, unless the caller already did
        var dirty = changed
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Passes only when bits 0x2, 0x10 and 0x80 are set and bit 0x1 is clear. For example,
        // changed 0x80 with nothing changed gives dirty 0x92 and skips; a changed scope gives
        // 0x94, which masks to 0x90, so the row recomposes.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // An index outside items throws IndexOutOfBoundsException.
            val detail = items[index]
            composer.startReplaceGroup(283913409)
            // Unlike the row that uses snapshot.rmbPrice, this row shows detail.price as stored,
            // with no snapshot conversion.
            MetalPriceDetailRow(detail, detail.price, snapshot.thbPrice(detail), composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
