/*
 * Pairs a message payload string with a numeric cursor value.
 */
package lol.serviceme.babelchat.data

data class TopicMessageEnvelope(
    val cursor: Long,
    val payload: String
)
