package com.zoho.livechat.android.provider;

import android.app.Application;
import android.content.ContentValues;

/**
 * The end-chat timer of a chat in its stored row.
 */
public class ChatTimerProvider {

    /**
     * The timer is over: its start and end times are cleared, off the calling thread.
     */
    public static void endChatTimerAsync(String chatId) {
        Application application = MobilistenInitProvider.getApplication();
        if (application == null || chatId == null) return;
        new Thread(() -> {
            ContentValues values = new ContentValues();
            values.put("TIMER_START_TIME", 0);
            values.put("TIMER_END_TIME", 0);
            application.getContentResolver().update(SalesIQContract.ConversationEntry.CONTENT_URI, values, "CHATID=?", new String[]{chatId});
        }).start();
    }
}
