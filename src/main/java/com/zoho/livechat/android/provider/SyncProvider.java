package com.zoho.livechat.android.provider;

import com.zoho.livechat.android.models.SalesIQChat;

/**
 * Writes the chat screen's chat (its draft, its status) back to its stored row.
 */
public class SyncProvider {
    public static void syncConversation(SalesIQChat chat) {
        if (chat != null) {
            SalesIQProvider.syncConversation(chat);
        }
    }
}
