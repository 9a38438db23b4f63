package formatting

import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.SalesIQProvider
import visitor.VisitorInfo

object MessageFormatter {
    /**
     * Fills the %visitor_name% and %department_name% placeholders of a text for the chat; null
     * when the chat is not known.
     */
    @JvmStatic
    fun format(chatId: String, text: String): String? {
        val chat = SalesIQProvider.getChats("CHATID=?", chatId).firstOrNull() ?: return null
        val visitorName = VisitorInfo.getInstance(MobilistenInitProvider.getApplication()!!).getVisitorName()
        return text.replace("%visitor_name%", visitorName.orEmpty()).replace("%department_name%", chat.departmentName.orEmpty())
    }
}
