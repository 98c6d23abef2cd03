/*
 * Renders the placeholder for an empty list through EmptyMarketState. It passes the isLoading flag
 * and the onRefresh callback captured at construction, and wraps the call in trace events when
 * tracing is on.
 */
package lol.serviceme.babelchat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class GoldEmptyItem(
    private val isLoading: Boolean,
    private val onRefresh: () -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips only when the caller sets bit 0x10 and clears bit 0x1. No change check on
        // isLoading or onRefresh runs here, so the decision rests wholly on changed.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1260621633,
                    changed,
                    -1,
                    "lol.serviceme.babelchat.ui.GoldPricesContent.<anonymous>.<anonymous>.<anonymous> (MetalPriceScreen.kt:197)"
                )
            }
            EmptyMarketState(isLoading, onRefresh, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
