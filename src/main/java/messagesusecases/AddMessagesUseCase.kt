/*
 * Stores a batch of messages one by one through the repository, all with the same typing flag.
 */
package messagesusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagesdata.MessagesRepository
import result.SalesIQResult

class AddMessagesUseCase(private val repository: MessagesRepository) {
    /**
     * Stores the messages, shown as typing when [isTyping].
     */
    operator fun invoke(messages: List<Message>, isTyping: Boolean = false): SalesIQResult<Unit> {
        // Passing true as replace means any stored copy of the message is overwritten.
        messages.forEach { repository.syncMessage(it.copy(isTyping = isTyping), true) }
        return SalesIQResult.completed()
    }
}
