package status

import com.zoho.livechat.android.provider.MobilistenInitProvider
import visitor.VisitorInfo

object SdkStatus {
    /**
     * Whether the server lets the SDK work for this app ("sdk_enabled" in the app's settings).
     */
    @JvmStatic
    fun isSdkEnabled(): Boolean =
        VisitorInfo.getInstance(MobilistenInitProvider.getApplication()!!).getSettings()?.get("sdk_enabled")?.asBoolean == true
}
