package conversationsusecases

import domain.ConversationRepository

class LeaveAsMissedConversationUseCase(private val repository: ConversationRepository) {
    /**
     * Leaves the visitor's message on a conversation no operator took. The server knows the
     * department already; [leaveMessageType] names the kind of message left.
     */
    suspend operator fun invoke(chatId: String, acknowledgementKey: String, departmentId: String, message: String, leaveMessageType: String?) =
        repository.leaveAsMissedConversation(chatId, acknowledgementKey, null, message, leaveMessageType)
}
