package com.zoho.livechat.android.listeners;

import com.zoho.livechat.android.w_2;

/**
 * The app's handler of client actions: runs the action a card's button asks for and reports the
 * result through the given listener.
 */
public interface SalesIQActionHandler {
    void handleCustomAction(w_2 action, SalesIQCustomActionListener listener);
}
