/*
 * Pairs a snapshot with source counts, and it is partial when some but not all sources succeeded.
 */
package lol.serviceme.babelchat.data

data class MetalPriceRefreshResult(
    val snapshot: MetalPriceSnapshot,
    val successfulSources: Int,
    val totalSources: Int,
) {
    val isPartial: Boolean
        get() = successfulSources in 1 until totalSources
}
