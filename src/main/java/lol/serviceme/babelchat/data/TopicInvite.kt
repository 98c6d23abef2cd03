/*
 * Carries a topic invitation with its main languages, header text, user name and avatar.
 */
package lol.serviceme.babelchat.data

data class TopicInvite(
    val topicId: String,
    val mainLanguages: List<String>,
    val header: String,
    val userName: String,
    val avatar: String,
)
