/*
 * Runs the chat view model end to end through MainActivity, opened the way the widget opens it,
 * against a local ChatServer. The server records requests, shared topics, socket subscriptions and
 * sent messages. Each test resets the view-model factory, so a new model loads its profile and
 * topics from preferences and the database. Tests poll with awaitUntil because sync runs on other
 * threads. They seed data before start, push messages through the server, and check view state,
 * stored rows and the per-topic sync cursors kept in preferences.
 */
package lol.serviceme.babelchat.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import lol.serviceme.babelchat.MainActivity
import lol.serviceme.babelchat.awaitUntil
import lol.serviceme.babelchat.data.ChatDatabase
import lol.serviceme.babelchat.data.ChatRepository
import lol.serviceme.babelchat.data.ConnectionState
import lol.serviceme.babelchat.data.Constants
import lol.serviceme.babelchat.data.SendStatus
import lol.serviceme.babelchat.data.TopicInvite
import lol.serviceme.babelchat.data.TopicSubscription
import lol.serviceme.babelchat.data.UserTopic
import lol.serviceme.babelchat.data.WebSocketMessage
import lol.serviceme.babelchat.newAppProcess
import lol.serviceme.babelchat.stubs.ChatServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class BabelChatViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = ChatServer()
    /**
     * Nullable so that tearDown skips the activity when a test has already destroyed it.
     */
    private var activity: ActivityController<MainActivity>? = null
    /**
     * Sync cursors are stored here under keys of the form topic_cursor_<topic>_<language code>.
     */
    private val cursors get() = app.getSharedPreferences("babelchat_sync", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // Must run before start, so that this test's activity gets a view model tied to this
        // test's Application.
        newAppProcess()
        server.start()
    }

    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        server.close()
    }

    /** Opens MainActivity as the widget does and hands back the chat view model it created. */
    private fun start(): BabelChatViewModel {
        // setup() moves the activity through to resumed, so the chat view model already exists and
        // is loading when this returns.
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Constants.OPEN_METALS_ACTION)).setup()
        return activity!!.get().chatViewModel
    }

    private fun topic(topicId: String, userId: String = "U1") = UserTopic(
        userId = userId,
        topicId = topicId,
        mainLanguages = listOf("English", "Japanese"),
        userLanguage = "English",
        userName = "Ann",
        header = "Topic $topicId",
    )

    /** User U1 with topics T1 and T2, stored before the app starts. */
    private fun startWithTopics(): BabelChatViewModel {
        // commit() writes synchronously, so the profile is in place before the activity reads it.
        app.getSharedPreferences("babelchat_profile", Context.MODE_PRIVATE).edit().putString("user_id", "U1").commit()
        ChatDatabase(app).apply {
            upsertTopic(topic("T1"))
            upsertTopic(topic("T2"))
        }
        val viewModel = start()
        // Returns only once some socket is subscribed to both topics in English.
        awaitUntil { server.sockets.values.any { ("T1" to "en") in it && ("T2" to "en") in it } }
        return viewModel
    }

    /**
     * Incremented for each incoming message, so createdAt values are distinct and rising.
     */
    private var clock = 1_700_000_000_000L

    /**
     * A message from another user, addressed to both en and ja.
     */
    private fun incoming(id: String, topicId: String = "T1", uid: String = "KEN") = JSONObject()
        .put("id", id).put("topic", topicId).put("uid", uid).put("uname", "Ken").put("avatar", "parrot")
        .put("text", "text $id").put("target_langs", JSONArray(listOf("en", "ja")))
        .put("createdAt", clock++)

    private fun BabelChatViewModel.shown() = state.value.messages.map { it.id }

    @Test
    fun startMovesLegacyTopicsToANewIdAndSubscribesThem() {
        // Under the user id android-user, start gives the user a new upper-case id, moves the
        // topic to that id and subscribes it.
        app.getSharedPreferences("babelchat_profile", Context.MODE_PRIVATE).edit().putString("user_id", "android-user").commit()
        ChatDatabase(app).upsertTopic(topic("OLD", userId = "android-user"))
        val viewModel = start()
        val userId = viewModel.state.value.userId
        assertNotEquals("android-user", userId)
        assertEquals(userId.uppercase(), userId)
        assertEquals(listOf("OLD" to userId), viewModel.state.value.topics.map { it.topicId to it.userId })
        awaitUntil { viewModel.state.value.connectionState == ConnectionState.CONNECTED }
        awaitUntil { server.sockets.values.any { it == listOf("OLD" to "en") } }
        assertTrue(ChatDatabase(app).loadTopics("android-user").isEmpty())
    }

    @Test
    fun updateProfileSavesItAndBlanksFallBack() {
        val viewModel = start()
        // The name is trimmed before it is saved.
        viewModel.updateProfile("  Mia ", "Japanese")
        assertEquals("Mia" to "Japanese", viewModel.state.value.let { it.userName to it.userLanguage })
        // Blank values fall back to Android User and English, and the fallbacks are what get
        // saved.
        viewModel.updateProfile(" ", "")
        assertEquals("Android User" to "English", viewModel.state.value.let { it.userName to it.userLanguage })
        val saved = app.getSharedPreferences("babelchat_profile", Context.MODE_PRIVATE)
        assertEquals("Android User", saved.getString("user_name", null))
        assertEquals("English", saved.getString("user_language", null))
    }

    @Test
    fun addTopicSavesPublishesAndSelectsIt() {
        val viewModel = start()
        val topicId = viewModel.addTopic(" Travel ", listOf("English", "Japanese"))!!
        val state = viewModel.state.value
        assertEquals(topicId, state.selectedTopic?.topicId)
        assertEquals(listOf("Travel"), state.topics.map { it.header })
        awaitUntil { server.topics[topicId] != null }
        val shared = JSONObject(server.topics.getValue(topicId))
        // The shared copy lists codes under mainLanguage, while the local topic keeps names.
        assertEquals("[\"en\",\"ja\"]", shared.getJSONArray("mainLanguage").toString())
        assertEquals("en", shared.getString("userLanguage"))
        awaitUntil { server.sockets.values.any { (topicId to "en") in it } }
    }

    @Test
    fun addTopicKeepsThreeLanguagesAndRefusesNone() {
        val viewModel = start()
        // Languages that are all blank leave none, so addTopic returns null and sets the error.
        assertNull(viewModel.addTopic("Empty", listOf(" ", "")))
        assertEquals("至少选择一种语言", viewModel.state.value.error)
        viewModel.clearError()
        assertNull(viewModel.state.value.error)

        // Trimming and dropping blanks gives Korean, English, Korean, French, German. Removing the
        // duplicate and keeping three gives Korean, English, French. The first becomes the user
        // language, and the blank header falls back to the topic id.
        val topicId = viewModel.addTopic(" ", listOf(" Korean ", "", "English", "Korean", "French", "German"))!!
        val topic = viewModel.state.value.topics.single()
        assertEquals(listOf("Korean", "English", "French"), topic.mainLanguages)
        assertEquals("Korean", topic.userLanguage)
        assertEquals(topicId, topic.header)
    }

    @Test
    fun loadTopicInviteReadsEveryCodeForm() {
        server.topics["T9"] = JSONObject()
            .put("topicId", "T9").put("mainLanguage", JSONArray(listOf("ja", "en"))).put("userLanguage", "ja")
            .put("userName", "Ken").put("avatar", "parrot").put("header", "Tokyo").toString()
        val viewModel = start()
        val invite = TopicInvite("T9", listOf("Japanese", "English"), "Tokyo", "Ken", "parrot")
        // The share URL, the topicId- prefix and a padded bare id all resolve to T9.
        listOf("${Constants.TOPIC_SHARE_BASE_URL}/T9", "topicId-T9", " T9 ").forEach { code ->
            viewModel.clearJoinPreview()
            viewModel.loadTopicInvite(code)
            awaitUntil { !viewModel.state.value.isLoadingInvite }
            assertEquals(code, invite, viewModel.state.value.joinPreview)
        }
        viewModel.clearJoinPreview()
        assertNull(viewModel.state.value.joinPreview)

        // A blank code is rejected at once, without a request, so there is nothing to wait for.
        viewModel.loadTopicInvite("  ")
        assertEquals("二维码不是有效的主题邀请", viewModel.state.value.notice)
        // An unknown id does reach the server, and its 404 becomes the notice, with no preview
        // set.
        viewModel.loadTopicInvite("NOPE")
        awaitUntil { !viewModel.state.value.isLoadingInvite }
        assertEquals("Topic lookup failed: HTTP 404", viewModel.state.value.notice)
        assertNull(viewModel.state.value.joinPreview)
    }

    @Test
    fun joinTopicSavesSelectsAndSubscribesThePreview() {
        // This stored topic has no userLanguage, and the joined topic comes out in English.
        server.topics["T9"] = JSONObject()
            .put("topicId", "T9").put("mainLanguage", JSONArray(listOf("ja", "en"))).put("header", "Tokyo").toString()
        val viewModel = start()
        viewModel.loadTopicInvite("topicId-T9")
        awaitUntil { viewModel.state.value.joinPreview != null }
        var joined: UserTopic? = null
        viewModel.joinTopic { joined = it }
        awaitUntil { joined != null }
        assertEquals("English", joined!!.userLanguage)
        assertEquals("T9", viewModel.state.value.selectedTopic?.topicId)
        assertNull(viewModel.state.value.joinPreview)
        assertEquals(listOf("T9"), ChatDatabase(app).loadTopics(viewModel.state.value.userId).map { it.topicId })
        awaitUntil { server.sockets.values.any { it == listOf("T9" to "en") } }
    }

    @Test
    fun openTopicShowsTheCacheThenFetchesHistoryAfterTheCursor() {
        // Pushed before start, so these messages exist only on the server, and the first open has
        // no cursor yet.
        server.push(incoming("m1"))
        server.push(incoming("m2"))
        val viewModel = startWithTopics()
        val t1 = viewModel.state.value.topics.first { it.topicId == "T1" }
        viewModel.openTopic(t1)
        awaitUntil { !viewModel.state.value.isLoadingMessages }
        assertEquals(listOf("m1", "m2"), viewModel.shown())
        // With no cursor, the first fetch uses the latest-messages path and then stores a cursor.
        assertEquals("/api/topic/latestmesages", server.requests.last())
        assertEquals(3L, cursors.getLong("topic_cursor_T1_en", 0))

        viewModel.closeTopic()
        assertNull(viewModel.state.value.selectedTopic)
        server.push(incoming("m3"))
        viewModel.openTopic(t1)
        // Cached messages show as soon as the topic reopens, before the history fetch finishes.
        assertTrue(viewModel.shown().containsAll(listOf("m1", "m2")))
        awaitUntil { !viewModel.state.value.isLoadingMessages }
        assertEquals(listOf("m1", "m2", "m3"), viewModel.shown())
        // With a cursor stored, the reopen fetches only what follows it and advances the cursor.
        assertEquals("/api/topic/messages", server.requests.last())
        assertEquals(5L, cursors.getLong("topic_cursor_T1_en", 0))
    }

    @Test
    fun switchTopicLanguageResubscribesAndReloadsTheOpenTopic() {
        server.push(incoming("m1"))
        val viewModel = startWithTopics()
        viewModel.openTopic(viewModel.state.value.topics.first { it.topicId == "T1" })
        awaitUntil { viewModel.shown() == listOf("m1") }
        // The selected topic changes language at once. The socket then subscribes T1 in ja, keeps
        // T2 in en, and reloads the open topic's ja copies.
        viewModel.switchTopicLanguage("T1", "Japanese")
        assertEquals("Japanese", viewModel.state.value.selectedTopic?.userLanguage)
        awaitUntil { server.sockets.values.any { ("T1" to "ja") in it && ("T2" to "en") in it } }
        awaitUntil { !viewModel.state.value.isLoadingMessages && viewModel.shown() == listOf("m1") }
        assertEquals("ja", viewModel.state.value.messages.single().targetLang)
    }

    @Test
    fun sendMessageStaysPendingUntilItsEcho() {
        val viewModel = startWithTopics()
        viewModel.openTopic(viewModel.state.value.topics.first { it.topicId == "T1" })
        // The text is trimmed, and the pending copy targets the topic's main language codes.
        viewModel.sendMessage("  hello  ")
        val pending = viewModel.state.value.pendingMessages.single()
        assertEquals("hello", pending.text)
        assertEquals(listOf("en", "ja"), pending.targetLangs)
        assertTrue(viewModel.state.value.isSending)
        // The pending copy clears only when its own echo arrives, and that echo becomes the one
        // shown message.
        awaitUntil { viewModel.state.value.pendingMessages.isEmpty() && !viewModel.state.value.isSending }
        assertEquals(listOf(pending.id), viewModel.shown())
        // The server kept one row for each target language.
        assertEquals(listOf("en", "ja"), server.messages.map { it.targetLang })
    }

    @Test
    fun aDuplicateIsReportedAndAFailedSendShowsTheError() {
        val repository = ChatRepository(app)
        val message = WebSocketMessage(id = "dup", topic = "T1", uid = "U1", uname = "Ann", avatar = "parrot", targetLangs = listOf("en"), text = "hi")
        assertEquals(SendStatus.ACCEPTED, runBlocking { repository.sendMessage(message) }.status)
        // Sending the same id a second time is reported as a duplicate.
        assertEquals(SendStatus.DUPLICATE, runBlocking { repository.sendMessage(message) }.status)
        repository.close()

        val viewModel = startWithTopics()
        viewModel.openTopic(viewModel.state.value.topics.first { it.topicId == "T1" })
        // With the server gone, the send fails: the pending copy is dropped and an error is set.
        server.close()
        viewModel.sendMessage("lost")
        awaitUntil { !viewModel.state.value.isSending }
        assertTrue(viewModel.state.value.pendingMessages.isEmpty())
        assertTrue(viewModel.state.value.error!!.isNotBlank())
    }

    @Test
    fun liveMessagesAreStoredOnceAndMarkOtherTopicsUnread() {
        val viewModel = startWithTopics()
        viewModel.openTopic(viewModel.state.value.topics.first { it.topicId == "T1" })
        server.push(incoming("m1"))
        awaitUntil { viewModel.shown() == listOf("m1") }
        server.push(incoming("m2"))
        awaitUntil { viewModel.shown() == listOf("m1", "m2") }

        // Replaying a message already received adds nothing, and only m3 appears after it.
        server.replay(server.messages.first { it.targetLang == "en" })
        server.push(incoming("m3"))
        awaitUntil { viewModel.shown() == listOf("m1", "m2", "m3") }
        assertEquals(5L, cursors.getLong("topic_cursor_T1_en", 0))

        // A message for a topic that is not open counts as unread and stays out of the shown list.
        server.push(incoming("m4", topicId = "T2"))
        awaitUntil { viewModel.state.value.unreadTopics == mapOf("T2" to 1) }
        assertFalse("m4" in viewModel.shown())
    }

    @Test
    fun aDroppedSocketReconnects() {
        val viewModel = startWithTopics()
        awaitUntil { viewModel.state.value.connectionState == ConnectionState.CONNECTED }
        // The restart drops the socket. The repository reconnects by itself, which needs the
        // longer wait.
        server.restart()
        awaitUntil { viewModel.state.value.connectionState != ConnectionState.CONNECTED }
        awaitUntil(15_000) { server.sockets.values.any { ("T1" to "en") in it } }
        awaitUntil { viewModel.state.value.connectionState == ConnectionState.CONNECTED }
    }

    @Test
    fun aSocketClosedOrReplacedBeforeItOpensLeavesOneLiveConnection() {
        // Several quick subscription changes before any socket opens, including a switch of user,
        // must still end in a single connection.
        val repository = ChatRepository(app)
        val t1 = listOf(TopicSubscription("T1", "en"))
        repository.setSubscriptions("U1", t1)
        repository.setSubscriptions("U1", emptyList())
        repository.setSubscriptions("U1", t1)
        repository.setSubscriptions("U2", t1)
        Thread.sleep(3_500)
        awaitUntil { repository.connectionState.value == ConnectionState.CONNECTED }
        repository.setSubscriptions("U2", t1 + TopicSubscription("T2", "en"))
        awaitUntil { server.sockets.values.any { ("T2" to "en") in it } }
        // Adding T2 on the live connection updates that connection instead of opening a second
        // one.
        assertEquals(1, server.sockets.size)
        repository.close()
    }

    @Test
    fun clearTopicCacheDropsMessagesAndCursorsAndClosingTheAppClosesTheSocket() {
        server.push(incoming("m1"))
        val viewModel = startWithTopics()
        val t1 = viewModel.state.value.topics.first { it.topicId == "T1" }
        viewModel.openTopic(t1)
        awaitUntil { viewModel.shown() == listOf("m1") }
        // Clearing the cache empties the list, removes the T1 English cursor and deletes the
        // stored messages.
        viewModel.clearTopicCache(t1)
        assertTrue(viewModel.state.value.messages.isEmpty())
        assertFalse(cursors.contains("topic_cursor_T1_en"))
        assertTrue(ChatDatabase(app).loadMessages("T1", "en").isEmpty())

        // Destroying the activity clears its view model, which closes the socket. activity is
        // nulled so that tearDown does not destroy it a second time.
        activity!!.pause().stop().destroy()
        activity = null
        awaitUntil { server.sockets.isEmpty() }
    }
}
