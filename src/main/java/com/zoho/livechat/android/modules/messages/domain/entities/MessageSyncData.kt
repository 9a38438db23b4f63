package com.zoho.livechat.android.modules.messages.domain.entities

/**
 * How much of a chat's transcript is on the device: whether the oldest messages have arrived,
 * and whether newer ones are still on the server.
 */
data class MessageSyncData(
    val isAllMessagesReceivedFromTop: Boolean,
    val hasMoreDataAvailableAtBottom: Boolean? = null
)
