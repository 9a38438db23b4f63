package com.zoho.livechat.android.utils

import config.FormConfiguration

/**
 * Conversation-start state shared by the library: the pre-chat form and the acknowledgement key
 * of the open-conversation request in flight.
 */
object ConversationHelper {
    @Volatile
    private var ongoingAddVisitRequestId: String? = null

    @JvmStatic
    fun getPreChatForm(): FormConfiguration? = ConfigUtil.getFormConfiguration()

    @JvmStatic
    fun getOngoingAddVisitRequestId(): String? = ongoingAddVisitRequestId

    @JvmStatic
    fun setOngoingAddVisitRequestId(id: String?) {
        ongoingAddVisitRequestId = id
    }

    @JvmStatic
    fun clearOngoingAddVisitRequestId() {
        ongoingAddVisitRequestId = null
    }
}
