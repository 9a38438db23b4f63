package messagesusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagesdata.MessagesRepository

class SendAllMessageAsSingleMessageUseCase(private val repository: MessagesRepository) {
    /**
     * Sends the messages as one message to the conversation [visitorId].
     */
    suspend operator fun invoke(acknowledgementKey: String?, chatId: String, visitorId: String, messages: List<Message>) =
        repository.sendAll(acknowledgementKey, chatId, visitorId, messages)
}
