package com.zoho.livechat.android;

/**
 * A client action handed to the app's custom action handler: element id, action name, button
 * label and the client action name the app registered.
 */
public class CustomActionRequest {
    public String elementId;
    public String name;
    public String label;
    public String clientActionName;

    public CustomActionRequest(String elementId, String name, String label, String clientActionName) {
        this.elementId = elementId;
        this.name = name;
        this.label = label;
        this.clientActionName = clientActionName;
    }
}
