/*
 * Looks up a chat's conversation id, which may be null.
 */
package conversationsdomain

import domain.ConversationRepository

class ConversationRepo(private val repository: ConversationRepository) {
    fun getConversationId(chatId: String) = repository.getConversationId(chatId)
}
