package preferences

import settings.PreferenceKey

object PreferenceKeys {
    /**
     * The name a setting is stored under: "is_logger_enabled" for IsLoggerEnabled.
     */
    @JvmStatic
    fun keyOf(key: PreferenceKey): String = key.name.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()
}
