package com.zoho.livechat.android.modules.conversations.domain.entities

/**
 * The outcome of leaving a message: the chat id now in use, whether the conversation was started
 * again instead, and whether the server took the message.
 */
data class LeaveMessageResponse(val chatId: String?, val isRestarted: Boolean, val isConversationStarted: Boolean)
