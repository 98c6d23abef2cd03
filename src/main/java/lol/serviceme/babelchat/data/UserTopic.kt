/*
 * Records one user's place in a topic, filling in a random id, avatar, status and creation time by
 * default, and derives a share link and language codes.
 */
package lol.serviceme.babelchat.data

import java.util.UUID

data class UserTopic(
    val id: String = UUID.randomUUID().toString(),
    val userId: String,
    val topicId: String,
    val mainLanguages: List<String>,
    val userLanguage: String,
    val userName: String,
    val avatar: String = "parrot",
    val status: String = "ok",
    val header: String,
    val updateTime: Long = System.currentTimeMillis()
) {
    val shareUrl: String
        get() = "${Constants.TOPIC_SHARE_BASE_URL}/$topicId"
    /**
     * Falls back to an empty string when languageCode returns null.
     */
    val targetLanguage: String
        get() = languageCode(userLanguage) ?: ""
    /**
     * Drops languages with no code and removes duplicate codes.
     */
    val targetLanguages: List<String>
        get() = mainLanguages.mapNotNull { languageCode(it) }.distinct()
}
