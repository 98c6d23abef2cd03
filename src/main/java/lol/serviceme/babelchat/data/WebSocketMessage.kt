/*
 * Models one chat message sent over a WebSocket and converts it to and from JSON. Incoming text
 * goes through fromPayload, which may Base64-decode it, then fromJson, which reads mostly
 * snake_case keys, requires four of them and fills defaults for the rest. toJson writes the same
 * keys back, with createdAt as ISO-8601 text that parseDate can read again. normalized is applied
 * separately to pin a message to a topic and a concrete target language.
 */
package lol.serviceme.babelchat.data

import android.util.Base64
import org.json.JSONArray
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONException
import org.json.JSONObject

data class WebSocketMessage(
    val id: String,
    val topic: String,
    val uid: String,
    val uname: String,
    val avatar: String,
    val targetLang: String? = null,
    val targetLangs: List<String>? = null,
    val text: String? = null,
    val transText: String? = null,
    val transAudio: String? = null,
    val userLang: String? = null,
    val images: List<String>? = null,
    val recording: String? = null,
    val recordingText: String? = null,
    val recordingTransText: String? = null,
    val replyMessage: String? = null,
    val replyUserName: String? = null,
    val hasAudio: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
) {
    val displayText: String
        get() = transText?.takeIf { it.isNotBlank() } ?: text.orEmpty()

    /**
     * "all" is never kept as the target language: targetLang "all" with fallback "en" gives "en",
     * and if both are "all" the result is "". A null targetLang also falls through to the
     * fallback.
     */
    fun normalized(topicId: String, fallbackTargetLang: String): WebSocketMessage {
        return copy(
            topic = topicId,
            targetLang = targetLang?.takeIf { it != "all" }
                ?: fallbackTargetLang.takeIf { it != "all" }
                ?: ""
        )
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("topic", topic)
            put("uid", uid)
            put("uname", uname)
            put("avatar", avatar)
            putNullable("target_lang", targetLang)
            // Absent lists are left out of the JSON rather than written as empty arrays.
            if (targetLangs != null) put("target_langs", JSONArray(targetLangs))
            putNullable("text", text)
            putNullable("trans_text", transText)
            putNullable("trans_audio", transAudio)
            putNullable("user_lang", userLang)
            if (images != null) put("images", JSONArray(images))
            putNullable("recording", recording)
            putNullable("recording_text", recordingText)
            putNullable("recording_trans_text", recordingTransText)
            putNullable("replyMessage", replyMessage)
            putNullable("replyUserName", replyUserName)
            put("has_audio", hasAudio)
            // Instant text is UTC ISO-8601, so 0 becomes "1970-01-01T00:00:00Z", which parseDate
            // turns back into 0 through Instant.parse.
            put("createdAt", formatDate(createdAt))
        }
    }

    companion object {
        fun fromPayload(payload: String): WebSocketMessage? {
            // Payloads not starting with "{" are treated as Base64-encoded JSON
            val json = payload.takeIf { it.trim().startsWith("{") }
                ?: runCatching {
                    // Invalid Base64 throws, and the raw payload is then parsed as it stands.
                    String(Base64.decode(payload, Base64.DEFAULT), Charsets.UTF_8)
                }.getOrDefault(payload)
            // Any failure, including a missing required key or text that is not JSON, yields null
            // instead of an exception.
            return runCatching { fromJson(JSONObject(json)) }.getOrNull()
        }

        fun fromJson(json: JSONObject): WebSocketMessage {
            return WebSocketMessage(
                id = json.requiredString("id"),
                topic = json.requiredString("topic"),
                uid = json.requiredString("uid"),
                uname = json.requiredString("uname"),
                avatar = json.optStringOrNull("avatar") ?: "parrot",
                targetLang = json.optStringOrNull("target_lang"),
                targetLangs = json.optStringList("target_langs"),
                text = json.optStringOrNull("text"),
                transText = json.optStringOrNull("trans_text"),
                transAudio = json.optStringOrNull("trans_audio"),
                userLang = json.optStringOrNull("user_lang"),
                images = json.optStringList("images"),
                recording = json.optStringOrNull("recording"),
                recordingText = json.optStringOrNull("recording_text"),
                recordingTransText = json.optStringOrNull("recording_trans_text"),
                replyMessage = json.optStringOrNull("replyMessage"),
                replyUserName = json.optStringOrNull("replyUserName"),
                hasAudio = json.optBoolean("has_audio", false),
                createdAt = parseDate(json.opt("createdAt") ?: json.opt("createdAt_str") ?: json.opt("created_at"))
                    ?: System.currentTimeMillis()
            )
        }
    }
}

/**
 * The JSONException thrown here is what makes fromPayload return null for incomplete messages.
 */
private fun JSONObject.requiredString(key: String): String =
    optStringOrNull(key) ?: throw JSONException("Missing $key")

/**
 * Null when the key holds no array; blank entries are dropped.
 */
private fun JSONObject.optStringList(key: String): List<String>? {
    val array = optJSONArray(key) ?: return null
    return List(array.length()) { array.optString(it) }.filter { it.isNotBlank() }
}

/**
 * The output is always in UTC.
 */
private fun formatDate(millis: Long): String = Instant.ofEpochMilli(millis).toString()

/**
 * Epoch milliseconds as a number or numeric text, or an ISO-8601 time; anything else gives null.
 */
private fun parseDate(value: Any?): Long? = when (value) {
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull()
        ?: runCatching { Instant.parse(value.trim()).toEpochMilli() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(value.trim()).toInstant().toEpochMilli() }.getOrNull()
    else -> null
}
