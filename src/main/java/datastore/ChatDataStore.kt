/*
 * Wraps the "livechat_preferences" shared preferences, one instance per Application; typed keys
 * become stored names through PreferenceKeys.keyOf.
 */
package datastore

import android.app.Application
import android.content.Context
import preferences.PreferenceKeys
import settings.PreferenceKey

/**
 * The library's key-value store (its own shared preferences).
 */
class ChatDataStore private constructor(private val application: Application) {
    /**
     * Looked up on each access rather than kept in a field.
     */
    private val preferences get() = application.getSharedPreferences("livechat_preferences", Context.MODE_PRIVATE)

    fun getString(key: PreferenceKey): String? = preferences.getString(PreferenceKeys.keyOf(key), null)

    /**
     * Takes the stored name itself, not a PreferenceKey, so callers map the key first.
     */
    fun getBoolean(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    /**
     * Null when the key is absent, so a missing value differs from a stored 0.
     */
    fun getLong(key: PreferenceKey): Long? = PreferenceKeys.keyOf(key).let { if (preferences.contains(it)) preferences.getLong(it, 0) else null }

    fun put(key: PreferenceKey, value: Any?) {
        val name = PreferenceKeys.keyOf(key)
        preferences.edit().apply {
            // A null value removes the key; an Int 5 falls to the else branch and is stored as the
            // string "5".
            when (value) {
                null -> remove(name)
                is Long -> putLong(name, value)
                is Boolean -> putBoolean(name, value)
                else -> putString(name, value.toString())
            }
        }.apply()
    }

    companion object {
        private var instance: ChatDataStore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(application: Application): ChatDataStore =
            instance?.takeIf { it.application === application } ?: ChatDataStore(application).also { instance = it }
    }
}
