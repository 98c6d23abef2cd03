/*
 * Immutable value holding one metal's price as text, with an optional update time.
 */
package lol.serviceme.babelchat.data

data class MetalExchangeRate(
    val id: String,
    val name: String,
    val price: String,
    val updatedAt: String? = null,
)
