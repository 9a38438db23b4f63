/*
 * Invoked as a function, runs the same repository draft load that DraftRepo.getDraft runs.
 */
package conversationsusecases

import domain.ConversationRepository

class LoadDraftMessageIntoConversationFromFormsUseCase(private val repository: ConversationRepository) {
    suspend operator fun invoke(chatId: String) = repository.loadDraftWithAvailableInputData(chatId)
}
