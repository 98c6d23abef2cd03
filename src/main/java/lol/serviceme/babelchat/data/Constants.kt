/*
 * Compile-time settings: the sync WebSocket and REST endpoints for topics and messages, a
 * share-link base, an intent action name, and the language limit and language list.
 */
package lol.serviceme.babelchat.data

object Constants {
    const val SYNC_WEBSOCKET_URL = "wss://ws-v2.backend.example/ws/sync"
    const val TOPIC_GET_URL = "https://ws-v2.backend.example/api/user/topic/get"
    const val TOPIC_SYNC_URL = "https://ws-v2.backend.example/api/user/topic/sync"
    const val LATEST_MESSAGES_URL = "https://ws-v2.backend.example/api/topic/latestmesages"
    const val MESSAGES_URL = "https://ws-v2.backend.example/api/topic/messages"
    const val PUSH_MESSAGE_URL = "https://ws-v2.backend.example/api/app/pushmessage"
    const val TOPIC_SHARE_BASE_URL = "https://share.backend.example/topiclistMsg"
    const val OPEN_METALS_ACTION = "lol.serviceme.babelchat.action.OPEN_METALS"
    /**
     * Cap on how many languages one topic may carry; nothing in this object applies it.
     */
    const val MAX_TOPIC_LANGUAGES = 3

    /**
     * This is a plain val because a List cannot be a compile-time constant; entries keep the order
     * written.
     */
    val SUPPORTED_LANGUAGES = listOf(
        "Chinese",
        "English",
        "Japanese",
        "Korean",
        "Spanish",
        "German",
        "French",
        "Arabic",
        "Indonesian",
        "Vietnamese",
        "Hind",
        "Portuguese",
        "Russian",
        "Ukrainian",
    )
}
