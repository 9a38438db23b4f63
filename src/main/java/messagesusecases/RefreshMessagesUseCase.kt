/*
 * Reloads a chat's messages through the repository; both keys pass through, null included.
 */
package messagesusecases

import messagesdata.MessagesRepository

class RefreshMessagesUseCase(private val repository: MessagesRepository) {
    suspend operator fun invoke(acknowledgementKey: String?, chatId: String?) = repository.refresh(acknowledgementKey, chatId)
}
