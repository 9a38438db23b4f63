package com.zoho.livechat.android;

/**
 * A client action handed to the app's custom action handler: element id, action name, button
 * label and the client action name the app registered.
 */
public class w_2 {
    public String a;
    public String b;
    public String c;
    public String d;

    public w_2(String elementId, String name, String label, String clientActionName) {
        this.a = elementId;
        this.b = name;
        this.c = label;
        this.d = clientActionName;
    }
}
