/*
 * Stores a chat's draft through the repository; a null draft is passed on unchanged.
 */
package conversationsusecases

import domain.ConversationRepository

class SaveDraftMessageUseCase(private val repository: ConversationRepository) {
    suspend operator fun invoke(chatId: String, draft: String?) = repository.saveDraft(chatId, draft)
}
