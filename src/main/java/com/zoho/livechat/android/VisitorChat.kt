package com.zoho.livechat.android

/**
 * A visitor's chat as the app is told of it.
 */
data class VisitorChat(
    val chatId: String?,
    val conversationId: String?,
    val acknowledgementKey: String?,
    val status: Int,
    val departmentName: String?,
    val attenderId: String?,
    val attenderEmail: String?
)
