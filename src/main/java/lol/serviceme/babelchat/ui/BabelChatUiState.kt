/*
 * Holds one immutable snapshot of the chat screen, which the ViewModel replaces whole through
 * copy().
 */
package lol.serviceme.babelchat.ui

import lol.serviceme.babelchat.data.ConnectionState
import lol.serviceme.babelchat.data.TopicInvite
import lol.serviceme.babelchat.data.UserTopic
import lol.serviceme.babelchat.data.WebSocketMessage

data class BabelChatUiState(
    val userId: String = "",
    val userName: String = "Android User",
    val userLanguage: String = "English",
    val topics: List<UserTopic> = emptyList(),
    val selectedTopic: UserTopic? = null,
    val messages: List<WebSocketMessage> = emptyList(),
    val pendingMessages: List<WebSocketMessage> = emptyList(),
    val unreadTopics: Map<String, Int> = emptyMap(),
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val isLoading: Boolean = false,
    val isSending: Boolean = false,
    val error: String? = null,
    val joinPreview: TopicInvite? = null,
    val isLoadingInvite: Boolean = false,
    val isJoiningTopic: Boolean = false,
    val notice: String? = null,
    val isLoadingMessages: Boolean = false,
) {
    /**
     * Merges server messages with locally sent ones still awaiting their echo. distinctBy keeps
     * the first occurrence, so a server copy wins over a pending one with the same id. The result
     * is then ordered by createdAt.
     */
    val visibleMessages: List<WebSocketMessage>
        get() = (messages + pendingMessages)
            .distinctBy { it.id }
            .sortedBy { it.createdAt }
}
