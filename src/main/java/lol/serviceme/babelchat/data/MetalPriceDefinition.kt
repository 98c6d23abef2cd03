/*
 * Describes one tracked metal: its id, label, price source and unit label.
 */
package lol.serviceme.babelchat.data

data class MetalPriceDefinition(
    val id: String,
    val name: String,
    val sourceCode: String?,
    val smmName: String?,
    val unitLabel: String,
)
