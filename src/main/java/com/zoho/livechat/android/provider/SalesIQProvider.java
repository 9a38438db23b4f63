/*
 * Serves the conversations table through a ContentProvider backed by the library's SQLite
 * database. Every operation goes to SIQ_CONVERSATIONS whatever the URI, and the URI is used only
 * for change notifications. Insert, update and delete notify observers of the given URI. Query
 * cursors register on that URI, so they see those changes. The static helpers syncConversation and
 * getChats go through the ContentResolver rather than the database, so their writes notify
 * observers as well, and getChats reads back the same fifteen columns that syncConversation
 * writes.
 */
package com.zoho.livechat.android.provider;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zoho.livechat.android.models.SalesIQChat;

import java.util.ArrayList;
import java.util.List;

import database.ChatDatabase;

/**
 * Serves the conversations table (SalesIQContract.ConversationEntry) from the library's SQLite
 * database, and reads and writes SalesIQChat rows for the rest of the library.
 */
public class SalesIQProvider extends ContentProvider {

    /**
     * The database comes from ChatDatabase using the application kept by the init provider, not
     * this provider's own context, and is fetched again on each call.
     */
    private static SQLiteDatabase database() {
        return ChatDatabase.getInstance(MobilistenInitProvider.getApplication()).getWritableDatabase();
    }

    /**
     * The static helpers have no provider instance, so they reach the ContentResolver through the
     * Application.
     */
    private static Application application() {
        return MobilistenInitProvider.getApplication();
    }

    /**
     * Does no setup; the database is first opened when an operation runs.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, arguments and sort order pass straight to SQLite with no
        // grouping, and any URI reads SIQ_CONVERSATIONS.
        Cursor cursor = database().query(SalesIQContract.ConversationEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the caller's URI, so the notifyChange calls in insert, update
        // and delete reach its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always the directory type, built from the authority and the table name.
        return "vnd.android.cursor.dir/vnd." + SalesIQContract.AUTHORITY + "." + SalesIQContract.ConversationEntry.TABLE_NAME;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row is not added, so the returned URI then
        // ends in -1, and observers are notified either way.
        long id = database().insert(SalesIQContract.ConversationEntry.TABLE_NAME, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row; the count of deleted rows is returned after
        // observers are notified.
        int count = database().delete(SalesIQContract.ConversationEntry.TABLE_NAME, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; 0 tells callers such as syncConversation that no row
        // matched.
        int count = database().update(SalesIQContract.ConversationEntry.TABLE_NAME, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Runs a read query on the library's database; the caller closes the cursor.
     */
    public static Cursor executeRawQuery(String query) {
        // No arguments are bound, so the query text must be complete; it can read any table of the
        // database, not only conversations.
        return database().rawQuery(query, null);
    }

    /**
     * Writes the chat to its row, found by acknowledgement key (CONVID) or else by chat id, and
     * adds the row when there is none.
     */
    public static void syncConversation(SalesIQChat chat) {
        // Booleans are stored as 1 or 0, matching getChats' check for 1.
        ContentValues values = new ContentValues();
        values.put("CONVID", chat.getConvID());
        values.put("CHATID", chat.getChid());
        values.put("RCHATID", chat.getRchatid());
        values.put("VISITORID", chat.getVisitorid());
        values.put("VISITID", chat.getVisitid());
        values.put("STATUS", chat.getStatus());
        values.put("DEPTNAME", chat.getDepartmentName());
        values.put("DRAFT", chat.getDraft());
        values.put("ATTENDER_ID", chat.getAttenderid());
        values.put("ATTENDER_IMGKEY", chat.getAttenderImgkey());
        values.put("ATTENDER_EMAIL", chat.getAttenderEmail());
        values.put("BOT_ATTENDER", chat.isBotAttender() ? 1 : 0);
        values.put("TRIGGERED", chat.isTriggeredChat() ? 1 : 0);
        values.put("SHOW_QUEUE", chat.canShowQueue() ? 1 : 0);
        values.put("WAITING_TIMER_START_TIME", chat.getWaitingTimerStartTime());
        // The row is looked up by CONVID when the chat has an acknowledgement key, else by CHATID;
        // for example, with no key and chat id "c1" the selection is CHATID=? with "c1".
        String selection = chat.getConvID() != null ? "CONVID=?" : "CHATID=?";
        String[] args = {chat.getConvID() != null ? chat.getConvID() : chat.getChid()};
        Uri uri = SalesIQContract.ConversationEntry.CONTENT_URI;
        // Updates first and inserts only when no row matched, so repeated syncs of one chat keep a
        // single row.
        if (application().getContentResolver().update(uri, values, selection, args) == 0) {
            application().getContentResolver().insert(uri, values);
        }
    }

    /**
     * The chats whose rows match the selection, oldest row first.
     */
    public static List<SalesIQChat> getChats(String selection, String... selectionArgs) {
        List<SalesIQChat> chats = new ArrayList<>();
        // The null projection returns every column, sorting by _id puts rows in insertion order,
        // and try-with-resources closes the cursor.
        try (Cursor cursor = application().getContentResolver().query(SalesIQContract.ConversationEntry.CONTENT_URI,
                null, selection, selectionArgs, "_id")) {
            // A null cursor or no matching rows gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                SalesIQChat chat = new SalesIQChat();
                chat.setConvID(string(cursor, "CONVID"));
                chat.setChid(string(cursor, "CHATID"));
                chat.setRchatid(string(cursor, "RCHATID"));
                chat.setVisitorid(string(cursor, "VISITORID"));
                chat.setVisitid(string(cursor, "VISITID"));
                // getColumnIndexOrThrow throws IllegalArgumentException when the table has no such
                // column.
                chat.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("STATUS")));
                chat.setDepartmentName(string(cursor, "DEPTNAME"));
                chat.setDraft(string(cursor, "DRAFT"));
                chat.setAttenderid(string(cursor, "ATTENDER_ID"));
                chat.setAttenderImgkey(string(cursor, "ATTENDER_IMGKEY"));
                chat.setAttenderEmail(string(cursor, "ATTENDER_EMAIL"));
                chat.setBotAttender(cursor.getInt(cursor.getColumnIndexOrThrow("BOT_ATTENDER")) == 1);
                chat.setTriggeredChat(cursor.getInt(cursor.getColumnIndexOrThrow("TRIGGERED")) == 1);
                chat.setShowQueue(cursor.getInt(cursor.getColumnIndexOrThrow("SHOW_QUEUE")) == 1);
                chat.setWaitingTimerStartTime(cursor.getLong(cursor.getColumnIndexOrThrow("WAITING_TIMER_START_TIME")));
                chats.add(chat);
            }
        }
        return chats;
    }

    /**
     * A NULL column yields null from getString.
     */
    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
