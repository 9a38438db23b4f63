/*
 * Drives ChatViewModel against the local chat server set up by ServerTest. Each test starts a
 * conversation, or sets up only the view model, then calls the model and waits with await. It
 * waits until the model's message list, the server's stored copy or a recorded broadcast shows the
 * effect. Operator actions are made by posting to the server's operator endpoints, so both
 * directions are covered. One test uses a ViewModelStore to check what happens after the model is
 * cleared.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import chatserver.ChatStore
import chatserver.ServerTest
import actions.MessageAction
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.SalesIQContract
import com.zoho.livechat.android.utils.FileNameUtils
import connection.WmsConnector
import conversationsusecases.GetFlowMessageUseCase
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.runBlocking
import messagesdata.MessagesRepository
import java.io.File
import network.ServerUrls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatViewModelTest : ServerTest() {

    /**
     * Waits until the model's message list holds a matching message and returns it; a test fails
     * with "Timed out" when none appears.
     */
    private fun ChatViewModel.message(predicate: (Message) -> Boolean) = await { messagesStateFlow.value.find(predicate) }

    /**
     * Polls the server's own stored messages for the chat, so a send is confirmed on the server
     * and not only in the model.
     */
    private fun serverMessage(chatId: String, predicate: (ChatStore.Message) -> Boolean) =
        await { server.store.find(chatId).messages.find(predicate) }

    @Test
    fun sendsRepliesEditsReadsAndDeletes() {
        val (acknowledgementKey, chatId) = startConversation()
        val visitorId = LiveChatUtil.getChat(chatId).visitorid
        val model = ChatViewModel()
        model.setAndRefreshCurrentConversationData(acknowledgementKey, chatId)
        // The clientMessageId is how later steps find this message, both in the model and on the
        // server.
        model.sendMessage(acknowledgementKey, chatId, visitorId, "Hello", clientMessageId = "m1")
        serverMessage(chatId) { it.id == "m1" }
        // The server's copy comes back through the push connection with its server id
        val sent = model.message { it.id == "m1" && it.uniqueID != null }
        assertEquals(Message.MessageStatus.Sent, sent.status)

        // An operator reply posted on the server reaches the model and a broadcast carrying the
        // sender name as attender_name.
        post("/operator/conversations/$chatId/messages", mapOf("text" to "Hi Ann", "sender_name" to "Bob"))
        val reply = model.message { it.content == "Hi Ann" }
        await { broadcasts.find { it.getStringExtra("chid") == chatId && it.getStringExtra("attender_name") == "Bob" } }
        // After the operator's reply, the stored chat status reads 2.
        assertEquals(2, LiveChatUtil.getChat(chatId).status)

        // Setting replyMessageUId makes the next send a reply, and the server stores the reply's
        // uniqueID as replyTo.
        model.replyMessageUId.value = reply.uniqueID
        model.sendMessage(acknowledgementKey, chatId, visitorId, "Thanks", clientMessageId = "m2")
        assertEquals(reply.uniqueID, serverMessage(chatId) { it.id == "m2" }.replyTo)

        // With currentEditMessage set, the send changes m1's content to "Hello!", and the server
        // marks m1 as edited.
        model.currentEditMessage.value = sent
        model.sendMessage(acknowledgementKey, chatId, visitorId, "Hello!", clientMessageId = "m3")
        model.message { it.id == "m1" && it.content == "Hello!" }
        assertTrue(serverMessage(chatId) { it.id == "m1" }.isEdited)

        // readMessage suspends, hence runBlocking; the server then holds a read time on the
        // message with the reply's uid.
        runBlocking { model.readMessage(chatId, reply.id) }
        serverMessage(chatId) { it.uid == reply.uniqueID && it.readTime != null }

        // The remote delete goes by server uniqueID, while deleteMessage below goes by chat id and
        // client id.
        model.deleteMessageFromRemote(visitorId, sent.uniqueID!!)
        model.message { it.id == "m1" && it.isDeleted }
        assertTrue(serverMessage(chatId) { it.id == "m1" }.isDeleted)
        // Deleted here and on the server; the server's deleted copy may come back
        model.deleteMessage(chatId, "m2")
        // Passes once no undeleted m2 is left, whether m2 is gone or only its deleted copy came
        // back.
        await { model.messagesStateFlow.value.takeIf { list -> list.none { it.id == "m2" && !it.isDeleted } } }
        assertTrue(serverMessage(chatId) { it.id == "m2" }.isDeleted)

        post("/operator/conversations/$chatId/typing", mapOf("typing" to true))
        val typing = await { broadcasts.find { it.getStringExtra("message") == "ontyping" } }
        // The typing broadcast carries the conversation's wmsChatId as chid, not the app's chat
        // id.
        assertEquals(server.store.find(chatId).wmsChatId, typing.getStringExtra("chid"))
        assertTrue(typing.getBooleanExtra("typing", false))
        // Ending from the operator side sends a broadcast with an endchat extra, and the stored
        // status becomes 4.
        post("/operator/conversations/$chatId/end", mapOf())
        await { broadcasts.find { it.hasExtra("endchat") } }
        assertEquals(4, LiveChatUtil.getChat(chatId).status)
    }

    @Test
    fun retriesAFailedSendAndUploadsFiles() {
        val (acknowledgementKey, chatId) = startConversation()
        val visitorId = LiveChatUtil.getChat(chatId).visitorid
        val model = ChatViewModel()
        model.setAndRefreshCurrentConversationData(acknowledgementKey, chatId)
        // Nothing is expected to listen on port 1, so this send fails and the message is kept with
        // status Failure.
        ServerUrls.setBaseUrl("http://127.0.0.1:1")
        model.sendMessage(acknowledgementKey, chatId, visitorId, "Lost", clientMessageId = "m1")
        val failed = model.message { it.id == "m1" && it.status == Message.MessageStatus.Failure }
        // The URL is restored before the retry so it reaches the server; the callback gives true
        // on success.
        ServerUrls.setBaseUrl(server.baseUrl)
        var retried: Boolean? = null
        model.retrySendingMessage(failed) { retried = it }
        assertEquals(true, await { retried })
        assertEquals("Lost", serverMessage(chatId) { it.id == "m1" }.message.get("text").asString)
        // A file goes up with its message
        val file = File(app.filesDir, "note.txt").apply { writeText("notes") }
        val attachment = Message.Attachment(fileName = file.name, fileSize = file.length(), fileMimeType = "text/plain")
        model.sendMessage(acknowledgementKey, chatId, visitorId, null, Message.MessageType.File, "f1", attachment, file = file)
        val uploaded = serverMessage(chatId) { it.id == "f1" }
        // The server keeps uploaded bytes by message uid, so the upload must carry the text
        // written above.
        assertEquals("notes", String(await { server.store.files[uploaded.uid] }))
        model.message { it.id == "f1" && it.status == Message.MessageStatus.Sent && it.attachment?.fileName == "note.txt" }
    }

    @Test
    fun pagesTheTranscriptAndKeepsChatState() {
        val (acknowledgementKey, chatId) = startConversation()
        // Without the push connection, messages come only through syncs
        WmsConnector.disconnect()
        // Posts 60 operator messages, "m0" to "m59", more than the first page of 50 holds.
        repeat(60) { post("/operator/conversations/$chatId/messages", mapOf("text" to "m$it")) }
        val model = ChatViewModel()
        model.setAndRefreshCurrentConversationData(acknowledgementKey, chatId)
        var allFromTop: Boolean? = null
        // The first call has no anchor and is marked as the initial call; its callback reports
        // whether all messages from the top have arrived.
        model.syncMessagesTranscript(null, acknowledgementKey, chatId, null, isInitialChatApiCall = true) { allFromTop = it }
        // The start may already have synced the whole chat, which the flag keeps
        await { allFromTop }
        // The newest 50 of the operator's messages (the question may have come back by push before)
        val oldest = await { model.messagesStateFlow.value.filter { it.uniqueID != null && it.content?.matches(Regex("m\\d+")) == true }.takeIf { it.size == 50 } }.first()
        // The next page can be asked for once the first call has finished
        await { model.isMessagesReceivedAfterFirstApi.takeIf { it } }
        allFromTop = null
        // Anchored at that uniqueID, the call loads the other 10 and reports true, because nothing
        // older is left.
        model.syncMessagesTranscript(oldest.uniqueID, acknowledgementKey, chatId, null) { allFromTop = it }
        assertEquals(true, await { allFromTop })
        // 61 messages with server ids: the 60 operator messages plus the question.
        await { model.messagesStateFlow.value.takeIf { list -> list.count { it.uniqueID != null } == 61 } }
        // A new screen reads the sync state, and its refresh brings what came meanwhile
        post("/operator/conversations/$chatId/messages", mapOf("text" to "Still there?", "type" to "feedback"))
        val screen = ChatViewModel()
        screen.setAndRefreshCurrentConversationData(acknowledgementKey, chatId)
        await { screen.messagesSyncDataStateFlow.value.isAllMessagesReceivedFromTop.takeIf { it } }
        screen.message { it.content == "Still there?" }
        var last: Message? = null
        // Gives the newest operator message through a callback, here the feedback-type one just
        // posted.
        screen.getLastOperatorMessage { last = it }
        assertEquals("Still there?", await { last }.content)

        // Writes UNREAD_COUNT on the chat's row, which unreadCount reads back.
        runBlocking { screen.updateUnreadCount(acknowledgementKey, 3) }
        assertEquals(3, unreadCount(acknowledgementKey))
        // Without a waiting_message setting, the string resource waiting_message is used.
        assertEquals(app.getString(R.string.waiting_message), screen.getStatusMessage(chatId, GetFlowMessageUseCase.ChatCallbackType.WaitingMessage))
        settings("waiting_message" to "Hold on, %visitor_name%", "edit_enabled" to true, "feedback_expiry_time" to 1)
        // %visitor_name% is filled with the stored visitor name, "Ann"; edit_enabled turns on
        // Edit, while Delete stays off because no setting enables it.
        assertEquals("Hold on, Ann", screen.getStatusMessage(chatId, GetFlowMessageUseCase.ChatCallbackType.WaitingMessage))
        assertTrue(screen.isActionEnabled(MessageAction.Edit))
        assertFalse(screen.isActionEnabled(MessageAction.Delete))
        // A short sleep after the expiry time of 1 is set, then expired feedback cards are removed
        // from the list.
        Thread.sleep(5)
        assertTrue(runBlocking { screen.isFeedbackExpired() })
        screen.deleteFeedbackCardsIfExpired(chatId)
        await { screen.messagesStateFlow.value.takeIf { list -> list.none { it.messageType == Message.MessageType.Feedback } } }

        // The lines are written to a file named by the log id, each followed by a newline plus one
        // more at the end: ["first", "second"] gives "first\nsecond\n\n".
        screen.sendLog("log-1", acknowledgementKey, chatId, arrayListOf("first", "second"))
        assertEquals("first\nsecond\n\n", await { FileNameUtils.getFileFromDisk("log-1").takeIf { it.length() > 0 } }.readText())
    }

    @Test
    fun stopsFollowingTransferProgressOnceCleared() {
        // Created through a ViewModelStore so that store.clear() below clears the model as closing
        // a screen would.
        val store = ViewModelStore()
        val model = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[ChatViewModel::class.java]
        model.setAndRefreshCurrentConversationData("k1", "c1")
        // Progress 10 for message m1 in chat c1 reaches the model's progress flow.
        MessagesRepository.getInstance().setProgress("c1", "m1", 10)
        await { model.messageDataTransferProgressStateFlow.value.takeIf { it.isNotEmpty() } }
        // The screen is closed
        store.clear()
        MessagesRepository.getInstance().setProgress("c1", "m1", 50)
        // The update to 50 comes after the clear; the sleep gives it time to arrive, and the flow
        // must still hold 10.
        Thread.sleep(300)
        assertEquals(10, model.messageDataTransferProgressStateFlow.value.single().progress)
    }

    /**
     * Reads UNREAD_COUNT from the row whose CONVID is the key; it needs that row to exist, since
     * getInt follows moveToFirst unchecked.
     */
    private fun unreadCount(acknowledgementKey: String) = app.contentResolver.query(
        SalesIQContract.ConversationEntry.CONTENT_URI, arrayOf("UNREAD_COUNT"), "CONVID=?", arrayOf(acknowledgementKey), null
    )!!.use { it.moveToFirst(); it.getInt(0) }
}
