package visitor

import android.app.Application
import android.os.Build
import com.google.gson.JsonObject
import com.zoho.livechat.android.provider.MobilistenInitProvider
import datastore.ChatDataStore
import json.GsonProvider
import result.SalesIQResult
import settings.PreferenceKey

/**
 * What the library knows of the visitor and the app: the app's screen name and id, the visitor's
 * push connection and session, the details the app set, and the app's settings from the server.
 */
class VisitorInfo private constructor(private val application: Application) {
    // The running application's store (the one this was made with, unless a new one took over)
    private val store get() = ChatDataStore.getInstance(MobilistenInitProvider.getApplication() ?: application)

    fun getScreenName(): String? = store.getString(PreferenceKey.ScreenName)

    fun getAppId(): String? = store.getString(PreferenceKey.AppId)

    fun getVisitorWmsId(): String? = store.getString(PreferenceKey.VisitorWmsId)

    fun getSessionId(): String? = store.getString(PreferenceKey.SessionId)

    fun getVisitId(): String? = store.getString(PreferenceKey.VisitId)

    fun getVisitorName(): String? = store.getString(PreferenceKey.VisitorName)

    fun getVisitorEmail(): String? = store.getString(PreferenceKey.VisitorEmail)

    fun getVisitorPhone(): String? = store.getString(PreferenceKey.VisitorPhone)

    fun getGclid(): String? = store.getString(PreferenceKey.Gclid)

    fun getMsclkid(): String? = store.getString(PreferenceKey.Msclkid)

    fun getDevice(): String = "Android ${Build.VERSION.RELEASE} ${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * The waiting message of the app's settings; null when none is set.
     */
    fun getWaitingMessage(): String? = getSettings()?.get("waiting_message")?.takeIf { !it.isJsonNull }?.asString

    fun getPreference(key: String, default: Boolean): SalesIQResult<Boolean> = SalesIQResult.success(store.getBoolean(key, default))

    /**
     * The app's settings as the server last sent them; null before the first fetch.
     */
    fun getSettings(): JsonObject? = store.getString(PreferenceKey.EmbedSettings)?.let { GsonProvider.getGson().fromJson(it, JsonObject::class.java) }

    companion object {
        private var instance: VisitorInfo? = null

        @JvmStatic
        @Synchronized
        fun getInstance(application: Application): VisitorInfo =
            instance?.takeIf { it.application === application } ?: VisitorInfo(application).also { instance = it }
    }
}
