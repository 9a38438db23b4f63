package com.zoho.livechat.android.utils;

import android.net.Uri;

import app.livechat.state.ChatUtils;

/**
 * State of the chat screen shared across the library: the chat on screen and where the camera
 * writes the photo being taken.
 */
public class LiveChatState {
    public static Uri cameraImageUri;

    /**
     * The chat id of the chat screen (LiveChatUtil.setCurrentChatID), or null.
     */
    public static String currentChatId() {
        return ChatUtils.getChatId();
    }
}
