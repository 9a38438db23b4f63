package com.zoho.livechat.android.utils;

import android.os.Handler;
import android.os.Looper;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads of message files (attachments and voice notes) into the app's files, one per message
 * at a time. Progress and the result reach the listeners on the main thread; whoever keeps the
 * messages stores the local copy in the message's extras (Message.Extras.localPath/fileSize).
 */
public class p_2 {
    private static p_2 instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> running = ConcurrentHashMap.newKeySet();
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Told a download's progress (0-100), its finished file, or its failure.
     */
    public interface DownloadListener {
        void onProgress(String chatId, String messageId, int progress);

        void onComplete(String chatId, String messageId, File file);

        void onFailure(String chatId, String messageId);
    }

    public static synchronized p_2 b() {
        if (instance == null) {
            instance = new p_2();
        }
        return instance;
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts downloading url into the file fileName; size is the expected length, for the
     * progress when the server sends none. A message already downloading is not started again.
     */
    public void a(String chatId, String messageId, String url, String fileName, long size) {
        if (!running.add(messageId)) {
            return;
        }
        executor.execute(() -> download(chatId, messageId, url, fileName, size));
    }

    // Whether the message's file is being downloaded
    public boolean c(String messageId) {
        return messageId != null && running.contains(messageId);
    }

    private void download(String chatId, String messageId, String url, String fileName, long size) {
        File directory = new File(MobilistenInitProvider.getApplication().getFilesDir(), "downloads");
        File file = new File(directory, fileName);
        HttpURLConnection connection = null;
        try {
            directory.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + url);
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
                        post(listener -> listener.onProgress(chatId, messageId, progress));
                    }
                }
            }
            finish(messageId, listener -> listener.onComplete(chatId, messageId, file));
        } catch (Exception e) {
            LiveChatUtil.log(e);
            file.delete();
            finish(messageId, listener -> listener.onFailure(chatId, messageId));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private interface Call {
        void on(DownloadListener listener);
    }

    // The download stops counting as running on the main thread, just before its listeners hear
    // the result, so a row bound in between never sees it finished without its file.
    private void finish(String messageId, Call call) {
        mainHandler.post(() -> {
            running.remove(messageId);
            for (DownloadListener listener : listeners) {
                call.on(listener);
            }
        });
    }

    private void post(Call call) {
        mainHandler.post(() -> {
            for (DownloadListener listener : listeners) {
                call.on(listener);
            }
        });
    }
}
