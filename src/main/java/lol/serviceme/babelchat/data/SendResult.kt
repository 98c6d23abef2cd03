/*
 * Pairs a send outcome with the message id and optional detail text.
 */
package lol.serviceme.babelchat.data

data class SendResult(
    val status: SendStatus,
    val messageId: String,
    val detail: String? = null,
)
