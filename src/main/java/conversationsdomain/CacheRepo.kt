package conversationsdomain

import domain.ConversationRepository

class CacheRepo(private val repository: ConversationRepository) {
    /**
     * Forgets the joined conversations, so that they are joined again.
     */
    fun clear() = repository.clearJoinedConversations()
}
