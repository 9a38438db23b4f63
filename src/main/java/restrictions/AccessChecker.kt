package restrictions

import com.zoho.livechat.android.provider.MobilistenInitProvider
import visitor.VisitorInfo

object AccessChecker {
    /**
     * Whether the server restricts chat for this visitor ("restricted" in the app's settings).
     */
    @JvmStatic
    fun isRestricted(): Boolean =
        VisitorInfo.getInstance(MobilistenInitProvider.getApplication()!!).getSettings()?.get("restricted")?.asBoolean == true
}
