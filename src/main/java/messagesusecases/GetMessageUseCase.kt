/*
 * Reads one message of a chat from the repository; the acknowledgement key and chat id may be null
 * and pass through unchanged.
 */
package messagesusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagesdata.MessagesRepository

class GetMessageUseCase(private val repository: MessagesRepository) {
    /**
     * The chat's first ([Message.Order.Top]) or last message.
     */
    operator fun invoke(acknowledgementKey: String?, chatId: String?, order: Message.Order) = repository.getMessage(acknowledgementKey, chatId, order)
}
