package com.zoho.livechat.android;

import app.livechat.action.ActionTimer;

/**
 * The state of one client action of a card: which button it is, whether it still waits for the
 * app, its result and the timer that ends the wait.
 */
public class a_2 {
    // Element id
    public String a;
    // Action name
    public String b;
    // Label
    public String c;
    // Client action name
    public String d;
    // Message id, the key it is stored under
    public String e;
    // Still waiting for the app
    public boolean f;
    // Status: "success", "failure" or "timeout"; null while waiting
    public String g;
    // Result text
    public String h;
    // Start time, 0 when not running
    public long i;
    // Not stored with the record
    public transient ActionTimer j;

    public a_2(String msgId, String elementId, String name, String label, String clientActionName, boolean pending, String status, String result, long start, ActionTimer timer) {
        this.e = msgId;
        this.a = elementId;
        this.b = name;
        this.c = label;
        this.d = clientActionName;
        this.f = pending;
        this.g = status;
        this.h = result;
        this.i = start;
        this.j = timer;
    }
}
