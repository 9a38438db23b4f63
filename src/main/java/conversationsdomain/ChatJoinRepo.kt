/*
 * Joins a chat's conversation through the conversation repository, as JoinConversationUseCase
 * does.
 */
package conversationsdomain

import domain.ConversationRepository

class ChatJoinRepo(private val repository: ConversationRepository) {
    suspend fun join(chatId: String, conversationId: String) = repository.joinConversation(chatId, conversationId)
}
