package messagesusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagesdata.MessagesRepository

class GetMessagesUseCase(private val repository: MessagesRepository) {
    /**
     * The chat's messages in time order (only those of [messageType] when given), following the
     * store.
     */
    operator fun invoke(acknowledgementKey: String?, chatId: String?, messageType: Message.MessageType? = null) =
        repository.getMessageList(acknowledgementKey, chatId, messageType)
}
