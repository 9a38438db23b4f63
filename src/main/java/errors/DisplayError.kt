/*
 * Maps result errors to visitor-facing messages from string resources: known server codes keep
 * their code and a specific text, and others become -1 with the module's text.
 */
package errors

import com.zoho.livechat.android.R
import com.zoho.livechat.android.provider.MobilistenInitProvider
import result.SalesIQResult

/**
 * An error as the visitor is told of it. [code] is -1 when the error is not a known one.
 */
open class DisplayError(val code: Int, val message: String) {

    enum class Module(val messageRes: Int) {
        Messages(R.string.mobilisten_error_messages),
        Conversations(R.string.mobilisten_error_conversations)
    }

    companion object {
        internal fun text(res: Int): String = MobilistenInitProvider.getApplication()?.getString(res).orEmpty()

        /**
         * Error 1405 gives code 1405 and the bot-unavailable text; error 500 under Conversations
         * gives -1 and the conversations text.
         */
        @JvmStatic
        fun from(error: SalesIQResult.Error, module: Module): DisplayError = when (error.code) {
            ErrorCode.ChatNotAvailable.code -> DisplayError(error.code, text(R.string.mobilisten_error_chat_not_available))
            ErrorCode.BotUnavailable.code -> DisplayError(error.code, text(R.string.mobilisten_error_bot_unavailable))
            else -> DisplayError(-1, text(module.messageRes))
        }
    }
}

/**
 * Its text is read once, on first use of the object.
 */
object GenericDisplayError : DisplayError(0, text(R.string.mobilisten_error_generic))
