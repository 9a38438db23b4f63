/*
 * Signals true to the optional consumer, then merges the sync data's two paging flags into the
 * view model's sync state.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import extensions.orFalse

internal suspend fun updateTranscriptSyncData(model: ChatViewModel, messageSyncData: MessageSyncData, consumer: ((Boolean) -> Unit)?) {
    consumer?.invoke(true)
    // The copy keeps every other field of the current sync state unchanged.
    model.messagesSyncDataMutableStateFlow.value = model.messagesSyncDataMutableStateFlow.value.copy(hasMoreDataAvailableAtBottom = orFalse(messageSyncData.hasMoreDataAvailableAtBottom), isAllMessagesReceivedFromTop = orFalse(messageSyncData.isAllMessagesReceivedFromTop))
}
