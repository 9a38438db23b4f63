package usecases

/**
 * The texts a conversation shows from the app's settings.
 */
object GetConversationText {
    enum class Type {
        WaitingMessage
    }
}
