package messagesusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagesdata.MessagesRepository
import result.SalesIQResult

class DeleteMessageUseCase(private val repository: MessagesRepository) {
    /**
     * Deletes the chat's messages of that type on this device.
     */
    operator fun invoke(chatId: String, messageType: Message.MessageType) = repository.delete(chatId, messageType)

    /**
     * Deletes the message on this device and, when the server has it, there too; with
     * [deleteFromRemoteOnly] only on the server.
     */
    suspend operator fun invoke(chatId: String, messageId: String, deleteFromRemoteOnly: Boolean = false): SalesIQResult<Unit> =
        repository.deleteMessage(chatId, messageId, deleteFromRemoteOnly)

    suspend fun deleteFromRemote(conversationId: String, messageUId: String) = repository.deleteFromRemote(conversationId, messageUId)
}
