/*
 * The public errors that app callbacks receive, each pairing a numeric code with a readable
 * message. The companion holds the fixed set of known errors as JVM fields, so Java callers read
 * them as plain static fields with no Companion qualifier.
 */
package results

/**
 * A public error: its [code] and [message], as the app's callbacks receive them.
 */
class ChatResult(val code: Int, val message: String?) {

    /**
     * Codes run from 600 to 616, one per constant with no gaps or repeats. ChatResult is a plain
     * class, not a data class, so == matches one of these constants only when it is the same
     * shared instance; comparing code matches any instance.
     */
    companion object {
        @JvmField val ERROR_NO_ACTIVITY = ChatResult(600, "No activity is in the foreground")
        @JvmField val INVALID_CHAT_STATE = ChatResult(601, "The chat cannot be opened in this state")
        @JvmField val RESTRICTED = ChatResult(602, "Chat is restricted for this visitor")
        @JvmField val EMBED_NOT_ALLOWED = ChatResult(603, "The app is not allowed to embed chat")
        @JvmField val NOT_INITIALIZED = ChatResult(604, "The SDK is not initialized")
        @JvmField val HIDDEN_OUTSIDE_BUSINESS_HOURS = ChatResult(605, "Chat is hidden outside business hours")
        @JvmField val APP_DISABLED = ChatResult(606, "The app is disabled")
        @JvmField val HIDDEN_WHEN_OFFLINE = ChatResult(607, "Chat is hidden while operators are offline")
        @JvmField val CHAT_DISABLED = ChatResult(608, "Chat is disabled")
        @JvmField val OFFLINE_CHAT_DISABLED = ChatResult(609, "Chat is disabled while operators are offline")
        @JvmField val CHAT_ALREADY_EXISTS = ChatResult(610, "A chat with this id already exists")
        @JvmField val CONVERSATIONAL_FORM = ChatResult(611, "The chat starts with the conversational form")
        @JvmField val FORM_IN_PROGRESS = ChatResult(612, "A conversational form is already in progress")
        @JvmField val OPEN_CHAT_EXISTS = ChatResult(613, "An open chat already exists")
        @JvmField val BOT_UNAVAILABLE = ChatResult(614, "No bot is available")
        @JvmField val TRIGGER_TIMEOUT = ChatResult(615, "The trigger got no answer in time")
        @JvmField val CHAT_NOT_FOUND = ChatResult(616, "No chat with this id")
    }
}
