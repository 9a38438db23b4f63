package uploads

import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import conversations2.ConversationsRepository
import coroutines.AppCoroutines
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends a failed question of an ended chat again: the conversation is started anew with it as
 * its question. The callback runs on the main thread with the message id, the chat's
 * acknowledgement key when it reopened (else null) and the content.
 */
class MessageResender(
    private val content: String?,
    private val visitorId: String?,
    private val messageId: String,
    private val chatId: String?,
    private val callback: (id: String, referenceId: String?, content: String?) -> Unit,
) {
    fun start() {
        AppCoroutines.getScope().launch {
            val acknowledgementKey = LiveChatUtil.getChat(chatId)?.convID
            val reopened = acknowledgementKey != null && content != null &&
                ConversationsRepository.getInstance(MobilistenInitProvider.getApplication()!!)
                    .startConversation(acknowledgementKey, content, "", false, true, null, null, null).isSuccess
            withContext(Dispatchers.Main) {
                callback(messageId, if (reopened) acknowledgementKey else null, content)
            }
        }
    }
}
