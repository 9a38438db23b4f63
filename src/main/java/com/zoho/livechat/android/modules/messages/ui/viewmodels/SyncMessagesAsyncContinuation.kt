/*
 * With a default delay, stores all messages at once, then shows a typing indicator on each message
 * in turn; without one, syncs each message separately.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.delay

internal suspend fun syncMessagesAsync(model: ChatViewModel, messages: List<Message>, defaultDelay: Long?) {
    if (defaultDelay != null) {
        model.addMessagesUseCase.invoke(messages, true)
        for (message in messages) {
            model.updateMessageTypingStatusUseCase.invoke(message.chatId, message.id, true)
            // Typing delays are given in seconds
            val typingStatusDelay = (message.meta?.typingDelay ?: defaultDelay) * 1000
            delay(typingStatusDelay)
            model.updateMessageTypingStatusUseCase.invoke(message.chatId, message.id)
        }
    } else {
        for (message in messages) {
            model.syncMessageUseCase.invoke(message)
        }
    }
}
