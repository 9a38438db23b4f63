/*
 * Supplies the shared ChatDataStore on demand, built from the application returned by
 * MobilistenInitProvider; it throws if that is null.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.provider.MobilistenInitProvider
import datastore.ChatDataStore

internal object ChatDataStoreProvider : () -> ChatDataStore {
    override fun invoke(): ChatDataStore {
        return ChatDataStore.getInstance(MobilistenInitProvider.getApplication()!!)
    }
}
