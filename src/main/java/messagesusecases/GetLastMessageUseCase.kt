package messagesusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagesdata.MessagesRepository

class GetLastMessageUseCase(private val repository: MessagesRepository) {
    /**
     * The chat's last message, or with [fromOperator] the last one an operator or bot sent.
     */
    operator fun invoke(acknowledgementKey: String?, chatId: String?, fromOperator: Boolean) =
        if (fromOperator) repository.getLastOperatorMessage(acknowledgementKey, chatId) else repository.getMessage(acknowledgementKey, chatId, Message.Order.Bottom)
}
