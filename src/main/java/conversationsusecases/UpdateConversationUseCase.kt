package conversationsusecases

import domain.ConversationRepository
import errors.ConversationSkipError
import result.SalesIQResult

class UpdateConversationUseCase(private val repository: ConversationRepository) {
    /**
     * Sets the unread count of the conversation of that acknowledgement key.
     */
    suspend operator fun invoke(acknowledgementKey: String?, unreadCount: Int?): SalesIQResult<Unit> =
        if (acknowledgementKey == null) SalesIQResult.failure(SalesIQResult.Error(ConversationSkipError.code)) else repository.updateConversation(acknowledgementKey, unreadCount)
}
