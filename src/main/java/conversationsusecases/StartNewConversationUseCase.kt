package conversationsusecases

import domain.ConversationRepository
import json.GsonProvider

class StartNewConversationUseCase(private val repository: ConversationRepository) {
    /**
     * Opens the conversation on the server. The department, the app's custom info, the session
     * and whether a trigger started the chat travel in the additional info.
     */
    suspend operator fun invoke(
        acknowledgementKey: String,
        embeddedMessages: String?,
        departmentId: String?,
        isPreChat: Boolean,
        isTriggered: Boolean,
        question: String?,
        customInfo: String?,
        session: String?
    ) = repository.startConversation(
        acknowledgementKey,
        question.orEmpty(),
        embeddedMessages.orEmpty(),
        isPreChat,
        true,
        GsonProvider.getGson().toJson(
            mapOf("department_id" to departmentId, "custom_info" to customInfo, "session" to session, "is_triggered" to isTriggered)
        ),
        null,
        null
    )
}
