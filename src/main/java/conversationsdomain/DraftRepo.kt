package conversationsdomain

import domain.ConversationRepository

class DraftRepo(private val repository: ConversationRepository) {
    /**
     * Fills the chat's draft from the visitor detail the app's form asks for first.
     */
    suspend fun getDraft(chatId: String) = repository.loadDraftWithAvailableInputData(chatId)
}
