package com.zoho.livechat.android;

import app.livechat.action.ActionTimer;

/**
 * The state of one client action of a card: which button it is, whether it still waits for the
 * app, its result and the timer that ends the wait.
 */
public class CustomAction {
    public String elementId;
    public String name;
    public String label;
    public String clientActionName;
    // The key it is stored under
    public String messageId;
    // Still waiting for the app
    public boolean pending;
    // Status: "success", "failure" or "timeout"; null while waiting
    public String status;
    public String result;
    // Start time, 0 when not running
    public long startTime;
    // Not stored with the record
    public transient ActionTimer timer;

    public CustomAction(String messageId, String elementId, String name, String label, String clientActionName, boolean pending, String status, String result, long startTime, ActionTimer timer) {
        this.messageId = messageId;
        this.elementId = elementId;
        this.name = name;
        this.label = label;
        this.clientActionName = clientActionName;
        this.pending = pending;
        this.status = status;
        this.result = result;
        this.startTime = startTime;
        this.timer = timer;
    }
}
