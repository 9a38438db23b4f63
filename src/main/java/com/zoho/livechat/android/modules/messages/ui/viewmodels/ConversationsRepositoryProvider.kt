/*
 * Supplies the shared ConversationsRepository on demand, built from the application returned by
 * MobilistenInitProvider; the non-null assertion throws if no application is set.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.provider.MobilistenInitProvider
import conversations2.ConversationsRepository

internal object ConversationsRepositoryProvider : () -> ConversationsRepository {
    override fun invoke(): ConversationsRepository {
        return ConversationsRepository.getInstance(MobilistenInitProvider.getApplication()!!)
    }
}
