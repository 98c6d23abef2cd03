/*
 * Keeps a local store of topic messages in step with a remote chat service by combining HTTP
 * history fetches with a realtime WebSocket feed. setSubscriptions decides whether the socket is
 * opened, resubscribed or closed. connectIfNeeded opens the socket, the listener sends the
 * subscription list once it opens, and handleSocketClosed schedules a reconnect. History sync and
 * realtime events both insert into the database and advance a cursor kept in shared preferences
 * for each topic and language, which decides the next history request. Newly inserted realtime
 * messages are emitted on events, and close ends the instance for good.
 */
package lol.serviceme.babelchat.data

import android.content.Context
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class ChatRepository(context: Context) {
    private val database = ChatDatabase(context.applicationContext)
    private val preferences = context.getSharedPreferences("babelchat_sync", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failing persist or reconnect coroutine from cancelling the others,
     * and IO suits the blocking database and preference writes they make.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With a ping interval set, OkHttp fails a web socket whose pong does not come back, so a dead
     * link reaches onFailure and the reconnect path.
     */
    private val httpClient = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    /**
     * The 64-slot buffer lets emit return without suspending while collectors lag, up to that many
     * events; with no collector at all, an emitted event is simply lost.
     */
    private val _events = MutableSharedFlow<TopicSyncEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<TopicSyncEvent> = _events.asSharedFlow()

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Holds the socket that is currently in use; the close and open callbacks compare against it
     * by identity to ignore sockets that have been replaced.
     */
    private var socket: WebSocket? = null
    private var currentUserId = ""
    private var subscriptions: List<TopicSubscription> = emptyList()
    private var reconnectJob: Job? = null

    fun loadTopics(userId: String): List<UserTopic> = database.loadTopics(userId)

    fun saveTopic(topic: UserTopic) {
        database.upsertTopic(topic)
    }

    fun migrateTopicsUserId(fromUserId: String, toUserId: String) {
        database.migrateTopicsUserId(fromUserId, toUserId)
    }

    fun loadMessages(topic: UserTopic): List<WebSocketMessage> =
        database.loadMessages(topic.topicId, topic.targetLanguage)

    fun setSubscriptions(userId: String, nextSubscriptions: List<TopicSubscription>) {
        val normalizedUserId = userId.trim()
        val userChanged = currentUserId != normalizedUserId
        currentUserId = normalizedUserId
        // Keeps the first entry for each topic and language pair, so [(a,en),(a,en),(a,fr)]
        // becomes [(a,en),(a,fr)].
        subscriptions = nextSubscriptions.distinctBy { it.topicId to it.targetLang }

        if (userChanged) {
            // The socket is cleared right after cancel, so its later failure callback fails the
            // identity check in handleSocketClosed and cannot schedule a reconnect for the old
            // user.
            socket?.cancel()
            socket = null
            _connectionState.value = ConnectionState.DISCONNECTED
        }

        if (subscriptions.isEmpty() || currentUserId.isEmpty()) {
            // 1000 is the WebSocket normal-closure code.
            socket?.close(1000, "No active subscriptions")
            socket = null
            _connectionState.value = ConnectionState.DISCONNECTED
            return
        }

        // While a socket is still connecting, nothing is sent here, because onOpen sends whatever
        // list is current when the socket opens.
        if (socket == null) {
            connectIfNeeded()
        } else if (_connectionState.value == ConnectionState.CONNECTED) {
            sendSubscriptions()
        }
    }

    suspend fun fetchTopicInvite(topicKey: String, userId: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("userId", userId)
            .put("topicId", topicKey)
        val request = Request.Builder()
            .url(Constants.TOPIC_GET_URL)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE.toMediaType()))
            .header("Content-Type", "application/json")
            .build()
        // The call blocks, so it runs inside the IO context; a non-2xx status or a blank body
        // becomes an IOException, and any other body is returned as raw text.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Topic lookup failed: HTTP ${response.code}")
            }
            response.body?.string()?.takeIf { it.isNotBlank() }
                ?: throw IOException("Topic lookup returned an empty response")
        }
    }

    suspend fun publishTopicInvite(topic: UserTopic) = withContext(Dispatchers.IO) {
        val topicDetail = JSONObject()
            .put("id", topic.id)
            .put("userId", "")
            .put("topicId", topic.topicId)
            .put("mainLanguage", JSONArray(topic.mainLanguages.mapNotNull { languageCode(it) }))
            .put("userLanguage", languageCode(topic.userLanguage).orEmpty())
            .put("userName", topic.userName)
            .put("avatar", topic.avatar)
            .put("status", topic.status)
            .put("header", topic.header)
            .put("updateTime", topic.updateTime)
        // topicDetail is embedded as a JSON string rather than a nested object, and the outer
        // topicId carries a "topicId-" prefix that the inner one lacks.
        val body = JSONObject()
            .put("topicId", "topicId-${topic.topicId}")
            .put("topicDetail", topicDetail.toString())
        val request = Request.Builder()
            .url(Constants.TOPIC_SYNC_URL)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE.toMediaType()))
            .header("Content-Type", "application/json")
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Topic share sync failed: HTTP ${response.code}")
            }
        }
    }

    suspend fun syncTopic(topic: UserTopic): List<WebSocketMessage> = withContext(Dispatchers.IO) {
        val cursorKey = cursorKey(topic.topicId, topic.targetLanguage)
        // A cursor of 0 means no message for this pair has been stored, so the latest-messages
        // endpoint is used; otherwise the stored cursor is sent as messageId, for example
        // messageId 120 when 120 is saved.
        val cursor = preferences.getLong(cursorKey, 0L)
        val envelopes = if (cursor == 0L) {
            val body = JSONObject()
                .put("topicId", topic.topicId)
                .put("target_lang", topic.targetLanguage)
            fetchEnvelopes(Constants.LATEST_MESSAGES_URL, body)
        } else {
            val body = JSONObject()
                .put("topicId", topic.topicId)
                .put("target_lang", topic.targetLanguage)
                .put("messageId", cursor)
            fetchEnvelopes(Constants.MESSAGES_URL, body)
        }
        persistEnvelopes(envelopes, topic)
        // Returns the whole local list for the pair, not just what this fetch added.
        database.loadMessages(topic.topicId, topic.targetLanguage)
    }

    suspend fun sendMessage(message: WebSocketMessage): SendResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(Constants.PUSH_MESSAGE_URL)
            .post(message.toJson().toString().toRequestBody(JSON_MEDIA_TYPE.toMediaType()))
            .header("Content-Type", "application/json")
            .build()
        // Only IOException is turned into a FAILED result; any other exception reaches the caller.
        try {
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                val result = runCatching { JSONObject(body) }.getOrNull()
                val status = result?.optString("status").orEmpty()
                // Falls back to the local id when the response has no parseable JSON or no
                // non-blank messageId.
                val messageId = result?.optString("messageId")?.ifBlank { null } ?: message.id
                val error = result?.optString("error")?.ifBlank { null }
                when {
                    status == "accepted" -> SendResult(SendStatus.ACCEPTED, messageId, error)
                    status == "duplicate" -> SendResult(SendStatus.DUPLICATE, messageId, error)
                    response.isSuccessful -> SendResult(SendStatus.ACCEPTED, messageId, error)
                    else -> SendResult(SendStatus.FAILED, messageId, error ?: "HTTP ${response.code}")
                }
            }
        } catch (error: IOException) {
            SendResult(SendStatus.FAILED, message.id, error.localizedMessage)
        }
    }

    fun clearTopic(topicId: String) {
        database.deleteMessages(topicId)
        // Removes the cursors for every language of this topic, so the next syncTopic for it
        // starts again from the latest-messages endpoint.
        val keys = preferences.all.keys.filter {
            it.startsWith("topic_cursor_${topicId}_")
        }
        preferences.edit().apply {
            keys.forEach { remove(it) }
        }.apply()
    }

    /**
     * The instance cannot be reused afterwards: the scope is cancelled and the client's dispatcher
     * executor is shut down.
     */
    fun close() {
        // Subscriptions are emptied first, so any close callback that still matches finds nothing
        // to subscribe and schedules no reconnect.
        subscriptions = emptyList()
        reconnectJob?.cancel()
        socket?.close(1000, "App stopped")
        socket = null
        _connectionState.value = ConnectionState.DISCONNECTED
        scope.cancel()
        httpClient.dispatcher.executorService.shutdown()
        httpClient.connectionPool.evictAll()
    }

    /**
     * Synchronized, so a reconnect on an IO thread and a subscription change on the main thread
     * cannot both find no socket and open two.
     */
    @Synchronized
    private fun connectIfNeeded() {
        if (socket != null || currentUserId.isEmpty() || subscriptions.isEmpty()) return
        _connectionState.value = ConnectionState.CONNECTING
        // The user id is URL-encoded, so characters such as spaces or '&' cannot break the uid
        // query parameter.
        val encodedUserId = URLEncoder.encode(currentUserId, Charsets.UTF_8.name())
        // HttpUrl only parses http(s), so the WebSocket scheme is mapped before parsing
        val url = "${Constants.SYNC_WEBSOCKET_URL}?uid=$encodedUserId"
            .replaceFirst("wss://", "https://").replaceFirst("ws://", "http://")
            .toHttpUrl()
        val request = Request.Builder()
            .url(url)
            .build()
        // newWebSocket returns at once, and the socket is stored before it opens, so onOpen's
        // identity check matches this socket.
        socket = httpClient.newWebSocket(request, syncListener)
    }

    /**
     * Each message carries the full current list rather than changes, so repeating the send after
     * a reconnect or a list change gives the same result.
     */
    private fun sendSubscriptions() {
        val body = JSONObject()
            .put("type", "replace_subscriptions")
            .put("userId", currentUserId)
            .put(
                "subscriptions",
                JSONArray().apply {
                    subscriptions.forEach { subscription ->
                        put(
                            JSONObject()
                                .put("topicId", subscription.topicId)
                                .put("targetLang", subscription.targetLang)
                        )
                    }
                }
            )
        socket?.send(body.toString())
    }

    @Synchronized
    private fun handleSocketClosed(webSocket: WebSocket) {
        // A late close from a replaced socket must not clear the newer one or its state; only the
        // matching socket is dropped.
        if (socket !== webSocket) return
        socket = null
        _connectionState.value = ConnectionState.DISCONNECTED
        // With no user or no subscriptions, a dropped socket stays down.
        if (subscriptions.isEmpty() || currentUserId.isEmpty()) return

        // An active reconnect job is reused, so repeated closes do not stack timers; after 3 s,
        // connectIfNeeded does nothing if a socket was opened in the meantime.
        reconnectJob?.takeIf { it.isActive } ?: scope.launch {
            delay(3_000L)
            connectIfNeeded()
        }.also { reconnectJob = it }
    }

    private val syncListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A socket that was closed or replaced before it opened stays dropped.
            if (synchronized(this@ChatRepository) { socket !== webSocket }) return
            _connectionState.value = ConnectionState.CONNECTED
            sendSubscriptions()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // runCatching is inline, so these returns leave onMessage itself: frames that are not
            // topic_message or lack a message object are ignored, and malformed JSON or a failing
            // fromJson becomes null and is dropped.
            val event = runCatching {
                val envelope = JSONObject(text)
                if (envelope.optString("type") != "topic_message") return
                val payload = envelope.optJSONObject("message") ?: return
                TopicSyncEvent(
                    topicId = envelope.optString("topicId"),
                    targetLang = envelope.optString("targetLang"),
                    cursor = envelope.optLong("cursor", 0L),
                    message = WebSocketMessage.fromJson(payload)
                )
            }.getOrNull() ?: return

            // Persisting runs on the repository scope instead of blocking the listener thread.
            scope.launch {
                persistRealtimeEvent(event)
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            handleSocketClosed(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            handleSocketClosed(webSocket)
        }
    }

    private suspend fun persistRealtimeEvent(event: TopicSyncEvent) {
        val message = event.message.normalized(event.topicId, event.targetLang)
        val targetLang = message.targetLang.orEmpty()
        // The cursor is saved even when the insert reports nothing new, but only an actual insert
        // is emitted, so collectors see each stored message once.
        val inserted = database.insertMessage(message, targetLang)
        saveCursor(event.topicId, targetLang, event.cursor)
        if (inserted) {
            _events.emit(
                event.copy(
                    targetLang = targetLang,
                    message = message
                )
            )
        }
    }

    private fun persistEnvelopes(envelopes: List<TopicMessageEnvelope>, topic: UserTopic) {
        envelopes.forEach { envelope ->
            val message = WebSocketMessage.fromPayload(envelope.payload) ?: return@forEach
            val normalized = message.normalized(topic.topicId, topic.targetLanguage)
            val targetLang = normalized.targetLang.orEmpty()
            database.insertMessage(normalized, targetLang)
            // Envelopes arriving with ids 121 and then 125 leave the cursor at 125.
            saveCursor(topic.topicId, targetLang, envelope.cursor)
        }
    }

    private fun fetchEnvelopes(url: String, body: JSONObject): List<TopicMessageEnvelope> {
        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE.toMediaType()))
            .header("Content-Type", "application/json")
            .build()
        return httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("History request failed: HTTP ${response.code}")
            }
            // The body must be a JSON array; anything else throws org.json's JSONException, which
            // is not an IOException.
            val array = JSONArray(response.body?.string().orEmpty())
            buildList {
                for (index in 0 until array.length()) {
                    // Each item's "id" becomes the cursor and its string "message" becomes the
                    // payload; non-object items and blank payloads are skipped.
                    val item = array.optJSONObject(index) ?: continue
                    val payload = item.optString("message")
                    if (payload.isNotBlank()) {
                        add(
                            TopicMessageEnvelope(
                                cursor = item.optLong("id", 0L),
                                payload = payload
                            )
                        )
                    }
                }
            }
        }
    }

    private fun saveCursor(topicId: String, targetLang: String, cursor: Long) {
        // The cursor only moves forward: with 125 stored, 120 is ignored, 130 replaces it, and 0
        // or negative values are never saved.
        if (cursor <= 0L) return
        val key = cursorKey(topicId, targetLang)
        val current = preferences.getLong(key, 0L)
        if (cursor > current) {
            preferences.edit().putLong(key, cursor).apply()
        }
    }

    /**
     * clearTopic matches keys by this same prefix, so both must change together.
     */
    private fun cursorKey(topicId: String, targetLang: String): String =
        "topic_cursor_${topicId}_$targetLang"

    companion object {
        private const val JSON_MEDIA_TYPE = "application/json; charset=utf-8"
    }
}
