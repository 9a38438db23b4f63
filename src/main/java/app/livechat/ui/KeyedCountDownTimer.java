/*
 * Android countdown that forwards each tick and the finish to its listeners in the order they were
 * added, and records its key in a static list shared by all instances; isKeyActive keeps reporting
 * the key until removeKey, even after the timer finishes or is cancelled.
 */
package app.livechat.ui;

import android.os.CountDownTimer;

import java.util.ArrayList;

import timers.CountdownListener;

public class KeyedCountDownTimer extends CountDownTimer {
    // Keys of timers that were created and not yet removed
    private static final ArrayList<String> activeKeys = new ArrayList<>();
    ArrayList<CountdownListener> listeners = new ArrayList<>();

    public KeyedCountDownTimer(String key, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        // No duplicates are stored, so one removeKey call clears a key however many timers used
        // it.
        if (!activeKeys.contains(key)) {
            activeKeys.add(key);
        }
    }

    public static boolean isKeyActive(String key) {
        return activeKeys.contains(key);
    }

    public static void removeKey(String key) {
        activeKeys.remove(key);
    }

    public void addListener(CountdownListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onFinish() {
        for (CountdownListener listener : listeners) {
            listener.onFinished();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        for (CountdownListener listener : listeners) {
            listener.onTick(millisUntilFinished);
        }
    }
}
