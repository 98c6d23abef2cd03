/*
 * Immutable snapshot of one metal quote, with prices kept as strings; the reference, sell, change,
 * unit and update fields default to null.
 */
package lol.serviceme.babelchat.data

data class MetalPriceDetail(
    val id: String,
    val name: String,
    val productCode: String,
    val price: String,
    val priceLabel: String,
    val referencePrice: String? = null,
    val sellPrice: String? = null,
    val change: String? = null,
    val changePercent: String? = null,
    val unit: String? = null,
    val updatedAt: String? = null,
)
