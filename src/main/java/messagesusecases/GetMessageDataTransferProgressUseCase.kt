/*
 * Wraps the repository's transfer progress for a chat in a result always marked success.
 */
package messagesusecases

import messagesdata.MessagesRepository
import result.SalesIQResult

class GetMessageDataTransferProgressUseCase(private val repository: MessagesRepository) {
    operator fun invoke(chatId: String) = SalesIQResult.success(repository.getTransferProgress(chatId))
}
