/*
 * Android countdown that passes the finish and each tick to its listeners in the order they were
 * added, with the remaining time given in whole seconds.
 */
package app.livechat.ui;

import android.os.CountDownTimer;

import java.util.ArrayList;

import timers.SecondsListener;

public class SecondsCountDownTimer extends CountDownTimer {
    ArrayList<SecondsListener> listeners = new ArrayList<>();

    public SecondsCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void addListener(SecondsListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onFinish() {
        for (SecondsListener listener : listeners) {
            listener.onFinished();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        for (SecondsListener listener : listeners) {
            // Integer division truncates: 2999 ms left reports 2, and anything under 1000 ms
            // reports 0.
            listener.onTick((int) (millisUntilFinished / 1000));
        }
    }
}
