/*
 * Drives the chat screen by holding one BabelChatUiState in a StateFlow and replacing it with
 * copy() after each user action or repository event. Topics and cached messages come from
 * ChatRepository. Opening a topic or switching its language shows the cache first, then applies a
 * server sync only if that topic is still selected. Sent messages show at once as pending entries
 * until their echo, a duplicate result or a failure removes them. Scanned invite codes are fetched
 * and parsed into a preview, and joinTopic saves that preview as a local topic.
 */
package lol.serviceme.babelchat.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import lol.serviceme.babelchat.data.ChatRepository
import lol.serviceme.babelchat.data.Constants
import lol.serviceme.babelchat.data.SendStatus
import lol.serviceme.babelchat.data.TopicInvite
import lol.serviceme.babelchat.data.TopicSubscription
import lol.serviceme.babelchat.data.UserTopic
import lol.serviceme.babelchat.data.WebSocketMessage
import lol.serviceme.babelchat.data.languageName
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * A stored user id equal to this value is treated as unset: loadOrCreateUserId replaces it with a
 * random id and moves topics saved under the old id to the new one.
 */
private const val LEGACY_DEFAULT_USER_ID = "android-user"

class BabelChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Must stay declared before _state, because building the initial state calls
     * loadOrCreateUserId, which uses repository; placed after _state it would not yet be
     * initialized during that call.
     */
    private val repository = ChatRepository(application)
    private val preferences = application.getSharedPreferences("babelchat_profile", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(
        BabelChatUiState(
            userId = preferences.loadOrCreateUserId(),
            userName = preferences.getString("user_name", "Android User").orEmpty(),
            userLanguage = preferences.getString("user_language", "English").orEmpty(),
        ),
    )
    val state: StateFlow<BabelChatUiState> = _state.asStateFlow()

    /**
     * Topics load synchronously first. The two collectors then mirror the repository's connection
     * state and route each incoming message through handleRealtimeEvent for as long as
     * viewModelScope lives.
     */
    init {
        refreshTopics()
        viewModelScope.launch {
            repository.connectionState.collect { connectionState ->
                _state.value = _state.value.copy(connectionState = connectionState)
            }
        }
        viewModelScope.launch {
            repository.events.collect { event ->
                handleRealtimeEvent(event.topicId, event.message)
            }
        }
    }

    /**
     * Blank input falls back to the defaults. apply() writes to disk asynchronously while the
     * in-memory state changes at once; the open topic and both message lists are cleared before
     * topics reload for the unchanged user id.
     */
    fun updateProfile(userName: String, userLanguage: String) {
        val cleanName = userName.trim().ifEmpty { "Android User" }
        val cleanLanguage = userLanguage.trim().ifEmpty { "English" }
        preferences.edit()
            .putString("user_name", cleanName)
            .putString("user_language", cleanLanguage)
            .apply()
        _state.value = _state.value.copy(
            userName = cleanName,
            userLanguage = cleanLanguage,
            selectedTopic = null,
            messages = emptyList(),
            pendingMessages = emptyList(),
        )
        refreshTopics()
    }

    fun addTopic(header: String, mainLanguages: List<String>): String? {
        // Trims, drops blanks, removes duplicates and caps the list. For example [' English ', '',
        // 'English', 'French'] becomes [English, French], and its first entry becomes the
        // creator's own language.
        val normalizedLanguages = mainLanguages
            .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .distinct()
            .take(Constants.MAX_TOPIC_LANGUAGES)
        if (normalizedLanguages.isEmpty()) {
            setError("至少选择一种语言")
            return null
        }
        val topicId = UUID.randomUUID().toString().uppercase()
        val topic = UserTopic(
            userId = _state.value.userId,
            topicId = topicId,
            mainLanguages = normalizedLanguages,
            userLanguage = normalizedLanguages.first(),
            userName = _state.value.userName,
            header = header.trim().ifEmpty { topicId },
        )
        // Saved locally first. The invite is published in the background, and a failure there only
        // sets error, while refreshTopics selects the new topic immediately.
        repository.saveTopic(topic)
        syncTopicInvite(topic)
        refreshTopics(selectTopicId = topic.topicId)
        return topic.topicId
    }

    fun syncTopicInvite(topic: UserTopic) {
        viewModelScope.launch {
            runCatching {
                repository.publishTopicInvite(topic)
            }.onFailure { error ->
                _state.value = _state.value.copy(error = error.localizedMessage ?: "主题分享信息同步失败")
            }
        }
    }

    fun loadTopicInvite(rawCode: String) {
        // lookup.first is the key sent to fetchTopicInvite, and lookup.second is the topic id used
        // if the fetched JSON lacks one.
        val lookup = topicLookupKey(rawCode)
        if (lookup == null) {
            _state.value = _state.value.copy(
                joinPreview = null,
                isLoadingInvite = false,
                notice = "二维码不是有效的主题邀请",
            )
            return
        }
        _state.value = _state.value.copy(
            joinPreview = null,
            isLoadingInvite = true,
            notice = null,
        )
        viewModelScope.launch {
            // A fetch error and a parse error, such as malformed JSON or no recognised language,
            // both end in onFailure and surface as notice rather than error.
            runCatching {
                val invite = repository.fetchTopicInvite(lookup.first, _state.value.userId)
                parseTopicInvite(invite, lookup.second)
            }.onSuccess { invite ->
                _state.value = _state.value.copy(
                    joinPreview = invite,
                    isLoadingInvite = false,
                    notice = null,
                )
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isLoadingInvite = false,
                    notice = error.localizedMessage ?: "无法读取主题信息",
                )
            }
        }
    }

    fun joinTopic(onJoined: (UserTopic) -> Unit) {
        val preview = _state.value.joinPreview ?: return
        // Ignores repeated taps while a join is in flight; isJoiningTopic is reset on both success
        // and failure.
        if (_state.value.isJoiningTopic) return
        val languages = preview.mainLanguages.mapNotNull(::languageName).distinct().take(Constants.MAX_TOPIC_LANGUAGES)
        if (languages.isEmpty()) {
            _state.value = _state.value.copy(notice = "主题没有可用的语言")
            return
        }
        // Prefers the profile language when the topic offers it, otherwise the topic's first
        // language: a profile language of French with topic languages [English, German] gives
        // English.
        val initialLanguage = languageName(_state.value.userLanguage)
            ?.takeIf { it in languages }
            ?: languages.first()
        val topic = UserTopic(
            userId = _state.value.userId,
            topicId = preview.topicId,
            mainLanguages = languages,
            userLanguage = initialLanguage,
            userName = _state.value.userName,
            avatar = "parrot",
            status = "ok",
            header = preview.header.ifBlank { preview.topicId },
        )
        _state.value = _state.value.copy(
            isJoiningTopic = true,
            notice = null,
        )
        // saveTopic and refreshTopics run inside runCatching, so an exception from either keeps
        // the preview and reports its message as notice. onJoined runs only after the preview is
        // cleared.
        viewModelScope.launch {
            runCatching {
                repository.saveTopic(topic)
                refreshTopics(selectTopicId = topic.topicId)
            }.onSuccess {
                _state.value = _state.value.copy(
                    joinPreview = null,
                    isJoiningTopic = false,
                    notice = null,
                )
                onJoined(topic)
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isJoiningTopic = false,
                    notice = error.localizedMessage ?: "加入主题失败",
                )
            }
        }
    }

    fun clearJoinPreview() {
        _state.value = _state.value.copy(
            joinPreview = null,
            isLoadingInvite = false,
            isJoiningTopic = false,
            notice = null,
        )
    }

    fun switchTopicLanguage(topicId: String, language: String) {
        // Does nothing for an unknown topic, a language outside mainLanguages, or the language
        // already set.
        val current = _state.value.topics.firstOrNull { it.topicId == topicId } ?: return
        val cleanLanguage = language.trim()
        if (cleanLanguage.isEmpty() || cleanLanguage !in current.mainLanguages) return
        if (current.userLanguage == cleanLanguage) return
        val updated = current.copy(userLanguage = cleanLanguage, updateTime = System.currentTimeMillis())
        repository.saveTopic(updated)
        // Only when the switched topic is open are its messages cleared and a sync started; for
        // any other topic just the stored record changes.
        val selectedUpdated = _state.value.selectedTopic?.topicId == topicId
        val topics = _state.value.topics.map { topic ->
            if (topic.topicId == topicId) updated else topic
        }
        _state.value = _state.value.copy(
            topics = topics,
            selectedTopic = if (selectedUpdated) updated else _state.value.selectedTopic,
            messages = if (selectedUpdated) emptyList() else _state.value.messages,
            isLoadingMessages = selectedUpdated,
            error = null,
        )
        repository.setSubscriptions(
            _state.value.userId,
            topics.map { TopicSubscription(it.topicId, it.targetLanguage) },
        )
        if (selectedUpdated) {
            viewModelScope.launch {
                runCatching {
                    repository.syncTopic(updated)
                }.onSuccess { messages ->
                    if (_state.value.selectedTopic?.topicId == topicId) {
                        _state.value = _state.value.copy(messages = messages, isLoadingMessages = false)
                    }
                }.onFailure { error ->
                    if (_state.value.selectedTopic?.topicId == topicId) {
                        _state.value = _state.value.copy(
                            isLoadingMessages = false,
                            error = error.localizedMessage ?: "历史消息同步失败",
                        )
                    }
                }
            }
        }
    }

    fun openTopic(topic: UserTopic) {
        val cached = repository.loadMessages(topic)
        // Pending messages of other topics are discarded here, while those of this topic stay
        // visible until their echo arrives.
        val pending = _state.value.pendingMessages.filter { it.topic == topic.topicId }
        // Opening a topic clears its unread count and shows the repository cache straight away,
        // with isLoadingMessages set until the sync below finishes.
        _state.value = _state.value.copy(
            selectedTopic = topic,
            messages = cached,
            pendingMessages = pending,
            unreadTopics = _state.value.unreadTopics - topic.topicId,
            isLoadingMessages = true,
            error = null,
        )
        // As in switchTopicLanguage, the synced list or the error is applied only while this topic
        // is still selected.
        viewModelScope.launch {
            runCatching {
                repository.syncTopic(topic)
            }.onSuccess { messages ->
                if (_state.value.selectedTopic?.topicId == topic.topicId) {
                    _state.value = _state.value.copy(messages = messages, isLoadingMessages = false)
                }
            }.onFailure { error ->
                if (_state.value.selectedTopic?.topicId == topic.topicId) {
                    _state.value = _state.value.copy(
                        isLoadingMessages = false,
                        error = error.localizedMessage ?: "历史消息同步失败",
                    )
                }
            }
        }
    }

    fun closeTopic() {
        _state.value = _state.value.copy(
            selectedTopic = null,
            messages = emptyList(),
            pendingMessages = emptyList(),
        )
    }

    fun sendMessage(text: String) {
        val current = _state.value
        val topic = current.selectedTopic ?: return
        val clean = text.trim()
        // Only one send at a time: a call made while isSending is true is ignored, and so is blank
        // text.
        if (clean.isEmpty() || current.isSending) return
        // This client-side id lets handleRealtimeEvent match the echoed message and remove the
        // pending copy.
        val pendingId = UUID.randomUUID().toString()
        // The topic's own user name takes precedence over the profile name, and an empty
        // targetLanguages list falls back to the single targetLanguage.
        val message = WebSocketMessage(
            id = pendingId,
            uid = current.userId,
            uname = topic.userName.ifBlank { current.userName },
            avatar = topic.avatar,
            topic = topic.topicId,
            targetLangs = topic.targetLanguages.ifEmpty { listOf(topic.targetLanguage) },
            userLang = topic.userLanguage,
            text = clean,
            createdAt = System.currentTimeMillis(),
        )
        _state.value = current.copy(
            pendingMessages = current.pendingMessages + message,
            isSending = true,
            error = null,
        )
        viewModelScope.launch {
            val result = repository.sendMessage(message)
            when (result.status) {
                // Accepted messages stay pending and leave pendingMessages only when the real-time
                // echo with the same id arrives.
                SendStatus.ACCEPTED -> {
                    _state.value = _state.value.copy(isSending = false)
                }

                // For a duplicate, the pending copy is removed and the open topic is resynced, so
                // the message is shown from the server's list instead.
                SendStatus.DUPLICATE -> {
                    _state.value = _state.value.copy(
                        pendingMessages = _state.value.pendingMessages.filterNot { it.id == pendingId },
                        isSending = false,
                    )
                    refreshSelectedTopic()
                }

                // A failed send removes the pending copy, so the text is no longer held in state;
                // result.detail or a default message becomes error.
                SendStatus.FAILED -> {
                    _state.value = _state.value.copy(
                        pendingMessages = _state.value.pendingMessages.filterNot { it.id == pendingId },
                        isSending = false,
                        error = result.detail ?: "消息发送失败",
                    )
                }
            }
        }
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    /**
     * Clears the repository's data for the topic; the on-screen lists are emptied only if that
     * topic is the one open.
     */
    fun clearTopicCache(topic: UserTopic) {
        repository.clearTopic(topic.topicId)
        if (_state.value.selectedTopic?.topicId == topic.topicId) {
            _state.value = _state.value.copy(messages = emptyList(), pendingMessages = emptyList())
        }
    }

    override fun onCleared() {
        repository.close()
        super.onCleared()
    }

    /**
     * A requested id takes priority. Otherwise the current selection is kept if its topic still
     * exists, else the selection becomes null. The selection is swapped for the freshly loaded
     * object, and subscriptions are reset to match the loaded list.
     */
    private fun refreshTopics(selectTopicId: String? = null) {
        val topics = repository.loadTopics(_state.value.userId)
        val selected = selectTopicId?.let { id -> topics.firstOrNull { it.topicId == id } }
            ?: _state.value.selectedTopic?.let { selectedTopic -> topics.firstOrNull { it.topicId == selectedTopic.topicId } }
        _state.value = _state.value.copy(
            topics = topics,
            selectedTopic = selected,
            error = null,
        )
        repository.setSubscriptions(
            _state.value.userId,
            topics.map { TopicSubscription(it.topicId, it.targetLanguage) },
        )
    }

    /**
     * Used after a duplicate send: success replaces messages directly, and a failure leaves the
     * state unchanged.
     */
    private fun refreshSelectedTopic() {
        val topic = _state.value.selectedTopic ?: return
        viewModelScope.launch {
            runCatching {
                repository.syncTopic(topic)
            }.onSuccess { messages ->
                _state.value = _state.value.copy(messages = messages)
            }
        }
    }

    private fun handleRealtimeEvent(topicId: String, message: WebSocketMessage) {
        val selected = _state.value.selectedTopic
        // For the open topic the list is re-read from the repository cache rather than having the
        // event message appended, and the matching pending copy is removed.
        if (selected?.topicId == topicId) {
            val cached = repository.loadMessages(selected)
            _state.value = _state.value.copy(
                messages = cached,
                pendingMessages = _state.value.pendingMessages.filterNot { it.id == message.id },
            )
        } else if (message.uid != _state.value.userId) {
            // A message from another user in a topic that is not open marks that topic unread with
            // a count of 1; the user's own messages from such topics are ignored.
            _state.value = _state.value.copy(
                unreadTopics = _state.value.unreadTopics + (topicId to 1),
            )
        }
    }

    private fun setError(message: String) {
        _state.value = _state.value.copy(error = message)
    }

    /**
     * Returns the stored id unless it is missing, blank or the legacy default. In those cases it
     * generates an upper-cased UUID, migrates topics saved under the legacy id to it, and persists
     * it.
     */
    private fun SharedPreferences.loadOrCreateUserId(): String {
        val current = getString("user_id", null)?.trim()
        if (!current.isNullOrEmpty() && current != LEGACY_DEFAULT_USER_ID) {
            return current
        }
        val generated = UUID.randomUUID().toString().uppercase()
        repository.migrateTopicsUserId(LEGACY_DEFAULT_USER_ID, generated)
        edit().putString("user_id", generated).apply()
        return generated
    }

    // Returns the invite lookup key paired with the topic id to fall back on.
    private fun topicLookupKey(rawCode: String): Pair<String, String>? {
        val code = rawCode.trim()
        if (code.isEmpty()) return null
        // Non-URL codes are used as the key as they are, and the topic id comes from stripping the
        // prefix: 'topicId-ABC' gives (topicId-ABC, ABC), 'ABC' gives (ABC, ABC), and 'topicId-'
        // alone gives null.
        if (!code.startsWith("http://", ignoreCase = true) && !code.startsWith("https://", ignoreCase = true)) {
            val fallbackTopicId = code.removePrefix("topicId-").trim().takeIf(String::isNotEmpty)
            return fallbackTopicId?.let { code to it }
        }
        val uri = runCatching { Uri.parse(code) }.getOrNull() ?: return null
        val fallbackTopicId = uri.pathSegments.lastOrNull()?.trim().orEmpty()
        if (fallbackTopicId.isEmpty()) return null
        return "topicId-$fallbackTopicId" to fallbackTopicId
    }

    private fun parseTopicInvite(jsonText: String, fallbackTopicId: String): TopicInvite {
        // JSONObject throws on malformed text; that exception, like the IllegalArgumentException
        // below, is caught by loadTopicInvite's runCatching.
        val root = JSONObject(jsonText)
        val topicId = root.optString("topicId").trim().ifEmpty { fallbackTopicId }
        // Languages come from mainLanguage, else mainLanguages, else the single userLanguage.
        // Names that languageName cannot map are dropped, and the rest are deduplicated and
        // capped.
        val languages = (
            root.jsonStringList("mainLanguage")
                .ifEmpty { root.jsonStringList("mainLanguages") }
                .ifEmpty { listOf(root.optString("userLanguage")) }
            )
            .mapNotNull(::languageName)
            .distinct()
            .take(Constants.MAX_TOPIC_LANGUAGES)
        if (topicId.isEmpty() || languages.isEmpty()) {
            throw IllegalArgumentException("无法读取主题信息")
        }
        return TopicInvite(
            topicId = topicId,
            mainLanguages = languages,
            header = root.optString("header").trim().ifEmpty { topicId },
            userName = root.optString("userName").trim().ifEmpty { "Topic owner" },
            avatar = root.optString("avatar").trim().ifEmpty { "parrot" },
        )
    }

    /**
     * Accepts either a JSON array or a comma-separated string: ['English', ' '] gives [English]
     * and 'English, French' gives [English, French]. Any other type, or a missing key, gives an
     * empty list.
     */
    private fun JSONObject.jsonStringList(key: String): List<String> {
        val value = opt(key)
        return when (value) {
            is JSONArray -> List(value.length()) { index ->
                value.optString(index).trim().takeIf(String::isNotEmpty)
            }.filterNotNull()

            is String -> value
                .split(",")
                .map(String::trim)
                .filter(String::isNotEmpty)

            else -> emptyList()
        }
    }
}
