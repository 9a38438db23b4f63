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

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import app.livechat.state.ChatUtils;
import manager.ApplicationManager;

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
    public static Drawable changeDrawableColor(Context context, int drawable, int color) {
        Drawable result = ContextCompat.getDrawable(context, drawable).mutate();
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
}
