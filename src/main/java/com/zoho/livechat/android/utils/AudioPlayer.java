package com.zoho.livechat.android.utils;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays voice clips from local files, one at a time. While a clip plays, its position is stored
 * in AudioPlaybackState and reported to the clip's callback every 200 ms; a finished clip goes back to 0.
 */
public class AudioPlayer {
    private static final long UPDATE_INTERVAL = 200;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static String currentUrl;

    private static final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                report(currentUrl, player.getCurrentPosition(), true);
                handler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    // Url of the clip that is playing now, or null
    public static String getPlayingUrl() {
        return player != null && player.isPlaying() ? currentUrl : null;
    }

    public static boolean isNotPlaying(String url) {
        return player == null || !player.isPlaying() || currentUrl == null || !currentUrl.equals(url);
    }

    /**
     * Pauses the clip if it is the one playing, keeping the given position (or the player's own
     * when it is negative). Otherwise stops any other clip and plays this one from the given
     * position, or from its stored one when that is negative.
     */
    public static void playOrPause(String messageId, String url, Uri uri, int position) {
        if (!isNotPlaying(url)) {
            int pausedAt = position >= 0 ? position : player.getCurrentPosition();
            player.pause();
            handler.removeCallbacks(progressUpdate);
            report(url, pausedAt, false);
            return;
        }
        stop();
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(uri.getPath());
            mediaPlayer.prepare();
            mediaPlayer.seekTo(position >= 0 ? position : AudioPlaybackState.getPosition(url));
            mediaPlayer.setOnCompletionListener(mp -> onCompletion(url));
            mediaPlayer.start();
            player = mediaPlayer;
            currentUrl = url;
            handler.post(progressUpdate);
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }

    private static void onCompletion(String url) {
        handler.removeCallbacks(progressUpdate);
        release();
        report(url, 0, false);
    }

    // Stops the current clip, keeping its position so that it resumes there later
    private static void stop() {
        if (player == null) {
            return;
        }
        handler.removeCallbacks(progressUpdate);
        String url = currentUrl;
        int position = player.getCurrentPosition();
        release();
        report(url, position, false);
    }

    private static void release() {
        if (player != null) {
            player.release();
        }
        player = null;
        currentUrl = null;
    }

    private static void report(String url, int position, boolean playing) {
        if (url == null) {
            return;
        }
        AudioPlaybackState.setPosition(url, position);
        AudioPlaybackState.Callback callback = AudioPlaybackState.getCallback(url);
        if (callback != null) {
            callback.onProgress(position, playing);
        }
    }
}
