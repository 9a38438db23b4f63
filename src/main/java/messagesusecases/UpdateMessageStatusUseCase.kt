/*
 * Sets the status of a chat's message through the repository and returns whatever the repository
 * returns.
 */
package messagesusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagesdata.MessagesRepository

class UpdateMessageStatusUseCase(private val repository: MessagesRepository) {
    operator fun invoke(chatId: String, messageId: String, status: Message.MessageStatus) = repository.updateStatus(chatId, messageId, status)
}
