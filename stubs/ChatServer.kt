// Stand-in for the chat backend (ws-v2.backend.example): an okhttp3 MockWebServer with TLS on
// 127.0.0.3:443. topic/sync stores a topic's share detail and topic/get returns it; pushmessage
// stores a message once per target language under a growing id (the cursor); latestmesages and
// messages return the stored envelopes of a topic and target language; /ws/sync keeps each
// socket's subscriptions and sends it every new message of those as a topic_message frame.
// Translation can't be had here: trans_text is the text as sent.
package lol.serviceme.babelchat.stubs

import java.io.Closeable
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ChatServer : Closeable {
    class Stored(val cursor: Long, val topicId: String, val targetLang: String, val message: JSONObject)

    /** Share details by bare topic id. */
    val topics = ConcurrentHashMap<String, String>()
    val messages = CopyOnWriteArrayList<Stored>()
    /** Each open socket's subscriptions, as topicId to targetLang pairs. */
    val sockets = ConcurrentHashMap<WebSocket, List<Pair<String, String>>>()
    /** Every request's path, in the order they came. */
    val requests = CopyOnWriteArrayList<String>()
    private var server: MockWebServer? = null

    fun start() = apply { server = HostDevice.serve("127.0.0.3", ::answer) }

    override fun close() {
        server?.shutdown()
    }

    /** Stores a pushed message once per target language and sends it to the subscribed sockets. */
    @Synchronized
    fun push(message: JSONObject): String {
        val id = message.getString("id")
        if (messages.any { it.message.getString("id") == id }) return "duplicate"
        val topicId = message.getString("topic")
        val languages = message.optJSONArray("target_langs") ?: JSONArray()
        for (index in 0 until languages.length()) {
            val language = languages.getString(index)
            val copy = JSONObject(message.toString()).put("target_lang", language).put("trans_text", message.optString("text"))
            val stored = Stored(messages.size + 1L, topicId, language, copy)
            messages += stored
            sockets.filterValues { (topicId to language) in it }.keys.forEach { it.send(frame(stored)) }
        }
        return "accepted"
    }

    /** Sends a stored message's frame again to the sockets subscribed to it. */
    fun replay(stored: Stored) {
        sockets.filterValues { (stored.topicId to stored.targetLang) in it }.keys.forEach { it.send(frame(stored)) }
    }

    /** Drops every open connection without a close handshake, as a restart would, and serves again. */
    fun restart() {
        close()
        sockets.clear()
        start()
    }

    private fun frame(stored: Stored) = JSONObject()
        .put("type", "topic_message")
        .put("topicId", stored.topicId)
        .put("targetLang", stored.targetLang)
        .put("cursor", stored.cursor)
        .put("message", stored.message)
        .toString()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        requests += path
        if (path == "/ws/sync") return MockResponse().withWebSocketUpgrade(SyncListener())
        val body = JSONObject(request.body.readUtf8())
        return when (path) {
            "/api/user/topic/sync" -> {
                topics[body.getString("topicId").removePrefix("topicId-")] = body.getString("topicDetail")
                MockResponse().setBody("""{"status":"ok"}""")
            }
            "/api/user/topic/get" ->
                topics[body.getString("topicId").removePrefix("topicId-")]
                    ?.let { MockResponse().setBody(it) }
                    ?: MockResponse().setResponseCode(404)
            "/api/app/pushmessage" ->
                MockResponse().setBody(JSONObject().put("status", push(body)).put("messageId", body.getString("id")).toString())
            "/api/topic/latestmesages" -> envelopes(body, 0L, latestOnly = true)
            "/api/topic/messages" -> envelopes(body, body.getLong("messageId"), latestOnly = false)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun envelopes(body: JSONObject, after: Long, latestOnly: Boolean): MockResponse {
        val found = messages.filter {
            it.topicId == body.getString("topicId") && it.targetLang == body.getString("target_lang") && it.cursor > after
        }
        val array = JSONArray()
        (if (latestOnly) found.takeLast(LATEST_PAGE) else found).forEach {
            val payload = Base64.getEncoder().encodeToString(it.message.toString().toByteArray())
            array.put(JSONObject().put("id", it.cursor).put("message", payload))
        }
        return MockResponse().setBody(array.toString())
    }

    private inner class SyncListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets[webSocket] = emptyList()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val json = JSONObject(text)
            if (json.optString("type") != "replace_subscriptions") return
            val list = json.getJSONArray("subscriptions")
            sockets[webSocket] = List(list.length()) {
                list.getJSONObject(it).let { item -> item.getString("topicId") to item.getString("targetLang") }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    companion object {
        private const val LATEST_PAGE = 50
    }
}
