/*
 * Names one topic together with the language its messages target.
 */
package lol.serviceme.babelchat.data

data class TopicSubscription(
    val topicId: String,
    val targetLang: String
)
