/*
 * Records a chat's latest conversation time through the conversation repository.
 */
package conversationsdomain

import domain.ConversationRepository

class ChatTimeUpdater(private val repository: ConversationRepository) {
    fun update(chatId: String, time: Long) = repository.updateLatestConversationTime(chatId, time)
}
