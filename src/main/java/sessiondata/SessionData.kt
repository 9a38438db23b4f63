package sessiondata

import com.zoho.livechat.android.provider.MobilistenInitProvider
import visitor.VisitorInfo

/**
 * The visitor's current session, as sent along when a conversation starts.
 */
data class SessionData(val sessionId: String?, val visitId: String?, val device: String?) {
    companion object {
        @JvmStatic
        fun current(): SessionData {
            val visitorInfo = VisitorInfo.getInstance(MobilistenInitProvider.getApplication()!!)
            return SessionData(visitorInfo.getSessionId(), visitorInfo.getVisitId(), visitorInfo.getDevice())
        }
    }
}
