package com.zoho.livechat.android;

import android.database.Cursor;

import com.zoho.livechat.android.provider.SalesIQContract;
import com.zoho.livechat.android.provider.SalesIQProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.zoho.livechat.android.listeners.SalesIQCustomActionHandler;

import manager.ApplicationManager;

public class ZohoLiveChat {

    public static ApplicationManager getApplicationManager() {
        return ApplicationManager.INSTANCE;
    }

    /**
     * Client actions: the names the host app registers. Cards offer only actions whose name is
     * registered here.
     */
    public static class ClientActions {
        private static final List<String> names = new ArrayList<>();
        private static SalesIQCustomActionHandler handler;

        /** The registered action names, in registration order. */
        public static List<String> getNames() {
            return Collections.unmodifiableList(names);
        }

        /** The app's handler of client actions, or null when none is set. */
        public static SalesIQCustomActionHandler getHandler() {
            return handler;
        }

        /** Sets the app's handler of client actions; null removes it. */
        public static void setHandler(SalesIQCustomActionHandler actionHandler) {
            handler = actionHandler;
        }

        /** Registers an action name; a name already registered is kept once. */
        public static void register(String name) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
    }

    /**
     * Unread messages: getCount() is the count over all the visitor's chats.
     */
    public static class UnreadMessages {
        public static int getCount() {
            try (Cursor cursor = SalesIQProvider.executeRawQuery("SELECT SUM(UNREAD_COUNT) FROM " + SalesIQContract.ConversationEntry.TABLE_NAME)) {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        }
    }
}
