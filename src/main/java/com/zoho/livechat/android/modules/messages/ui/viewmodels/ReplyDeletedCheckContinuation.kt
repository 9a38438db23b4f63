/*
 * Clears the reply or edit action state when the first message matching the reply target or the
 * message being edited is marked deleted.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.Message

internal fun checkReplyDeleted(messages: List<Message>, model: ChatViewModel) {
    if (messages.firstOrNull {
            it.uniqueID == model.replyMessageUId.value || it.uniqueID == model.currentEditMessage.value?.uniqueID
        }?.isDeleted == true) {
        model.resetMessageActionState()
    }
}
