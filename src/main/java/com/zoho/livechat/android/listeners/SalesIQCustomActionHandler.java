package com.zoho.livechat.android.listeners;

import com.zoho.livechat.android.CustomActionRequest;

/**
 * The host app's handler of client actions: told which action was tapped, it reports the result
 * through the listener (within the timeout, or the card shows the action as timed out).
 */
public interface SalesIQCustomActionHandler {
    void handleCustomAction(CustomActionRequest action, SalesIQCustomActionListener listener);
}
