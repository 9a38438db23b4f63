package app.livechat.state;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.utils.LiveChatUtil;

import datastore.ChatDataStore;
import lifecycle.ActivityTracker;
import manager.ApplicationManager;
import settings.PreferenceKey;

/**
 * Screen measures, the library's typefaces, its preferences, the stored chat launcher
 * position and the chat screen's state.
 */
public class ChatUtils {
    private static final String PREFERENCES_NAME = "livechat_preferences";

    private static final Typeface REGULAR = Typeface.DEFAULT;
    private static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final Typeface BOLD = Typeface.DEFAULT_BOLD;

    /** Height of the system navigation bar in pixels, 0 when the system has none. */
    public static final int navigationBarHeight = getSystemDimension("navigation_bar_height");

    /** Stored chat launcher position in pixels, kept in the preferences as "chat_x"/"chat_y". */
    public static int chatX = readPosition("chat_x");
    public static int chatY = readPosition("chat_y");

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int toPixels(float dp) {
        return dpToPx(dp);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight() {
        return getSystemDimension("status_bar_height");
    }

    private static int getSystemDimension(String name) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * The library's own preferences, for example "timeout" (ms) and "stime" (start time).
     */
    public static SharedPreferences getPreferences() {
        return MobilistenInitProvider.getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static int readPosition(String key) {
        // Before the application is known (nothing started the provider) the position starts at 0.
        if (MobilistenInitProvider.getApplication() == null) return 0;
        return getPreferences().getInt(key, 0);
    }

    public static void updateChatPosition(int x, int y) {
        chatX = x;
        chatY = y;
        getPreferences().edit().putInt("chat_x", x).putInt("chat_y", y).apply();
    }

    public static Typeface getRegularFont() {
        return REGULAR;
    }

    public static Typeface getTypeface() {
        return REGULAR;
    }

    public static Typeface typeface() {
        return REGULAR;
    }

    public static Typeface getDefaultTypeface() {
        return REGULAR;
    }

    public static Typeface getBodyTypeface() {
        return REGULAR;
    }

    public static Typeface getPrimaryTypeface() {
        return REGULAR;
    }

    public static Typeface getSecondaryTypeface() {
        return REGULAR;
    }

    public static Typeface getMediumTypeface() {
        return MEDIUM;
    }

    public static Typeface getTitleTypeface() {
        return MEDIUM;
    }

    public static Typeface getHeaderTypeface() {
        return MEDIUM;
    }

    public static Typeface getEmphasisTypeface() {
        return MEDIUM;
    }

    public static Typeface getBoldTypeface() {
        return BOLD;
    }

    /**
     * Whether a chat can be shown now: the library knows the app it chats for (its screen name).
     */
    public static boolean isChatStateValid() {
        return LiveChatUtil.getScreenName() != null;
    }

    /**
     * Whether the chat screen is the activity in front.
     */
    public static boolean isChatOpen() {
        return ActivityTracker.getCurrentActivity() instanceof ChatActivity && !ApplicationManager.INSTANCE.isInBackground();
    }

    /**
     * The chat the chat screen shows (LiveChatUtil.setCurrentChatID).
     */
    public static String getChatId() {
        return ChatDataStore.getInstance(MobilistenInitProvider.getApplication()).getString(PreferenceKey.CurrentChatId);
    }

    /**
     * Asks the chat screen to reload the chat; without a chat id only when forced.
     */
    public static void refreshChat(boolean force, String chatId) {
        if (chatId == null && !force) return;
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshchat");
        intent.putExtra("chid", chatId);
        LocalBroadcastManager.getInstance(MobilistenInitProvider.getApplication()).sendBroadcast(intent);
    }
}
