/*
 * Clears stored conversations except those whose ids are listed, through the repository.
 */
package conversationsdomain

import domain.ConversationRepository

class ConversationsCleaner(private val repository: ConversationRepository) {
    suspend fun clearExcept(availableIds: List<String>) = repository.clearConversationsExcept(availableIds)
}
