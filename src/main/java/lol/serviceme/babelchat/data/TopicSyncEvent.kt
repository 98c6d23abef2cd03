/*
 * Carries one WebSocketMessage with its topic, target language and cursor.
 */
package lol.serviceme.babelchat.data

data class TopicSyncEvent(
    val topicId: String,
    val targetLang: String,
    val cursor: Long,
    val message: WebSocketMessage
)
