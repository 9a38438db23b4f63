/*
 * Forwards cancelling a message's transfer in a chat to the repository, unchanged.
 */
package messagesusecases

import messagesdata.MessagesRepository

class CancelMessageTransferUseCase(private val repository: MessagesRepository) {
    operator fun invoke(chatId: String, messageId: String) = repository.cancelTransfer(chatId, messageId)
}
