/*
 * Holds one preformatted widget row; the baht price shows "--" unless supplied, and the change
 * percent is optional.
 */
package lol.serviceme.babelchat.data

data class MetalWidgetItem(
    val id: String,
    val name: String,
    val price: String,
    val valueLabel: String,
    val thbPrice: String = "--",
    val changePercent: String? = null,
)
