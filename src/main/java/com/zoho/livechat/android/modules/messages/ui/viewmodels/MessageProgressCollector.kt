/*
 * Publishes each received progress list to the view model's state flow, replacing the previous
 * value; StateFlow skips lists equal to the current one.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress

internal class MessageProgressCollector(private val model: ChatViewModel) {

    suspend operator fun invoke(progressList: List<MessageProgress>) {
        model.messageDataTransferProgressMutableStateFlow.value = progressList
    }
}
