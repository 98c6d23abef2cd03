/*
 * Keeps topics and messages in SQLite. Each row holds the whole object as a JSON string, plus
 * copies of the few fields used for keys, filters and ordering. Topics are keyed by user and topic
 * id, so saving a topic again replaces its row. Messages are keyed by id and target language, so
 * the first copy stored for a language wins. Reads parse the JSON back into objects, and
 * migrateTopicsUserId moves one user's topics to another id without touching the JSON.
 */
package lol.serviceme.babelchat.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local store: each user's topics, and each topic's messages per target language.
 */
class ChatDatabase(context: Context) : SQLiteOpenHelper(context, "babelchat.db", null, 1) {
    /**
     * The key (user_id, topic_id) lets each user hold a topic once.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE topics (user_id TEXT NOT NULL, topic_id TEXT NOT NULL, json TEXT NOT NULL, " +
                "update_time INTEGER NOT NULL, PRIMARY KEY (user_id, topic_id))",
        )
        // The key (id, target_lang) lets one message be stored once for each language it was
        // translated into.
        db.execSQL(
            "CREATE TABLE messages (id TEXT NOT NULL, topic_id TEXT NOT NULL, target_lang TEXT NOT NULL, " +
                "created_at INTEGER NOT NULL, json TEXT NOT NULL, PRIMARY KEY (id, target_lang))",
        )
    }

    /**
     * The helper is opened at version 1, so nothing is migrated here.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Rows come back newest first by update_time. userId is filled from the query argument,
     * because upsertTopic writes no user id into the JSON.
     */
    fun loadTopics(userId: String): List<UserTopic> =
        readableDatabase.query(
            "topics", arrayOf("json"), "user_id = ?", arrayOf(userId), null, null, "update_time DESC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val json = JSONObject(cursor.getString(0))
                    // mainLanguages is stored as a JSON array and rebuilt in the same order.
                    val languages = json.getJSONArray("mainLanguages")
                    add(
                        UserTopic(
                            id = json.getString("id"),
                            userId = userId,
                            topicId = json.getString("topicId"),
                            mainLanguages = List(languages.length()) { languages.getString(it) },
                            userLanguage = json.getString("userLanguage"),
                            userName = json.getString("userName"),
                            avatar = json.getString("avatar"),
                            status = json.getString("status"),
                            header = json.getString("header"),
                            updateTime = json.getLong("updateTime"),
                        ),
                    )
                }
            }
        }

    /**
     * CONFLICT_REPLACE on (user_id, topic_id) makes this an insert-or-overwrite: saving the same
     * topic twice leaves one row with the later values.
     */
    fun upsertTopic(topic: UserTopic) {
        val json = JSONObject()
            .put("id", topic.id)
            .put("topicId", topic.topicId)
            .put("mainLanguages", JSONArray(topic.mainLanguages))
            .put("userLanguage", topic.userLanguage)
            .put("userName", topic.userName)
            .put("avatar", topic.avatar)
            .put("status", topic.status)
            .put("header", topic.header)
            .put("updateTime", topic.updateTime)
        val values = ContentValues().apply {
            put("user_id", topic.userId)
            put("topic_id", topic.topicId)
            put("json", json.toString())
            // update_time is copied out of the JSON so that loadTopics can sort in SQL.
            put("update_time", topic.updateTime)
        }
        writableDatabase.insertWithOnConflict("topics", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Only the user_id column changes, since the JSON holds no user id. With CONFLICT_REPLACE, if
     * toUserId already has a row with the same topic_id, the moved row replaces that row instead
     * of failing.
     */
    fun migrateTopicsUserId(fromUserId: String, toUserId: String) {
        val values = ContentValues().apply { put("user_id", toUserId) }
        writableDatabase.updateWithOnConflict(
            "topics", values, "user_id = ?", arrayOf(fromUserId), SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Rows are ordered by created_at ascending, so the oldest message comes first.
     */
    fun loadMessages(topicId: String, targetLang: String): List<WebSocketMessage> =
        readableDatabase.query(
            "messages", arrayOf("json"), "topic_id = ? AND target_lang = ?", arrayOf(topicId, targetLang),
            null, null, "created_at",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(WebSocketMessage.fromJson(JSONObject(cursor.getString(0))))
                }
            }
        }

    /**
     * True when the row is new; a message already stored for this target language is kept as it is.
     */
    fun insertMessage(message: WebSocketMessage, targetLang: String): Boolean {
        // The whole message goes into json. id, topic and created_at are copied out for the key,
        // the deletion filter and the ordering.
        val values = ContentValues().apply {
            put("id", message.id)
            put("topic_id", message.topic)
            put("target_lang", targetLang)
            put("created_at", message.createdAt)
            put("json", message.toJson().toString())
        }
        // When CONFLICT_IGNORE skips a row whose (id, target_lang) already exists, the insert
        // returns -1, and that is what makes a duplicate return false.
        return writableDatabase.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    /**
     * Removes the topic's messages for every target language at once.
     */
    fun deleteMessages(topicId: String) {
        writableDatabase.delete("messages", "topic_id = ?", arrayOf(topicId))
    }
}
