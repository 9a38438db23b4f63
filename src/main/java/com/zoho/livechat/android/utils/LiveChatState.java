package com.zoho.livechat.android.utils;

import android.net.Uri;

/**
 * State of the chat screen shared across the library: the chat on screen and where the camera
 * writes the photo being taken.
 */
public class LiveChatState {
    public static Uri cameraImageUri;
    private static String currentChatId;

    /**
     * The chat id of the chat screen in front, or null when no chat is shown.
     */
    public static String currentChatId() {
        return currentChatId;
    }

    public static void setCurrentChatId(String chatId) {
        currentChatId = chatId;
    }
}
