/*
 * Wraps the repository's top sync data for a chat in a success result.
 */
package messagesusecases

import messagesdata.MessagesRepository
import result.SalesIQResult

class GetTopAndBottomSyncCompletionDataUseCase(private val repository: MessagesRepository) {
    operator fun invoke(chatId: String) = SalesIQResult.success(repository.getTopSyncData(chatId))
}
