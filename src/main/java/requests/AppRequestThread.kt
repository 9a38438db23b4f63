package requests

import com.zoho.livechat.android.provider.MobilistenInitProvider
import datastore.ChatDataStore
import json.GsonProvider
import kotlinx.coroutines.runBlocking
import remote.SettingsRemoteDataSource
import settings.PreferenceKey
import visitor.VisitorInfo

/**
 * Fetches the app's settings (chat availability, departments, messages) from the server and keeps
 * them; a failed fetch keeps the earlier ones.
 */
class AppRequestThread(private val appId: String?) : Thread() {

    override fun run() {
        fetch()
    }

    /**
     * Fetches on the calling thread; true when the settings were fetched.
     */
    fun fetch(): Boolean {
        val application = MobilistenInitProvider.getApplication() ?: return false
        val screenName = VisitorInfo.getInstance(application).getScreenName() ?: return false
        isFetching = true
        try {
            val response = runBlocking { SettingsRemoteDataSource().getSettings(screenName, appId) }
            if (response.isSuccess && response.data != null) {
                ChatDataStore.getInstance(application).put(PreferenceKey.EmbedSettings, GsonProvider.getGson().toJson(response.data))
                return true
            }
            return false
        } finally {
            isFetching = false
        }
    }

    companion object {
        /**
         * True while the settings are being fetched, that is while the SDK initializes.
         */
        @JvmStatic
        @Volatile
        var isFetching = false
            private set
    }
}
