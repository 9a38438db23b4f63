package com.zoho.livechat.android.utils;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import messagesdata.MessagesRepository;

/**
 * Downloads of message files (attachments and voice notes) into the library's folder, one per
 * message at a time. The progress goes to the messages' transfer progress; the finished file (and
 * a voice note's length) to the message's extras, so its row rebinds into the open or play state.
 */
public class FileDownloader {
    private static FileDownloader instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> running = ConcurrentHashMap.newKeySet();

    public static synchronized FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    /**
     * Starts downloading url into the file fileName; size is the expected length, for the
     * progress when the server sends none. A message already downloading is not started again.
     */
    public void start(String chatId, String messageId, String url, String fileName, long size) {
        if (!running.add(messageId)) {
            return;
        }
        executor.execute(() -> download(chatId, messageId, url, fileName, size));
    }

    // Whether the message's file is being downloaded
    public boolean isDownloading(String messageId) {
        return messageId != null && running.contains(messageId);
    }

    private void download(String chatId, String messageId, String url, String fileName, long size) {
        File file = FileNameUtils.getFileFromDisk(fileName);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : size;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int reported = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    int progress = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                    if (progress != reported) {
                        reported = progress;
                        MessagesRepository.getInstance().setProgress(chatId, messageId, progress);
                    }
                }
            }
            Long duration = getMediaDuration(file);
            Message.Extras extras = new Message.Extras(file.getPath(), file.getName(), file.length(), duration,
                    duration == null ? null : String.format(Locale.US, "%02d:%02d", duration / 60000, duration / 1000 % 60), null, null);
            finish(chatId, messageId, extras);
        } catch (Exception e) {
            LiveChatUtil.log(e);
            file.delete();
            finish(chatId, messageId, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // The length in milliseconds of an audio or video file; null for other files
    private static Long getMediaDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.valueOf(duration) : null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing was opened
            }
        }
    }

    /**
     * On the main thread: the download stops counting as running, its progress is cleared and a
     * finished one's extras are stored, in that order, so a row bound in between never sees it
     * finished without its file.
     */
    private void finish(String chatId, String messageId, Message.Extras extras) {
        mainHandler.post(() -> {
            MessagesRepository repository = MessagesRepository.getInstance();
            if (extras != null) {
                repository.updateExtras(chatId, messageId, extras);
            }
            running.remove(messageId);
            repository.setProgress(chatId, messageId, null);
        });
    }
}
