/*
 * Refreshes messages when the chat, found by conversation ID or else by chat ID, has no visitor ID
 * or is not found at all.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.utils.LiveChatUtil

internal suspend fun refreshMessagesIfNoVisitor(model: ChatViewModel, conversationId: String, chatId: String?) {
    val chat = LiveChatUtil.getChatFromConvID(conversationId) ?: LiveChatUtil.getChat(chatId)
    if (chat?.visitorid == null) model.refreshMessages(conversationId, chatId)
}
