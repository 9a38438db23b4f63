package com.zoho.livechat.android.modules.conversations.data.local

/**
 * A chat waiting for its trigger: the bot that will answer, and the chat it was asked for.
 */
data class WaitingChatDetails(
    val botId: String?,
    val botName: String?,
    val isIntelligentTrigger: Boolean = false,
    val chatId: String? = null,
    val departmentName: String? = null
)
