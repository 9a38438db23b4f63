package com.zoho.livechat.android.modules.messages.data.remote.responses

import com.google.gson.annotations.SerializedName
import com.zoho.livechat.android.modules.messages.domain.entities.Message as DomainMessage

/**
 * A message as the server sends it: the visitor's [id] for it, the server's [uid], who sent it,
 * its [type] (MessageType.stringValue) and its content in [message].
 */
data class MessageResponse(
    @SerializedName("id") val id: String?,
    @SerializedName("uid") val uid: String?,
    @SerializedName("chat_id") val chatId: String?,
    @SerializedName("conversation_id") val conversationId: String?,
    @SerializedName("sender") val sender: Sender?,
    @SerializedName("type") val type: String?,
    @SerializedName("message") val message: Message?,
    @SerializedName("meta") val meta: DomainMessage.Meta?,
    @SerializedName("responded_message") val respondedMessage: DomainMessage.RespondedMessage?,
    @SerializedName("reply_to") val replyTo: String?,
    @SerializedName("time") val time: Long?,
    @SerializedName("modified_time") val modifiedTime: Long?,
    @SerializedName("is_deleted") val isDeleted: Boolean?,
    @SerializedName("is_edited") val isEdited: Boolean?,
    @SerializedName("read_time") val readTime: Long?
) {
    /**
     * [type] is "visitor", "operator" or "bot".
     */
    data class Sender(
        @SerializedName("id") val id: String?,
        @SerializedName("name") val name: String?,
        @SerializedName("email") val email: String?,
        @SerializedName("type") val type: String?
    )

    /**
     * The content: the text or file, and for info rows their [mode] ("MISSED_CHAT", ...) and who
     * or what they are about.
     */
    data class Message(
        @SerializedName("text") val text: String?,
        @SerializedName("attachment") val attachment: DomainMessage.Attachment?,
        @SerializedName("comment") val comment: String?,
        @SerializedName("operation_user") val operationUser: String?,
        @SerializedName("target_user") val targetUser: String?,
        @SerializedName("mode") val mode: String?,
        @SerializedName("department") val department: String?,
        @SerializedName("previous_department") val previousDepartment: String?,
        @SerializedName("bot_name") val botName: String?,
        @SerializedName("reason") val reason: String?,
        @SerializedName("url") val url: String?,
        @SerializedName("title") val title: String?,
        @SerializedName("description") val description: String?,
        @SerializedName("language") val language: String?,
        @SerializedName("translated_text") val translatedText: String?
    )
}
