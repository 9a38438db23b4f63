/*
 * Invoked as a function, joins a chat's conversation through the repository, as ChatJoinRepo does.
 */
package conversationsusecases

import domain.ConversationRepository

class JoinConversationUseCase(private val repository: ConversationRepository) {
    suspend operator fun invoke(chatId: String, conversationId: String) = repository.joinConversation(chatId, conversationId)
}
