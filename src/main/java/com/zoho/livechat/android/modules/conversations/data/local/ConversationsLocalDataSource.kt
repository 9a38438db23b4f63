package com.zoho.livechat.android.modules.conversations.data.local

import android.content.ContentValues
import app.livechat.state.LiveChatHolder
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.SalesIQContract
import errors.ErrorCode
import result.SalesIQResult

/**
 * The conversations table on this device (through SalesIQProvider).
 */
class ConversationsLocalDataSource {
    private val resolver get() = MobilistenInitProvider.getApplication()!!.contentResolver

    private fun update(values: ContentValues, selection: String, vararg args: String): SalesIQResult<Unit> {
        resolver.update(SalesIQContract.ConversationEntry.CONTENT_URI, values, selection, arrayOf(*args))
        return SalesIQResult.completed()
    }

    private fun read(column: String, chatId: String): String? =
        resolver.query(SalesIQContract.ConversationEntry.CONTENT_URI, arrayOf(column), "CHATID=?", arrayOf(chatId), null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    fun saveDraft(chatId: String, draft: String?): SalesIQResult<Unit> = update(ContentValues().apply { put("DRAFT", draft) }, "CHATID=?", chatId)

    /**
     * A conversation the server no longer has is ended (status 4) here too.
     */
    fun handleError(conversationId: String, code: Int) {
        if (code == ErrorCode.ChatNotAvailable.code) {
            update(ContentValues().apply { put("STATUS", 4) }, "VISITORID=?", conversationId)
        }
    }

    /**
     * The chat's latest conversation time (LMTIME); 0 when none is stored.
     */
    fun getLatestConversationTime(chatId: String): SalesIQResult<Long> = SalesIQResult.success(read("LMTIME", chatId)?.toLongOrNull() ?: 0L)

    fun updateLatestConversationTime(chatId: String, time: Long): SalesIQResult<Unit> = update(ContentValues().apply { put("LMTIME", time) }, "CHATID=?", chatId)

    /**
     * The server's conversation id of the chat (its VISITORID).
     */
    fun getConversationId(chatId: String): SalesIQResult<String?> = SalesIQResult.success(read("VISITORID", chatId))

    /**
     * Sets the unread count of the conversation of that acknowledgement key.
     */
    fun updateConversation(acknowledgementKey: String, unreadCount: Int?): SalesIQResult<Unit> =
        update(ContentValues().apply { put("UNREAD_COUNT", unreadCount) }, "CONVID=?", acknowledgementKey)

    /**
     * Shows the chat's place in the queue and when its wait is expected to end.
     */
    fun updateChatQueueDetails(chatId: String, currentPosition: Int?, averageResponseTime: Long?) {
        val now = LiveChatHolder.getElapsedTime()
        update(ContentValues().apply {
            put("QUEUEPOSITION", currentPosition)
            put("QUEUE_START_TIME", now)
            put("QUEUE_END_TIME", now + (averageResponseTime ?: 0L))
            put("SHOW_QUEUE", 1)
        }, "CHATID=?", chatId)
    }
}
