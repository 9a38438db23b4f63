package messagesusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File
import messagesdata.MessagesRepository
import result.SalesIQResult

class SendMessageUseCase(private val repository: MessagesRepository) {
    /**
     * Sends to the conversation [visitorId]: a new message [clientMessageId], a reply to
     * [targetUid] when [isReply], or the new text of [targetUid] when [isEdit]. Of [files] the
     * first is uploaded with the message.
     */
    suspend operator fun invoke(
        acknowledgementKey: String?,
        chatId: String,
        visitorId: String,
        clientMessageId: String,
        targetUid: String?,
        message: String?,
        messageType: Message.MessageType,
        attachment: Message.Attachment?,
        extras: Message.Extras?,
        respondedMessage: Message.RespondedMessage?,
        files: List<File>?,
        isEdit: Boolean,
        isReply: Boolean
    ): SalesIQResult<Unit> = repository.send(
        acknowledgementKey, chatId, visitorId, clientMessageId, targetUid, message, messageType, attachment, extras,
        respondedMessage, files?.firstOrNull(), isEdit, isReply
    )
}
