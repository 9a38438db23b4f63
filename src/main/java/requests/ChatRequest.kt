package requests

import com.zoho.livechat.android.VisitorChat
import com.zoho.livechat.android.utils.LiveChatUtil
import results.CallbackResult

object ChatRequest {

    /**
     * The start-chat result of a reopened chat: the chat as the app is told of it, or a failure
     * with no reason when it did not reopen.
     */
    @JvmStatic
    fun create(data: ReopenRequest.Data): CallbackResult<VisitorChat> {
        val chat = data.referenceId?.let { LiveChatUtil.getChatWithAnyId(it) }
        return if (chat != null) CallbackResult.success(LiveChatUtil.getVisitorChatObject(chat)) else CallbackResult.failure(null)
    }
}
