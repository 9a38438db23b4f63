/*
 * Publishes each database message list to the view model's message flow, and marks the first list
 * that arrives after the initial transcript call has completed.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MessageListCollector(
    private val scope: CoroutineScope,
    private val model: ChatViewModel
) {
    suspend fun updateMessages(dbMessages: List<Message>)
    {
        // Launched separately, so the flow update below does not wait on this check.
        scope.launch {
            checkReplyDeleted(dbMessages, model)
        }
        model.messagesMutableStateFlow.value=dbMessages

        if (model.isInitialTranscriptCallCompleted && !model.isMessagesReceivedAfterFirstApi) {
            model.isMessagesReceivedAfterFirstApi = true
        }
    }
}
