/*
 * Supplies the chat database as a no-argument function, built from the init provider's
 * application, and throws if that application is null.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.provider.MobilistenInitProvider
import database.ChatDatabase

internal object ChatDatabaseFactory : Function0<ChatDatabase> {
    override fun invoke(): ChatDatabase {
        return ChatDatabase.getInstance(MobilistenInitProvider.getApplication()!!)
    }
}
