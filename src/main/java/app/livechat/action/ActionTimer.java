package app.livechat.action;

import android.os.CountDownTimer;

import com.zoho.livechat.android.CustomAction;
import com.zoho.livechat.android.listeners.LoaderTimerListener;

/**
 * Counts down the wait for a client action and reports the whole seconds left and the finish,
 * with the action's record, to its listener.
 */
public class ActionTimer extends CountDownTimer {
    private final CustomAction action;
    private LoaderTimerListener listener;

    public ActionTimer(long millisInFuture, long countDownInterval, CustomAction action) {
        super(millisInFuture, countDownInterval);
        this.action = action;
    }

    public void setListener(LoaderTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            listener.onTick((int) (millisUntilFinished / 1000));
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.onFinish(action);
        }
    }
}
