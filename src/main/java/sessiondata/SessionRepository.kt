package sessiondata

import android.app.Application
import android.content.ContentValues
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.SalesIQContract
import datastore.ChatDataStore
import settings.PreferenceKey

/**
 * The visitor's session on this device: when messages were last synced, and closing the
 * visitor's chats.
 */
class SessionRepository private constructor(private val application: Application) {
    private val app get() = MobilistenInitProvider.getApplication() ?: application

    fun getLastSyncTime(): Long? = ChatDataStore.getInstance(app).getLong(PreferenceKey.LastSyncTime)

    /**
     * Marks the chat closed (status 3) on this device.
     */
    fun closeChat(chatId: String): Int =
        app.contentResolver.update(SalesIQContract.ConversationEntry.CONTENT_URI, ContentValues().apply { put("STATUS", 3) }, "CHATID=?", arrayOf(chatId))

    companion object {
        private var instance: SessionRepository? = null

        @JvmStatic
        @Synchronized
        fun getInstance(application: Application): SessionRepository = instance ?: SessionRepository(application).also { instance = it }
    }
}
