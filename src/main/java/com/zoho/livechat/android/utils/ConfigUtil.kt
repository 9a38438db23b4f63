package com.zoho.livechat.android.utils

import com.zoho.livechat.android.provider.MobilistenInitProvider
import config.FormConfiguration
import coroutines.AppCoroutines
import datastore.ChatDataStore
import json.GsonProvider
import kotlinx.coroutines.launch
import remote.SettingsRemoteDataSource
import settings.PreferenceKey
import visitor.VisitorInfo

/**
 * The app's configuration from the server: its settings and its chat form.
 */
object ConfigUtil {
    private val store get() = ChatDataStore.getInstance(MobilistenInitProvider.getApplication()!!)

    /**
     * True once the app's settings have been fetched.
     */
    @JvmStatic
    fun isInitialized(): Boolean = VisitorInfo.getInstance(MobilistenInitProvider.getApplication()!!).getSettings() != null

    /**
     * The chat form last synced; null when none is set up or none was synced.
     */
    @JvmStatic
    fun getFormConfiguration(): FormConfiguration? =
        store.getString(PreferenceKey.FormConfiguration)?.takeIf { it.isNotEmpty() }?.let { GsonProvider.getGson().fromJson(it, FormConfiguration::class.java) }

    @JvmStatic
    fun isFormConfigurationSynced(): Boolean = store.getString(PreferenceKey.FormConfiguration) != null

    /**
     * Fetches the chat form in the background and keeps it (an empty value when the app has
     * none), then runs [onComplete] whether or not the fetch worked.
     */
    @JvmStatic
    fun syncFormConfiguration(onComplete: Runnable) {
        AppCoroutines.getScope().launch {
            val screenName = VisitorInfo.getInstance(MobilistenInitProvider.getApplication()!!).getScreenName()
            if (screenName != null) {
                val response = SettingsRemoteDataSource().getFormConfiguration(screenName)
                if (response.isSuccess) {
                    store.put(PreferenceKey.FormConfiguration, response.data?.let { GsonProvider.getGson().toJson(it) } ?: "")
                }
            }
            onComplete.run()
        }
    }
}
