package com.zoho.livechat.android.listeners;

import com.zoho.livechat.android.CustomAction;

/**
 * Receives the countdown of a pending client action: the whole seconds left, then the finish
 * with the action's record.
 */
public interface LoaderTimerListener {
    void onTick(int secondsLeft);

    void onFinish(CustomAction action);
}
