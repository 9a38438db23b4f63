package com.zoho.livechat.android.modules.messages.data.repository.mapper

import android.app.Application
import com.google.gson.Gson
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.domain.entities.Message

private inline fun <reified T> Gson.read(json: String?): T? = json?.let { fromJson(it, T::class.java) }

/**
 * The stored message as the screens see it (the application is not needed for any field yet).
 */
@Suppress("UNUSED_PARAMETER")
fun MessageEntity.toMessage(application: Application, gson: Gson): Message {
    return Message(
        conversationId = conversationId,
        chatId = chatId,
        id = messageId,
        uniqueID = uniqueID,
        messageType = Message.MessageType.values().firstOrNull { it.stringValue == messageType } ?: Message.MessageType.Text,
        status = Message.MessageStatus.values().getOrNull(status),
        content = content,
        comment = comment,
        hasComment = hasComment == true,
        meta = gson.read(meta),
        attachment = gson.read(attachment),
        extras = gson.read(extras),
        respondedMessage = gson.read(respondedMessage),
        replyTo = replyTo,
        infoMessage = gson.read<MessageResponse.Message>(message)?.mode?.let { Message.InfoMessage(it) },
        isRead = isRead,
        isDeleted = isDeleted,
        clientTime = time.clientTime,
        serverTime = time.serverTime,
        isTyping = isTyping == true
    )
}

/**
 * The message as it is stored; what the screens do not see (who sent it, the push chat id) is
 * kept from the stored row, and an unknown sender counts as the visitor.
 */
fun Message.toEntity(acknowledgementKey: String?, existing: MessageEntity?, gson: Gson): MessageEntity = MessageEntity(
    acknowledgementKey ?: existing?.acknowledgementKey,
    conversationId ?: existing?.conversationId,
    chatId,
    existing?.rChatId,
    uniqueID ?: existing?.uniqueID,
    messageType.stringValue,
    (status ?: Message.MessageStatus.Sent).ordinal,
    id,
    content,
    existing?.message,
    comment,
    existing?.senderId,
    existing?.displayName,
    attachment?.let { gson.toJson(it) },
    meta?.let { gson.toJson(it) },
    extras?.let { gson.toJson(it) },
    respondedMessage?.let { gson.toJson(it) },
    existing?.isBot ?: false,
    existing?.senderType ?: "visitor",
    replyTo,
    existing?.isEdited,
    isTyping,
    existing?.modifiedTime,
    isRead,
    isDeleted,
    hasComment,
    MessageEntity.Time(clientTime ?: existing?.time?.clientTime ?: 0L, serverTime ?: existing?.time?.serverTime ?: 0L, existing?.time?.readTime ?: -1L)
)

/**
 * The server's message as it is stored; the device's own extras and times of a stored copy stay.
 */
fun MessageResponse.toEntity(acknowledgementKey: String?, rChatId: String?, existing: MessageEntity?, gson: Gson): MessageEntity {
    val serverTime = time ?: 0L
    return MessageEntity(
        acknowledgementKey ?: existing?.acknowledgementKey,
        conversationId ?: existing?.conversationId,
        chatId ?: existing?.chatId.orEmpty(),
        rChatId ?: existing?.rChatId,
        uid,
        type ?: Message.MessageType.Text.stringValue,
        Message.MessageStatus.Sent.ordinal,
        id ?: uid.orEmpty(),
        message?.text,
        message?.let { gson.toJson(it) },
        message?.comment,
        sender?.id,
        sender?.name,
        message?.attachment?.let { gson.toJson(it) },
        meta?.let { gson.toJson(it) },
        existing?.extras,
        respondedMessage?.let { gson.toJson(it) },
        sender?.type == "bot",
        sender?.type,
        replyTo,
        isEdited,
        existing?.isTyping,
        modifiedTime,
        readTime != null,
        isDeleted == true,
        message?.comment != null,
        MessageEntity.Time(existing?.time?.clientTime ?: serverTime, serverTime, readTime ?: -1L)
    )
}
