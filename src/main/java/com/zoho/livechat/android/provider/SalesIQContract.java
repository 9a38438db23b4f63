package com.zoho.livechat.android.provider;

import android.net.Uri;

/**
 * Names of the library's local store: the conversations table behind SalesIQProvider and the
 * messages table.
 */
public final class SalesIQContract {
    public static final String AUTHORITY = "com.zoho.livechat.android.salesiqprovider";

    private SalesIQContract() {
    }

    /**
     * One row per conversation. CONVID holds the acknowledgement key, VISITORID the server's
     * conversation id, RCHATID the chat's id on the push connection. STATUS: 1 waiting,
     * 2 connected, 3 closed, 4 ended, 5 pre-chat form, 6 triggered, 7 missed.
     */
    public static final class ConversationEntry {
        public static final String TABLE_NAME = "SIQ_CONVERSATIONS";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public static final String[] COLUMNS = {"CHATID", "VISITORID", "STATUS", "CONVID", "DEPTID", "VISITID",
                "LAST_INITIATED_TIME", "RCHATID", "ATTENDER_ID", "ATTENDER", "ATTENDER_IMGKEY", "ATTENDER_EMAIL",
                "UNREAD_COUNT", "TIMER_START_TIME", "TIMER_END_TIME", "QUEUEPOSITION", "QUEUE_END_TIME",
                "QUEUE_START_TIME", "LMTIME", "SHOW_QUEUE", "WAITING_TIMER_START_TIME", "DEPTNAME", "DRAFT",
                "BOT_ATTENDER", "TRIGGERED"};

        private ConversationEntry() {
        }
    }

    /**
     * One row per message, as MessageEntity holds it.
     */
    public static final class MessageEntry {
        public static final String TABLE_NAME = "SIQ_MESSAGES";

        private MessageEntry() {
        }
    }
}
