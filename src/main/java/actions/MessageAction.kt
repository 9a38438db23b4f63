package actions

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/**
 * What the visitor can do with a message; [setting] names the app setting that allows it.
 */
sealed class MessageAction(val setting: String) {
    data class Reply(val replyMessage: Message?) : MessageAction("reply_enabled") {
        companion object {
            @JvmStatic
            fun initial() = Reply(null)
        }
    }

    object Edit : MessageAction("edit_enabled")

    object Delete : MessageAction("delete_enabled")
}
