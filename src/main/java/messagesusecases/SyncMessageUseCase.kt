package messagesusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagesdata.MessagesRepository
import result.SalesIQResult

class SyncMessageUseCase(private val repository: MessagesRepository) {
    /**
     * Stores the message; a stored copy is kept unless [replace].
     */
    operator fun invoke(message: Message, replace: Boolean = true): SalesIQResult<Unit> {
        repository.syncMessage(message, replace)
        return SalesIQResult.completed()
    }
}
