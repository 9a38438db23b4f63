package com.zoho.livechat.android.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zoho.livechat.android.VisitorChat;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.provider.SalesIQContract;
import com.zoho.livechat.android.provider.SalesIQProvider;

import java.util.ArrayList;
import java.util.List;

import app.livechat.state.ChatUtils;
import app.livechat.state.LiveChatHolder;
import datastore.ChatDataStore;
import delegates.ChatDelegate;
import manager.ApplicationManager;
import settings.PreferenceKey;
import visitor.VisitorInfo;

/**
 * General helpers: logging, loose value conversion, links, clipboard, keyboard and view styling.
 */
public class LiveChatUtil {
    private static final String TAG = "LiveChat";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    /**
     * The value as text; null stays null.
     */
    public static String getString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A number or numeric text as an int; null gives 0, other text throws NumberFormatException.
     */
    public static int getInteger(Object value) {
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.parseInt(value.toString().trim());
    }

    /**
     * A number or numeric text as a long; null gives 0, other text throws NumberFormatException.
     */
    public static long getLong(Object value) {
        if (value == null) return 0L;
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.parseLong(value.toString().trim());
    }

    /**
     * A fresh copy of the drawable resource tinted with color, so other users of the same
     * resource keep their own colour.
     */
    public static Drawable changeDrawableColor(Context context, int drawableId, int color) {
        Drawable result = ContextCompat.getDrawable(context, drawableId).mutate();
        result.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        return result;
    }

    public static boolean isActivityLive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Whether incoming rows leave room for the operator's image ("show_operator_image" in the
     * library's preferences; off unless set).
     */
    public static boolean canShowOperatorImageInChat() {
        return ChatUtils.getPreferences().getBoolean("show_operator_image", false);
    }

    /**
     * Opens the link with whatever app handles it (browser, dialer, mail). A link no app handles
     * is logged and dropped.
     */
    public static void handleUri(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Opens the link from the current activity, or from the application when none is shown.
     */
    public static void openUrl(String url) {
        Activity activity = ApplicationManager.INSTANCE.currentActivity();
        handleUri(activity != null ? activity : MobilistenInitProvider.getApplication(), url);
    }

    public static void copyText(String text) {
        Context context = MobilistenInitProvider.getApplication();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void showKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard of the view's window; a null view does nothing.
     */
    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Decodes the entities lt, gt, quot, #39, #x27, nbsp and amp. amp goes last, so an escaped
     * entity such as {@code &amp;lt;} gives {@code &lt;}.
     */
    public static String unescapeHtml(String text) {
        if (text == null) return null;
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&#x27;", "'")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&");
    }

    /**
     * Gives the view the theme's touch feedback. It goes in the foreground, so a background set
     * later stays; before API 23 it becomes the background.
     */
    public static void applySelectableItemBackground(View view) {
        TypedArray array = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        Drawable feedback = array.getDrawable(0);
        array.recycle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setForeground(feedback);
        } else {
            view.setBackground(feedback);
        }
    }

    /**
     * Sets the library's title typeface on the toolbar's title view.
     */
    public static void applyFontForToolbarTitle(Toolbar toolbar) {
        CharSequence title = toolbar.getTitle();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && title != null && title.equals(((TextView) child).getText())) {
                ((TextView) child).setTypeface(ChatUtils.getTitleTypeface());
            }
        }
    }

    // Chats on this device

    /**
     * The chat with that chat id; null when there is none.
     */
    public static SalesIQChat getChat(String chatId) {
        return chatId == null ? null : first(SalesIQProvider.getChats("CHATID=?", chatId));
    }

    /**
     * The chat with that acknowledgement key; null when there is none.
     */
    public static SalesIQChat getChatFromConvID(String acknowledgementKey) {
        return acknowledgementKey == null ? null : first(SalesIQProvider.getChats("CONVID=?", acknowledgementKey));
    }

    /**
     * The chat known by that chat id, acknowledgement key, conversation (visitor) id or push
     * connection id.
     */
    public static SalesIQChat getChatWithAnyId(String id) {
        return id == null ? null : first(SalesIQProvider.getChats("CHATID=? OR CONVID=? OR VISITORID=? OR RCHATID=?", id, id, id, id));
    }

    private static SalesIQChat first(List<SalesIQChat> chats) {
        return chats.isEmpty() ? null : chats.get(0);
    }

    public static VisitorChat getVisitorChatObject(SalesIQChat chat) {
        return new VisitorChat(chat.getChid(), chat.getVisitorid(), chat.getConvID(), chat.getStatus(), chat.getDepartmentName(),
                chat.getAttenderid(), chat.getAttenderEmail());
    }

    private static List<String> chatIds(String selection) {
        List<String> ids = new ArrayList<>();
        for (SalesIQChat chat : SalesIQProvider.getChats(selection)) {
            if (chat.getChid() != null) ids.add(chat.getChid());
        }
        return ids;
    }

    /**
     * Chats still open: waiting (1), connected (2), in the pre-chat form (5) or triggered (6).
     */
    public static List<String> getAllOpenChatIds() {
        return chatIds("STATUS IN (1, 2, 5, 6)");
    }

    public static List<String> getConnectedChatIds() {
        return chatIds("STATUS = 2");
    }

    /**
     * Whether a conversational form is running in a chat (status 5).
     */
    public static boolean isFormContextStarted() {
        return !chatIds("STATUS = 5").isEmpty();
    }

    /**
     * Whether a triggered chat waits for the visitor (status 6).
     */
    public static boolean isTriggerChatAvailable() {
        return !SalesIQProvider.getChats("TRIGGERED = 1 AND STATUS = 6").isEmpty();
    }

    public static void deleteTriggerChat() {
        MobilistenInitProvider.getApplication().getContentResolver()
                .delete(SalesIQContract.ConversationEntry.CONTENT_URI, "TRIGGERED = 1 AND STATUS = 6", null);
    }

    /**
     * Whether one more chat is refused: multiple chats are disabled and a chat is open.
     */
    public static boolean isMultipleChatRestricted() {
        return isMultipleChatsDisabled() && !getAllOpenChatIds().isEmpty();
    }

    /**
     * Tells the app's chat delegate of a chat event such as "CHAT_OPEN" or "CHAT_MISSED".
     */
    public static void triggerChatListener(String event, SalesIQChat chat) {
        ChatDelegate delegate = LiveChatHolder.getChatDelegate();
        if (delegate != null && chat != null) {
            delegate.onChatEvent(event, getVisitorChatObject(chat));
        }
    }

    /**
     * Remembers the chat the chat screen shows.
     */
    public static void setCurrentChatID(String chatId) {
        ChatDataStore.getInstance(MobilistenInitProvider.getApplication()).put(PreferenceKey.CurrentChatId, chatId);
    }

    // The visitor and the app

    public static String getScreenName() {
        return VisitorInfo.getInstance(MobilistenInitProvider.getApplication()).getScreenName();
    }

    public static String getAppID() {
        return VisitorInfo.getInstance(MobilistenInitProvider.getApplication()).getAppId();
    }

    /**
     * Whether the name is the placeholder an anonymous visitor gets ("Visitor 12"), or none.
     */
    public static boolean isAnnonVisitorbyName(String name) {
        return name == null || name.trim().isEmpty() || name.trim().matches("(?i)visitor\\s*\\d*");
    }

    public static boolean isSupportedVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Fetches the app's chat form, then runs onSynced.
     */
    public static void syncFormConfiguration(Runnable onSynced) {
        ConfigUtil.syncFormConfiguration(onSynced);
    }

    // The app's settings from the server

    private static JsonElement setting(String name) {
        JsonObject settings = VisitorInfo.getInstance(MobilistenInitProvider.getApplication()).getSettings();
        JsonElement value = settings == null ? null : settings.get(name);
        return value == null || value.isJsonNull() ? null : value;
    }

    private static boolean isSet(String name) {
        JsonElement value = setting(name);
        return value != null && value.getAsBoolean();
    }

    public static boolean isEmbedAllowed() {
        return isSet("embed_allowed");
    }

    public static boolean isAppEnabled() {
        return isSet("app_enabled");
    }

    public static boolean isChatEnabled() {
        return isSet("chat_enabled");
    }

    /**
     * Whether operators are online (the embed is live).
     */
    public static boolean getEmbedStatus() {
        return isSet("operators_online");
    }

    public static boolean isHideOutsideBusinessHours() {
        return isSet("hide_outside_business_hours");
    }

    /**
     * Whether the chat is hidden now: it hides while offline and no operator is online.
     */
    public static boolean isHideWhenOffline() {
        return isSet("hide_when_offline") && !getEmbedStatus();
    }

    /**
     * Whether a chat may start now: operators are online, or offline chats are allowed.
     */
    public static boolean enableChatInOfflineMode() {
        return getEmbedStatus() || isSet("offline_chat_enabled");
    }

    public static boolean isMultipleChatsDisabled() {
        return isSet("multiple_chats_disabled");
    }

    public static boolean isFormEnabled() {
        return isSet("form_enabled");
    }

    public static boolean isReopenEnabled() {
        return isSet("reopen_enabled");
    }

    /**
     * How long (ms) a visitor waits for an operator before the chat counts as missed; 0 for no
     * limit.
     */
    public static long getChatWaitingTime() {
        JsonElement value = setting("waiting_time");
        return value == null ? 0L : value.getAsLong();
    }

    // Settings of the chat screen

    public static boolean isFileSharingEnabled() {
        return isSet("file_sharing_enabled");
    }

    public static boolean isVoiceMessageEnabled() {
        return isSet("voice_message_enabled");
    }

    /**
     * Whether the visitor must consent (GDPR) before the chat is marked read.
     */
    public static boolean requireChatGDPRConsent() {
        return isSet("chat_gdpr_consent");
    }

    /**
     * Whether a reply in the chat is answered by choosing a department only: the chosen
     * department's name is what gets sent.
     */
    public static boolean hasOnlyDepartmentsSuggestions(String chatId) {
        return chatId != null && isSet("department_suggestions_only");
    }

    public static String getGoogleTranslateConsentPolicyUrl() {
        JsonElement value = setting("translation_consent_policy_url");
        return value == null ? null : value.getAsString();
    }

    /**
     * How translation consent is asked: 2 means an allowed consent is also sent to the server.
     */
    public static int getGoogleTranslateConsentConfig() {
        JsonElement value = setting("translation_consent_config");
        return value == null ? 0 : value.getAsInt();
    }
}
