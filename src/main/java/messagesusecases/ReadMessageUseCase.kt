/*
 * Marks a message read through the repository; without a chat id it makes no call and fails with
 * the skip error code.
 */
package messagesusecases

import errors.MessageSkipError
import messagesdata.MessagesRepository
import result.SalesIQResult

class ReadMessageUseCase(private val repository: MessagesRepository) {
    suspend operator fun invoke(chatId: String?, messageId: String): SalesIQResult<Unit> =
        if (chatId == null) SalesIQResult.failure(SalesIQResult.Error(MessageSkipError.code)) else repository.read(chatId, messageId)
}
