package com.zoho.livechat.android.utils;

import java.util.HashMap;

/**
 * Playback state of voice clips, keyed by clip url: the last position of each clip and the
 * callback of the row that shows it.
 */
public class AudioPlaybackState {
    private static final HashMap<String, Callback> callbacks = new HashMap<>();
    private static final HashMap<String, Integer> positions = new HashMap<>();

    /**
     * Told the position in milliseconds and whether the clip is playing.
     */
    public interface Callback {
        void onProgress(int position, boolean playing);
    }

    public static Callback getCallback(String url) {
        return callbacks.get(url);
    }

    // Last known position in milliseconds; 0 for a clip never played
    public static int getPosition(String url) {
        Integer position = positions.get(url);
        return position == null ? 0 : position;
    }

    // The latest bound row replaces the callback of an earlier one for the same clip.
    public static void setCallback(String url, Callback callback) {
        callbacks.put(url, callback);
    }

    public static void setPosition(String url, int position) {
        positions.put(url, position);
    }
}
