package com.zoho.livechat.android.modules.messages.data.local.entities

/**
 * A message as the device stores it (one row of SIQ_MESSAGES), keyed by [chatId] and the
 * visitor's [messageId]. [message], [attachment], [meta], [extras] and [respondedMessage] hold
 * JSON; [status] is a MessageStatus ordinal.
 */
data class MessageEntity(
    val acknowledgementKey: String?,
    val conversationId: String?,
    val chatId: String,
    val rChatId: String?,
    val uniqueID: String?,
    val messageType: String,
    val status: Int,
    val messageId: String,
    val content: String?,
    val message: String?,
    val comment: String?,
    val senderId: String?,
    val displayName: String?,
    val attachment: String?,
    val meta: String?,
    val extras: String?,
    val respondedMessage: String?,
    val isBot: Boolean,
    val senderType: String?,
    val replyTo: String?,
    val isEdited: Boolean?,
    val isTyping: Boolean?,
    val modifiedTime: Long?,
    val isRead: Boolean?,
    val isDeleted: Boolean,
    val hasComment: Boolean?,
    val time: Time
) {
    /**
     * When the device and the server took the message, and when it was read (-1 while unread).
     */
    data class Time(val clientTime: Long, val serverTime: Long, val readTime: Long)
}
