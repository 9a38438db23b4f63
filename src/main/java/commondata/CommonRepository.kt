package commondata

import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import debug.DebugInfoData
import preferences.PreferenceKeys
import settings.PreferenceKey
import visitor.VisitorInfo

/**
 * Work shared by the library's modules.
 */
class CommonRepository private constructor() {

    /**
     * Logs the entry when logging is on (the IsLoggerEnabled setting, on by default).
     */
    fun logDebugInfo(debugInfoData: DebugInfoData) {
        val application = MobilistenInitProvider.getApplication() ?: return
        if (VisitorInfo.getInstance(application).getPreference(PreferenceKeys.keyOf(PreferenceKey.IsLoggerEnabled), true).data) {
            LiveChatUtil.log(debugInfoData.tag + ": " + debugInfoData.message)
        }
    }

    companion object {
        private val repository by lazy { CommonRepository() }

        @JvmStatic
        fun getInstance(): CommonRepository = repository
    }
}
