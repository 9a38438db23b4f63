/*
 * Asks the repository to delete a chat's expired feedback cards, by the server's clock when
 * useServerTime.
 */
package messagesusecases

import messagesdata.MessagesRepository

class DeleteFeedbackCardsIfExpiredUseCase(private val repository: MessagesRepository) {
    operator fun invoke(chatId: String, useServerTime: Boolean) = repository.deleteFeedbackCardsIfExpired(chatId, useServerTime)
}
