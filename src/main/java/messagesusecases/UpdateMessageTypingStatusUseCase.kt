/*
 * Sets a chat message's typing flag through the repository; leaving the flag out sets it to false.
 */
package messagesusecases

import messagesdata.MessagesRepository

class UpdateMessageTypingStatusUseCase(private val repository: MessagesRepository) {
    operator fun invoke(chatId: String, messageId: String, isTyping: Boolean = false) = repository.updateTypingStatus(chatId, messageId, isTyping)
}
