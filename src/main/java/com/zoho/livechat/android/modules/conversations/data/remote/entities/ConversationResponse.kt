package com.zoho.livechat.android.modules.conversations.data.remote.entities

import com.google.gson.annotations.SerializedName

/**
 * A conversation as the server answers it when one is opened or a message is left. [id] is the
 * server's conversation id (kept as the chat's visitor id), [chatId] the chat id and [wmsChatId]
 * the chat's id on the push connection.
 */
data class ConversationResponse(
    @SerializedName("id") val id: String?,
    @SerializedName("chat_id") val chatId: String?,
    @SerializedName("wms_chat_id") val wmsChatId: String?,
    @SerializedName("acknowledgement_key") val acknowledgementKey: String,
    @SerializedName("reference_id") val referenceId: String?,
    @SerializedName("start_time") val startTime: String?,
    @SerializedName("last_modified_time") val lastModifiedTime: Long?,
    @SerializedName("chat_status") val chatStatus: ChatStatus?,
    @SerializedName("department") val department: Department?,
    @SerializedName("queue_type") val queueType: String?,
    @SerializedName("module") val module: String?,
    @SerializedName("current_position") val currentPosition: Int?,
    @SerializedName("average_response_time") val averageResponseTime: Long?
) {
    data class ChatStatus(@SerializedName("state") val state: Int?)

    data class Department(@SerializedName("id") val id: String?, @SerializedName("name") val name: String?)
}
