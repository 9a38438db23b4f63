package diagnostics

/**
 * A problem worth reporting to the server: its kind and what was found.
 */
sealed class Diagnostic(val message: String?) {
    class JoinFailed(message: String?) : Diagnostic(message)
    class OpenConversationFailed(message: String?) : Diagnostic(message)
    class NullResponse(message: String?) : Diagnostic(message)
    class NullChatId(message: String?) : Diagnostic(message)
    class OpenConversationError(message: String?) : Diagnostic(message)
}
