package waitingchats

import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import java.util.concurrent.ConcurrentHashMap

/**
 * Chats waiting for a trigger, keyed by acknowledgement key, and the key whose trigger request is
 * outstanding.
 */
object WaitingChatStore {
    private val chats = ConcurrentHashMap<String, WaitingChatDetails>()

    @Volatile
    private var requestedKey: String? = null

    @JvmStatic
    fun put(key: String, details: WaitingChatDetails) {
        chats[key] = details
    }

    @JvmStatic
    fun get(key: String?): WaitingChatDetails? = key?.let { chats[it] }

    @JvmStatic
    fun remove(key: String?) {
        key?.let { chats.remove(it) }
    }

    @JvmStatic
    fun getRequestedKey(): String? = requestedKey

    @JvmStatic
    fun setRequestedKey(key: String?) {
        requestedKey = key
    }
}
