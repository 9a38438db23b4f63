/*
 * Answers, as a suspend call, whether LiveChatUtil reports multiple chats as restricted, so
 * callers can pick the dispatcher.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.CoroutineScope

internal class CheckMultipleChatRestrictionContinuation {

    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        return LiveChatUtil.isMultipleChatRestricted()
    }
}
