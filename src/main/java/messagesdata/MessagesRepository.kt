/*
 * Singleton repository that joins the local messages table and the server's message endpoints.
 * Every local write goes through MessagesLocalDataSource, so the flows from getMessages and
 * getMessageList re-read after it. Sending stores the message as Uploading, posts it while
 * updating the in-memory progress map, then sets Sent or Failure. Server messages enter through
 * saveServerMessages, which also moves the stored last sync time forward. Remote operations need
 * the visitor's screen name; without it they return a skip error and leave the server alone.
 */
package messagesdata

import actions.MessageAction
import android.app.Application
import android.content.ContentValues
import app.livechat.state.ChatUtils
import app.livechat.state.LiveChatHolder
import com.zoho.livechat.android.modules.common.data.remote.responses.toResult
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toEntity
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toMessage
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.FileUploadUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import datastore.ChatDataStore
import errors.MessageSkipError
import errors.TranscriptSkipError
import java.io.File
import json.GsonProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import result.SalesIQResult
import settings.PreferenceKey
import visitor.VisitorInfo

/**
 * The messages of the visitor's chats: stored on the device (MessagesLocalDataSource), sent to
 * and synced from the server (MessagesRemoteDataSource). Reads are flows that follow the store.
 */
class MessagesRepository private constructor(private val application: Application) {
    private val local = MessagesLocalDataSource()
    private val remote = MessagesRemoteDataSource()
    /**
     * A getter, so the shared GsonProvider instance is used on each access.
     */
    private val gson get() = GsonProvider.getGson()
    /**
     * Prefers the init provider's application and falls back to the one given at construction.
     */
    private val app get() = MobilistenInitProvider.getApplication() ?: application
    private val visitorInfo get() = VisitorInfo.getInstance(app)
    /**
     * Upload percentages, keyed by chat id and then listed per message; they live only in memory
     * and are not stored.
     */
    private val progress = MutableStateFlow<Map<String, List<MessageProgress>>>(emptyMap())

    /**
     * Builds the WHERE clause for a chat. With both ids it matches either one, so rows stored
     * under the acknowledgement key before the chat id was known still match. With neither it is
     * "0", which SQLite treats as false, so nothing matches. For example, ("k", null) gives
     * "ACKNOWLEDGEMENT_KEY=?" with ["k"].
     */
    private fun chatSelection(acknowledgementKey: String?, chatId: String?): Pair<String, Array<String>> = when {
        acknowledgementKey != null && chatId != null -> "(ACKNOWLEDGEMENT_KEY=? OR CHAT_ID=?)" to arrayOf(acknowledgementKey, chatId)
        acknowledgementKey != null -> "ACKNOWLEDGEMENT_KEY=?" to arrayOf(acknowledgementKey)
        chatId != null -> "CHAT_ID=?" to arrayOf(chatId)
        else -> "0" to arrayOf()
    }

    /**
     * Every Number is stored as a Long, so enum ordinals and counts land as integers. Booleans are
     * stored as 1 or 0, which the data source's flag reads back as true or false. Any other value
     * is stored by its toString.
     */
    private fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
        pairs.forEach { (key, value) ->
            when (value) {
                null -> putNull(key)
                is Boolean -> put(key, value)
                is Number -> put(key, value.toLong())
                else -> put(key, value.toString())
            }
        }
    }

    /**
     * A message id may be either the server's MESSAGE_ID or the UNIQUE_ID, so both are tried; the
     * first row in ORDER wins.
     */
    private fun find(chatId: String, messageId: String): MessageEntity? =
        local.select("CHAT_ID=? AND (MESSAGE_ID=? OR UNIQUE_ID=?)", arrayOf(chatId, messageId, messageId)).firstOrNull()

    private fun toMessages(entities: List<MessageEntity>) = entities.map { it.toMessage(app, gson) }

    // Used by the conversations repository

    fun getMessages(acknowledgementKey: String?, chatId: String?, type: Message.MessageType): SalesIQResult<Flow<List<MessageEntity>>> {
        val (selection, args) = chatSelection(acknowledgementKey, chatId)
        // The parentheses from chatSelection keep this AND from binding to only one side of the
        // OR.
        return SalesIQResult.success(local.observe("$selection AND MESSAGE_TYPE=?", args + type.stringValue))
    }

    fun updateMessageStatus(acknowledgementKey: String, type: Message.MessageType, status: Message.MessageStatus) {
        // Status is stored by its ordinal, so changing the order of MessageStatus would change
        // what stored rows mean.
        local.update(values("STATUS" to status.ordinal), "ACKNOWLEDGEMENT_KEY=? AND MESSAGE_TYPE=?", arrayOf(acknowledgementKey, type.stringValue))
    }

    /**
     * The messages a triggered chat showed before its conversation opened now count as sent.
     */
    fun markTriggered(acknowledgementKey: String?) {
        acknowledgementKey ?: return
        // Covers every message type stored under the key.
        local.update(values("STATUS" to Message.MessageStatus.Sent.ordinal), "ACKNOWLEDGEMENT_KEY=?", arrayOf(acknowledgementKey))
    }

    /**
     * Moves the conversation's messages (by acknowledgement key, or by their earlier chat id) to
     * the ids the server gave it.
     */
    fun saveConversation(oldChatId: String?, acknowledgementKey: String, conversationId: String?, chatId: String?, wmsChatId: String?) {
        // The acknowledgement key is written too, so rows matched only by their old chat id take
        // it on. A null conversation or wms chat id is written as NULL.
        val values = values("CONVERSATION_ID" to conversationId, "RCHAT_ID" to wmsChatId, "ACKNOWLEDGEMENT_KEY" to acknowledgementKey)
        // CHAT_ID is written only when given, so a null leaves the old one in place.
        chatId?.let { values.put("CHAT_ID", it) }
        val (selection, args) = chatSelection(acknowledgementKey, oldChatId)
        local.update(values, selection, args)
    }

    fun saveMessageStatus(conversationId: String?, type: Message.MessageType, status: Message.MessageStatus) {
        // Nothing to update before the chat has a conversation id.
        conversationId ?: return
        local.update(values("STATUS" to status.ordinal), "CONVERSATION_ID=? AND MESSAGE_TYPE=?", arrayOf(conversationId, type.stringValue))
    }

    /**
     * Newest first with a limit of 1, so this is the latest row, or null.
     */
    fun getLastMessage(chatId: String): SalesIQResult<MessageEntity?> =
        SalesIQResult.success(local.select("CHAT_ID=?", arrayOf(chatId), "SERVER_TIME DESC, CLIENT_TIME DESC", "1").firstOrNull())

    fun insertMessage(entity: MessageEntity, replace: Boolean) = local.insert(entity, replace)

    // Reading

    fun getMessageList(acknowledgementKey: String?, chatId: String?, type: Message.MessageType? = null): SalesIQResult<Flow<List<Message>>> {
        // Declared with var so the type filter can extend the selection; `args +` builds a new
        // array.
        var (selection, args) = chatSelection(acknowledgementKey, chatId)
        if (type != null) {
            selection += " AND MESSAGE_TYPE=?"
            args += type.stringValue
        }
        return SalesIQResult.success(local.observe(selection, args).map { toMessages(it) })
    }

    fun getMessage(acknowledgementKey: String?, chatId: String?, order: Message.Order): SalesIQResult<Message?> {
        val (selection, args) = chatSelection(acknowledgementKey, chatId)
        // Top takes the oldest message, and anything else the newest.
        val sort = if (order == Message.Order.Top) MessagesLocalDataSource.ORDER else "SERVER_TIME DESC, CLIENT_TIME DESC"
        return SalesIQResult.success(toMessages(local.select(selection, args, sort, "1")).firstOrNull())
    }

    /**
     * The last message an operator or a bot sent in the chat.
     */
    fun getLastOperatorMessage(acknowledgementKey: String?, chatId: String?): SalesIQResult<Message?> {
        val (selection, args) = chatSelection(acknowledgementKey, chatId)
        // Only rows whose SENDER_TYPE is exactly 'operator' or 'bot' count.
        return SalesIQResult.success(
            toMessages(local.select("$selection AND SENDER_TYPE IN ('operator', 'bot')", args, "SERVER_TIME DESC, CLIENT_TIME DESC", "1")).firstOrNull()
        )
    }

    /**
     * The last message of each chat.
     */
    fun getChatsLocal(): SalesIQResult<List<Message>> =
        SalesIQResult.success(toMessages(local.select("1", arrayOf()).groupBy { it.chatId }.values.map { it.last() }))

    /**
     * A chat with no transfers running emits an empty list.
     */
    fun getTransferProgress(chatId: String): Flow<List<MessageProgress>> = progress.map { it[chatId].orEmpty() }

    /**
     * Replaces the message's entry with the new percent, or drops it when percent is null. For
     * example, [(m1, 40)] with (m1, 60) becomes [(m1, 60)], and with null becomes an empty list.
     * update retries on contention, so concurrent uploads do not lose each other's entries.
     */
    fun setProgress(chatId: String, messageId: String, percent: Int?) = progress.update { all ->
        val others = all[chatId].orEmpty().filter { it.messageId != messageId }
        all + (chatId to if (percent == null) others else others + MessageProgress(messageId, percent))
    }

    /**
     * Whether the oldest messages of the chat have arrived; null before any transcript sync.
     */
    fun getTopSyncData(chatId: String): MessageSyncData? =
        ChatUtils.getPreferences().takeIf { it.contains(TOP_SYNCED + chatId) }?.let { MessageSyncData(it.getBoolean(TOP_SYNCED + chatId, false)) }

    // Local changes

    /**
     * Stores the message; an existing copy is kept unless [replace].
     */
    fun syncMessage(message: Message, replace: Boolean) {
        // The lookup accepts either id, as find does.
        val existing = find(message.chatId, message.id)
        if (existing == null || replace) {
            // The chat's convID serves as the acknowledgement key; it is null when the chat is not
            // found.
            val acknowledgementKey = LiveChatUtil.getChat(message.chatId)?.convID
            // Always inserts with replace, because the keep-or-replace choice was made above; the
            // stored row is handed to toEntity.
            local.insert(message.toEntity(acknowledgementKey, existing, gson), true)
        }
    }

    fun updateTypingStatus(chatId: String, messageId: String, isTyping: Boolean) {
        local.update(values("IS_TYPING" to isTyping), "CHAT_ID=? AND MESSAGE_ID=?", arrayOf(chatId, messageId))
    }

    fun updateExtras(chatId: String, messageId: String, extras: Message.Extras?) {
        // The extras are stored as JSON; null clears the column.
        local.update(values("EXTRAS" to extras?.let { gson.toJson(it) }), "CHAT_ID=? AND MESSAGE_ID=?", arrayOf(chatId, messageId))
    }

    fun updateStatus(chatId: String, messageId: String, status: Message.MessageStatus) {
        local.update(values("STATUS" to status.ordinal), "CHAT_ID=? AND MESSAGE_ID=?", arrayOf(chatId, messageId))
    }

    fun delete(chatId: String, type: Message.MessageType) {
        local.delete("CHAT_ID=? AND MESSAGE_TYPE=?", arrayOf(chatId, type.stringValue))
    }

    fun delete(chatId: String, messageId: String) {
        local.delete("CHAT_ID=? AND MESSAGE_ID=?", arrayOf(chatId, messageId))
    }

    /**
     * Stops the message's running send; the message shows as failed.
     */
    fun cancelTransfer(chatId: String, messageId: String) {
        // Upload jobs are keyed as chatId_messageId. remove returns null when no upload is
        // running, so nothing is cancelled then.
        FileUploadUtil.uploadJobs.remove(chatId + "_" + messageId)?.cancel()
        setProgress(chatId, messageId, null)
        // The status becomes Failure, which is the state retry accepts.
        updateStatus(chatId, messageId, Message.MessageStatus.Failure)
    }

    // Sending

    /**
     * Sends a new message (stored first, as uploading), a reply to [targetUid], or the new text of
     * the message [targetUid] when [isEdit].
     */
    suspend fun send(
        acknowledgementKey: String?,
        chatId: String,
        conversationId: String,
        clientMessageId: String,
        targetUid: String?,
        text: String?,
        type: Message.MessageType,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        respondedMessage: Message.RespondedMessage?,
        file: File?,
        isEdit: Boolean,
        isReply: Boolean
    ): SalesIQResult<Unit> {
        // An edit stores nothing first; the local row, matched by UNIQUE_ID, changes only after
        // the server accepts it.
        if (isEdit) {
            val screenName = visitorInfo.getScreenName()
            if (targetUid == null || screenName == null) return SalesIQResult.failure(SalesIQResult.Error(MessageSkipError.code))
            val response = remote.editMessage(screenName, conversationId, targetUid, text)
            if (response.isSuccess) {
                local.update(values("CONTENT" to text, "IS_EDITED" to true), "CHAT_ID=? AND UNIQUE_ID=?", arrayOf(chatId, targetUid))
            }
            return response.toResult()
        }
        // The same elapsed time fills both client and server time, which places the new message at
        // the present in ORDER.
        val now = LiveChatHolder.getElapsedTime()
        val message = Message(
            conversationId = conversationId, chatId = chatId, id = clientMessageId, messageType = type,
            status = Message.MessageStatus.Uploading, content = text, attachment = attachment, extras = extras,
            respondedMessage = respondedMessage, replyTo = if (isReply) targetUid else null, clientTime = now, serverTime = now
        )
        // Stored before the network call, so observing lists show it at once as Uploading.
        local.insert(message.toEntity(acknowledgementKey, null, gson), true)
        return post(message, file)
    }

    private suspend fun post(message: Message, file: File?): SalesIQResult<Unit> {
        val screenName = visitorInfo.getScreenName()
        val conversationId = message.conversationId
        // The message stays stored with a Failure status, which lets retry send it later.
        if (screenName == null || conversationId.isNullOrEmpty()) {
            // No conversation to send to yet: the message waits, failed, for a retry
            updateStatus(message.chatId, message.id, Message.MessageStatus.Failure)
            return SalesIQResult.failure(SalesIQResult.Error(MessageSkipError.code))
        }
        val fields = mapOf(
            "id" to message.id, "type" to message.messageType.stringValue, "text" to message.content,
            "attachment" to message.attachment, "responded_message" to message.respondedMessage
        )
        // Progress is reported only when a file part is sent; a JSON-only body has no counting
        // wrapper.
        val body = remote.body(fields, file, message.attachment?.fileMimeType) { setProgress(message.chatId, message.id, it) }
        val replyTo = message.replyTo
        // A message with replyTo goes to the reply endpoint of that message, and any other message
        // is posted to the conversation.
        val response = if (replyTo != null) {
            remote.replyToMessage(screenName, conversationId, replyTo, body)
        } else {
            remote.postMessage(screenName, conversationId, body)
        }
        // The progress entry is cleared on success and on failure alike, before the final status
        // is written.
        setProgress(message.chatId, message.id, null)
        updateStatus(message.chatId, message.id, if (response.isSuccess) Message.MessageStatus.Sent else Message.MessageStatus.Failure)
        return response.toResult()
    }

    /**
     * Sends a failed message again (with its local file); false when the message is not failed.
     */
    suspend fun retry(chatId: String, messageId: String): SalesIQResult<Boolean> {
        // A message not stored locally is a failure; a stored one that has not failed is
        // success(false), and nothing is sent.
        val message = find(chatId, messageId)?.toMessage(app, gson) ?: return SalesIQResult.failure(SalesIQResult.Error(MessageSkipError.code))
        if (message.status != Message.MessageStatus.Failure) return SalesIQResult.success(false)
        // Set before posting, so a second retry arriving meanwhile sees a status other than
        // Failure and returns false.
        updateStatus(chatId, messageId, Message.MessageStatus.Uploading)
        // The file is attached only while its local path still exists; otherwise the message is
        // posted without a file part.
        val file = message.extras?.localPath?.let { File(it) }?.takeIf { it.exists() }
        return post(message, file).map { true }
    }

    /**
     * Sends the messages as one message: the first takes the joined texts and the ids of all
     * (chained), the others are dropped.
     */
    suspend fun sendAll(acknowledgementKey: String?, chatId: String, conversationId: String, messages: List<Message>): SalesIQResult<Unit> {
        // An empty list is a failure, and nothing is deleted.
        val first = messages.firstOrNull() ?: return SalesIQResult.failure(SalesIQResult.Error(MessageSkipError.code))
        // Every message but the first is removed locally before the combined one is sent.
        messages.drop(1).forEach { delete(chatId, it.id) }
        // For example, contents "hi", null and "there" become "hi\nthere", and chainedMessageIds
        // lists all three ids, including the first.
        val chained = first.copy(
            conversationId = conversationId, chatId = chatId, status = Message.MessageStatus.Uploading,
            content = messages.mapNotNull { it.content }.joinToString("\n"),
            extras = (first.extras ?: Message.Extras()).copy(chainedMessageIds = messages.map { it.id })
        )
        local.insert(chained.toEntity(acknowledgementKey, find(chatId, first.id), gson), true)
        // Chained messages are always posted without a file part.
        return post(chained, null)
    }

    // Server changes

    suspend fun deleteFromRemote(conversationId: String, messageUId: String): SalesIQResult<Unit> {
        val screenName = visitorInfo.getScreenName() ?: return SalesIQResult.failure(SalesIQResult.Error(MessageSkipError.code))
        val response = remote.deleteMessage(screenName, conversationId, messageUId)
        if (response.isSuccess) {
            // A successful delete only marks the row as deleted; the row itself stays.
            local.update(values("IS_DELETED" to true), "CONVERSATION_ID=? AND UNIQUE_ID=?", arrayOf(conversationId, messageUId))
        }
        return response.toResult()
    }

    /**
     * Deletes the message on the server when it is there, and on this device unless [remoteOnly].
     */
    suspend fun deleteMessage(chatId: String, messageId: String, remoteOnly: Boolean): SalesIQResult<Unit> {
        val entity = find(chatId, messageId)
        val conversationId = entity?.conversationId
        val uid = entity?.uniqueID
        // A message with no conversation id or no unique id has no server copy, so it counts as
        // completed. The local row is removed whatever the server returned.
        val result = if (conversationId != null && uid != null) deleteFromRemote(conversationId, uid) else SalesIQResult.completed()
        if (!remoteOnly) delete(chatId, messageId)
        return result
    }

    suspend fun read(chatId: String, messageId: String): SalesIQResult<Unit> {
        val entity = find(chatId, messageId)
        val screenName = visitorInfo.getScreenName()
        val conversationId = entity?.conversationId
        val uid = entity?.uniqueID
        // A message cannot be marked read without a screen name and a stored row that carries both
        // a conversation id and a unique id.
        if (screenName == null || conversationId == null || uid == null) return SalesIQResult.failure(SalesIQResult.Error(MessageSkipError.code))
        val response = remote.markMessageRead(screenName, conversationId, uid)
        if (response.isSuccess) {
            // The read time comes from the same elapsed-time clock that send uses.
            local.update(values("IS_READ" to true, "READ_TIME" to LiveChatHolder.getElapsedTime()), "CHAT_ID=? AND UNIQUE_ID=?", arrayOf(chatId, uid))
        }
        return response.toResult()
    }

    /**
     * Stores messages from the server, keeping what only the device knows of them.
     */
    fun saveServerMessages(messages: List<MessageResponse>, acknowledgementKey: String? = null) {
        // For each server message, looks up the chat for its convID and rchatid, and the stored
        // copy by chat id and message id. It then always inserts with replace.
        messages.forEach { response ->
            val chat = response.chatId?.let { LiveChatUtil.getChat(it) }
            val existing = response.chatId?.let { chatId -> response.id?.let { find(chatId, it) } }
            // An acknowledgement key passed in takes precedence over the chat's convID.
            local.insert(response.toEntity(acknowledgementKey ?: chat?.convID, chat?.rchatid, existing, gson), true)
        }
        // The stored last sync time only moves forward. For example, a stored 1000 and a batch
        // whose newest modified time is 900 leave 1000 in place.
        messages.mapNotNull { it.modifiedTime }.maxOrNull()?.let { time ->
            if (time > (ChatDataStore.getInstance(app).getLong(PreferenceKey.LastSyncTime) ?: 0L)) {
                ChatDataStore.getInstance(app).put(PreferenceKey.LastSyncTime, time)
            }
        }
    }

    /**
     * Uses the chat found by chat id, or else the one found by its convID, and returns its
     * visitorid.
     */
    private fun conversationIdOf(acknowledgementKey: String?, chatId: String?): String? =
        (LiveChatUtil.getChat(chatId) ?: LiveChatUtil.getChatFromConvID(acknowledgementKey))?.visitorid

    /**
     * Pages the chat's transcript from the server: older messages than [startId] at the top, newer
     * ones at the bottom, or the first page ([order] "bottom" by default) without a start.
     * Messages are stored in time order, so [sortAgain] needs nothing more.
     */
    suspend fun syncTranscript(
        startId: String?,
        acknowledgementKey: String?,
        chatId: String,
        order: String?,
        fromTime: Long?,
        toTime: Long?,
        isTop: Boolean
    ): SalesIQResult<MessageSyncData> {
        val screenName = visitorInfo.getScreenName()
        val conversationId = conversationIdOf(acknowledgementKey, chatId)
        if (screenName == null || conversationId == null) return SalesIQResult.failure(SalesIQResult.Error(TranscriptSkipError.code))
        // For example, with no start id and no order the first page is fetched from "bottom"; with
        // a start id, isTop fetches "top".
        val from = if (startId == null) order ?: "bottom" else if (isTop) "top" else "bottom"
        // At most PAGE_SIZE messages per page.
        val response = remote.getConversationMessages(screenName, conversationId, startId, from, fromTime, toTime, PAGE_SIZE)
        return response.toResult().map { messages ->
            saveServerMessages(messages.orEmpty(), acknowledgementKey)
            val count = messages.orEmpty().size
            // && binds tighter than ||. A top page or first page shorter than PAGE_SIZE means the
            // top has been reached, and once stored as true it stays true. For example, a first
            // page of 30 gives true; a top page of 50 keeps the stored value.
            val allFromTop = (isTop || startId == null) && count < PAGE_SIZE || getTopSyncData(chatId)?.isAllMessagesReceivedFromTop == true
            // Saved per chat under TOP_SYNCED + chatId, which is the key that getTopSyncData
            // reads.
            ChatUtils.getPreferences().edit().putBoolean(TOP_SYNCED + chatId, allFromTop).apply()
            // For pages read downwards, the second value says whether the page was full and more
            // may follow; for top pages it is null.
            MessageSyncData(allFromTop, if (isTop) null else count == PAGE_SIZE)
        }
    }

    /**
     * Fetches what changed in the chat on the server since its newest stored change; a chat with
     * no conversation yet (opened by an operator) takes its messages from the visitor's latest.
     */
    suspend fun refresh(acknowledgementKey: String?, chatId: String?): SalesIQResult<Unit> {
        val screenName = visitorInfo.getScreenName() ?: return SalesIQResult.failure(SalesIQResult.Error(MessageSkipError.code))
        val conversationId = conversationIdOf(acknowledgementKey, chatId)
        val response = if (conversationId != null) {
            val (selection, args) = chatSelection(acknowledgementKey, chatId)
            // Syncs from the newest MODIFIED_TIME among the chat's stored rows; this is null when
            // there is none.
            val syncTime = local.select(selection, args, "MODIFIED_TIME DESC", "1").firstOrNull()?.modifiedTime
            remote.getConversationMessages(screenName, conversationId, syncTime = syncTime)
        } else {
            val visitorWmsId = visitorInfo.getVisitorWmsId() ?: return SalesIQResult.failure(SalesIQResult.Error(MessageSkipError.code))
            // The visitor's messages span every chat, so only this chat's are kept; copy leaves
            // the other response fields unchanged.
            remote.getVisitorMessages(screenName, visitorWmsId).let { it.copy(data = it.data?.filter { message -> message.chatId == chatId }) }
        }
        // Stores whatever arrived; a null list stores nothing.
        return response.toResult().map { saveServerMessages(it.orEmpty(), acknowledgementKey) }
    }

    // Feedback cards and message actions

    /**
     * Whether the chat's feedback card is older than the app's feedback_expiry_time (ms), by the
     * server's clock or the device's.
     */
    fun isFeedbackExpired(useServerTime: Boolean, chatId: String): Boolean {
        // Without the setting, or below without a feedback card, nothing counts as expired.
        val expiry = visitorInfo.getSettings()?.get("feedback_expiry_time")?.asLong ?: return false
        // In ORDER, the last row is the newest feedback card.
        val card = local.select("CHAT_ID=? AND MESSAGE_TYPE=?", arrayOf(chatId, Message.MessageType.Feedback.stringValue)).lastOrNull() ?: return false
        val now = if (useServerTime) LiveChatHolder.getElapsedTime() else System.currentTimeMillis()
        // The card's server time is compared against the chosen clock. For example, with an expiry
        // of 86400000, a server time of 1000 and a now of 86402000, the difference is 86401000, so
        // the card has expired.
        return now - card.time.serverTime > expiry
    }

    fun deleteFeedbackCardsIfExpired(chatId: String, useServerTime: Boolean) {
        // Removes every feedback card of the chat.
        if (isFeedbackExpired(useServerTime, chatId)) delete(chatId, Message.MessageType.Feedback)
    }

    /**
     * Whether the app's settings allow the action (reply_enabled, edit_enabled, delete_enabled).
     */
    fun isActionEnabled(action: MessageAction): Boolean =
        visitorInfo.getSettings()?.get(action.setting)?.asBoolean == true

    companion object {
        /**
         * The transcript page size; a shorter page means the end was reached.
         */
        private const val PAGE_SIZE = 50
        /**
         * Prefix of the per-chat preference that records whether the top of the transcript was
         * reached.
         */
        private const val TOP_SYNCED = "messages_top_synced_"
        private var instance: MessagesRepository? = null

        /**
         * Synchronized so that concurrent first calls create a single instance; later calls ignore
         * the application they are given.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(application: Application): MessagesRepository = instance ?: MessagesRepository(application).also { instance = it }

        /**
         * The repository, once the application is known.
         */
        @JvmStatic
        fun getInstance(): MessagesRepository = getInstance(MobilistenInitProvider.getApplication()!!)
    }
}
