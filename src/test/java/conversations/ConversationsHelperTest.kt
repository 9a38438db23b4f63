/*
 * Exercises ConversationsHelper against the local chat server from ServerTest. A start goes
 * through the helper, which opens the chat screen with an intent. The test then plays the screen's
 * part by adding the chat row and calling a ChatViewModel start, and reads what the helper's
 * callback delivers. Other tests change server settings so that starts are refused and check the
 * ChatResult each refusal reports. The rest check lookups, joins, sync times, drafts, closing,
 * clearing and leaving a missed-chat message.
 */
package conversations

import android.content.ContentValues
import chatserver.ServerTest
import com.zoho.livechat.android.VisitorChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.provider.SalesIQContract
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ConfigUtil
import com.zoho.livechat.android.utils.ConversationHelper
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.salesiqembed.android.tracking.UTSUtil
import conversations2.ConversationsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import lifecycle.ActivityTracker
import messagesdata.MessagesRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import results.CallbackResult
import results.ChatResult

class ConversationsHelperTest : ServerTest() {

    @Test
    fun startsChatWithQuestionAndDepartment() {
        // An activity must exist for the helper to open the chat screen from.
        val activity = activity()
        var result: CallbackResult<VisitorChat>? = null
        // The department is given by name, and the intent carries its id "7" from the default
        // settings' department list.
        ConversationsHelper.startChat("Where is my order?", null, "Sales") { result = it }
        val intent = await { shadowOf(activity).nextStartedActivity }
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        assertEquals("7", intent.getStringExtra("department_id"))
        val acknowledgementKey = intent.getStringExtra("acknowledgement_key")!!
        // What the chat screen does with the extras
        addChat(acknowledgementKey)
        // The screen passes on the department id and the question extra to the start.
        ChatViewModel().startNewConversation(acknowledgementKey, "7", 1, intent.getStringExtra("question"), null, false)
        val chat = await { result }.data!!
        // The server's conversation is found by the acknowledgement key, and its first message
        // holds the question text.
        val conversation = server.store.find(acknowledgementKey)
        assertEquals("Where is my order?", conversation.messages[0].message.get("text").asString)
        assertEquals("Sales", conversation.department.name)
        assertEquals(conversation.chatId, chat.chatId)
        // The stored chat's visitorid equals the server conversation's id.
        assertEquals(conversation.id, LiveChatUtil.getChat(conversation.chatId).visitorid)
    }

    /**
     * Starts a chat with the question "Hi", for an existing chat id when one is given, and returns
     * the error the callback reports.
     */
    private fun start(chatId: String? = null): ChatResult? {
        var result: CallbackResult<VisitorChat>? = null
        ConversationsHelper.startChat("Hi", chatId, null) { result = it }
        return await { result }.error
    }

    @Test
    fun refusalsReachTheCallback() {
        // No activity has been built yet, so the first refusal is ERROR_NO_ACTIVITY.
        assertEquals(ChatResult.ERROR_NO_ACTIVITY, start())
        activity()
        // Every settings call starts again from the defaults, so each step below sets only its own
        // refusal cause.
        settings("app_enabled" to false)
        assertEquals(ChatResult.APP_DISABLED, start())
        settings("restricted" to true)
        assertEquals(ChatResult.RESTRICTED, start())
        settings("embed_allowed" to false)
        assertEquals(ChatResult.EMBED_NOT_ALLOWED, start())
        settings("multiple_chats_disabled" to true)
        // With single chats enforced, a stored chat of status 2 makes a new start fail, and naming
        // that chat's id gives CHAT_ALREADY_EXISTS instead.
        addChat("open-1", status = 2)
        assertEquals(ChatResult.OPEN_CHAT_EXISTS, start())
        assertEquals(ChatResult.CHAT_ALREADY_EXISTS, start("open-1"))
        settings()
        var single: CallbackResult<Boolean>? = null
        // With default settings back, restrictToSingleChat alone refuses while open-1 is still
        // stored.
        runBlocking { ConversationsHelper.canStartChat(null, restrictToSingleChat = true) { single = it } }
        assertEquals(ChatResult.OPEN_CHAT_EXISTS, await { single }.error)
    }

    @Test
    fun offlineSettingsRefuseOnlyWhileOperatorsAreOffline() {
        activity()
        // Hiding while offline with operators offline gives HIDDEN_WHEN_OFFLINE, operators offline
        // alone gives OFFLINE_CHAT_DISABLED, and hiding alone with operators online is allowed.
        settings("hide_when_offline" to true, "operators_online" to false)
        assertEquals(ChatResult.HIDDEN_WHEN_OFFLINE, start())
        settings("operators_online" to false)
        assertEquals(ChatResult.OFFLINE_CHAT_DISABLED, start())
        settings("hide_when_offline" to true)
        var allowed: CallbackResult<Boolean>? = null
        runBlocking { ConversationsHelper.canStartChat(null) { allowed = it } }
        assertEquals(true, await { allowed }.data)
    }

    @Test
    fun conversationalFormOpensANewChat() {
        val activity = activity()
        // The form configuration is posted, then synced, and the await makes sure the app holds it
        // before the start.
        settings("form_enabled" to true)
        post("/operator/forms/configuration", mapOf("type" to "conversation", "content" to mapOf("question" to mapOf("key" to "visitor_name"))))
        ConfigUtil.syncFormConfiguration {}
        await { ConfigUtil.getFormConfiguration() }
        // With a conversational form, the start reports CONVERSATIONAL_FORM yet still opens the
        // chat screen, without a should_reopen_chat extra.
        assertEquals(ChatResult.CONVERSATIONAL_FORM, start())
        assertFalse(await { shadowOf(activity).nextStartedActivity }.hasExtra("should_reopen_chat"))
    }

    @Test
    fun startRefusedWhileAnotherIsInFlightLeavesItsRequest() {
        // The first start's request is in flight
        ConversationHelper.setOngoingAddVisitRequestId("first")
        // While another add-visit request id is set, the repository refuses the new start and
        // leaves that id in place.
        val second = runBlocking { ConversationsRepository.getInstance().startConversation("second", "Hi", "", false, true, null, null, null) }
        assertFalse(second.isSuccess)
        assertEquals("first", ConversationHelper.getOngoingAddVisitRequestId())
        // Cleared here so the stored request id does not affect anything that runs afterwards.
        ConversationHelper.clearOngoingAddVisitRequestId()
    }

    @Test
    fun triggeredChatNeedsBotAndTimesOut() {
        val activity = activity()
        var result: CallbackResult<VisitorChat>? = null
        // Without a bot for widget_interaction, a triggered start fails at once with
        // BOT_UNAVAILABLE.
        UTSUtil.setBot("widget_interaction", null)
        ConversationsHelper.startChatWithTrigger(null, null) { result = it }
        assertEquals(ChatResult.BOT_UNAVAILABLE, await { result }.error)
        result = null
        // With a bot set, the start opens the chat screen marked as a triggered chat and records
        // that a trigger was requested.
        UTSUtil.setBot("widget_interaction", UTSUtil.Bot("b1", "Zia"))
        ConversationsHelper.startChatWithTrigger(null, "Sales") { result = it }
        val intent = await { shadowOf(activity).nextStartedActivity }
        assertTrue(intent.getBooleanExtra("is_triggered_chat", false))
        assertTrue(UTSUtil.hasTriggerBeenRequested())
        // The chat screen opens the bot's conversation
        val acknowledgementKey = intent.getStringExtra("acknowledgement_key")!!
        // After initiateTriggerApi on a row of status 6, the server's attender is the bot, "Zia",
        // and the stored status reads 2.
        addChat(acknowledgementKey, status = 6)
        val chatId = runBlocking { ChatViewModel().initiateTriggerApi(acknowledgementKey, acknowledgementKey) }.data
        assertEquals("Zia", server.store.find(chatId).attender.name)
        assertEquals(2, LiveChatUtil.getChat(chatId).status)
        // Nothing answered the start, so the trigger times out
        assertEquals(ChatResult.TRIGGER_TIMEOUT, await(15000) { result }.error)
    }

    @Test
    fun keepsConversationsAndSettings() {
        val (acknowledgementKey, chatId) = startConversation()
        var found: CallbackResult<VisitorChat>? = null
        ConversationsHelper.getChat(acknowledgementKey) { found = it }
        // getChat finds the chat by acknowledgement key, and an unknown key gives CHAT_NOT_FOUND.
        assertEquals(chatId, await { found }.data!!.chatId)
        found = null
        ConversationsHelper.getChat("none") { found = it }
        assertEquals(ChatResult.CHAT_NOT_FOUND, await { found }.error)
        val conversation = server.store.find(chatId)
        // The conversation id is the server's conversation id parsed as a Long.
        assertEquals(conversation.id.toLong(), ConversationsHelper.getConversationId(chatId))
        // Joined once per connection, again after the cache is cleared
        val joins = ConversationsHelper.getChatJoinRepoInstance()
        // A second join through the same repository fails; after clearCache the helper's join goes
        // through again, so the server records two sessions.
        assertTrue(runBlocking { joins.join(chatId, conversation.id) }.isSuccess)
        assertFalse(runBlocking { joins.join(chatId, conversation.id) }.isSuccess)
        ConversationsHelper.clearCache()
        ConversationsHelper.join(chatId, conversation.id)
        await { conversation.joinedSessions.takeIf { it.size == 2 } }
        // The time stored here is what the repository then gives as the chat's latest conversation
        // time.
        ConversationsHelper.updateChatTime(chatId, 42L)
        assertEquals(42L, ConversationsHelper.getConversationsRepository().getLatestConversationTime(chatId).data)
        ChatViewModel().setAndRefreshCurrentConversationData(acknowledgementKey, chatId)
        // Refreshing the conversation data records the last sync time, which equals the first
        // message's modifiedTime.
        assertEquals(conversation.messages[0].modifiedTime, await { ConversationsHelper.getLastSyncTime() })
        ConversationsHelper.setSdkEnabled(true)
        assertTrue(ConversationsHelper.isSdkEnabled())
        assertEquals("123", ConversationsHelper.getChatIdFromConversationId("a_b_b123"))
        // The draft comes from the visitor detail the form asks for first
        post("/operator/forms/configuration", mapOf("type" to "conversation", "content" to mapOf("question" to mapOf("key" to "visitor_name"))))
        ConfigUtil.syncFormConfiguration {}
        await { ConfigUtil.getFormConfiguration() }
        // Earlier broadcasts are dropped, so the wait below matches only one sent after the draft
        // load.
        broadcasts.clear()
        ConversationsHelper.loadDraftIntoConversation(chatId)
        await { broadcasts.find { it.getStringExtra("chid") == chatId } }
        assertEquals("Ann", LiveChatUtil.getChat(chatId).draft)
        // saveDraft works on the chat id set on the model, and the stored draft changes
        // asynchronously, so it is awaited.
        ChatViewModel().apply { setChatId(chatId) }.saveDraft("typed")
        await { LiveChatUtil.getChat(chatId).draft?.takeIf { it == "typed" } }
        // closeVisitorChat takes the chat id as a Long, and afterwards the stored status reads 3.
        ConversationsHelper.closeVisitorChat(chatId.toLong())
        assertEquals(3, LiveChatUtil.getChat(chatId).status)
    }

    @Test
    fun clearsConversationsExceptTheGivenOnes() {
        val (_, kept) = startConversation("First")
        val (_, other) = startConversation("Second")
        // Both chats get status 2 directly through the provider before the clear.
        listOf(kept, other).forEach { app.contentResolver.update(SalesIQContract.ConversationEntry.CONTENT_URI, ContentValues().apply { put("STATUS", 2) }, "CHATID=?", arrayOf(it)) }
        // Every other conversation is removed both locally and on the server, and the removal is
        // announced by a validate_conversation_for_deletion broadcast.
        ConversationsHelper.clearConversationsExcept(listOf(kept))
        await { broadcasts.find { it.getStringExtra("message") == "validate_conversation_for_deletion" } }
        assertEquals(null, LiveChatUtil.getChat(other))
        assertEquals(null, server.store.find(other))
        assertEquals(kept, LiveChatUtil.getChat(kept).chid)
    }

    @Test
    fun leavesMessageOrRestartsUnavailableChat() {
        val (acknowledgementKey, chatId) = startConversation("Anyone there?")
        // A chat the server does not have is started again instead
        var result: CallbackResult<VisitorChat>? = null
        ConversationsHelper.startChat("Hello again", null, null) { result = it }
        // The activity built by startConversation is still the tracked current one, so the new
        // chat screen's intent is read from it.
        val activity = ActivityTracker.getCurrentActivity()!!
        val key = await { shadowOf(activity).nextStartedActivity }.getStringExtra("acknowledgement_key")!!
        addChat(key)
        MessagesRepository.getInstance().syncMessage(Message(chatId = key, id = "q2", messageType = Message.MessageType.Question, content = "Hello again"), true)
        // For a key the server does not know, leaveAsMissedConversation starts the chat, and the
        // helper's callback gets its chat id.
        ChatViewModel().leaveAsMissedConversation(key, key, "7", "Hello again", null)
        val chat = await { result }.data!!
        assertEquals(server.store.find(key).chatId, chat.chatId)
        // A conversation the server has takes the message
        ChatViewModel().leaveAsMissedConversation(chatId, acknowledgementKey, "7", "Please call me back", null)
        // For a known conversation, the message is stored as leftMessage on the server, the local
        // status becomes 3, and a MISSED_CHAT info message is added.
        await { LiveChatUtil.getChatFromConvID(acknowledgementKey).takeIf { it.status == 3 } }
        assertEquals("Please call me back", server.store.find(acknowledgementKey).leftMessage)
        val messages = runBlocking { MessagesRepository.getInstance().getMessageList(acknowledgementKey, chatId).data.first() }
        assertTrue(messages.any { it.infoMessage?.mode == "MISSED_CHAT" })
    }
}
