package com.zoho.livechat.android.listeners;

/**
 * The app reports the result of a client action through this, with or without a message.
 */
public interface SalesIQCustomActionListener {
    void onSuccess();

    void onSuccess(String message);

    void onFailure();

    void onFailure(String message);
}
