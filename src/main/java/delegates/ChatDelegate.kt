package delegates

import com.zoho.livechat.android.VisitorChat

/**
 * The app's delegate for chat events, kept by LiveChatHolder.
 */
interface ChatDelegate {
    /**
     * A chat event such as "CHAT_OPEN" or "CHAT_MISSED" for the chat.
     */
    fun onChatEvent(event: String, chat: VisitorChat)
}
