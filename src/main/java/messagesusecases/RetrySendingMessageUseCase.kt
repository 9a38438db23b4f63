/*
 * Hands a retry of sending a chat's message to the repository.
 */
package messagesusecases

import messagesdata.MessagesRepository

class RetrySendingMessageUseCase(private val repository: MessagesRepository) {
    suspend operator fun invoke(chatId: String, messageId: String) = repository.retry(chatId, messageId)
}
