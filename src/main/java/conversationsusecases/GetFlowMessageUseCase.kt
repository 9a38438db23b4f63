/*
 * Fetches a chat's flow text from the conversation repository by callback type.
 */
package conversationsusecases

import domain.ConversationRepository
import result.SalesIQResult
import usecases.GetConversationText

class GetFlowMessageUseCase(private val repository: ConversationRepository) {
    enum class ChatCallbackType {
        WaitingMessage
    }

    /**
     * Maps by constant name, so each ChatCallbackType needs a same-named GetConversationText.Type
     * constant, else valueOf throws IllegalArgumentException.
     */
    operator fun invoke(chatId: String, type: ChatCallbackType): SalesIQResult<String?> =
        repository.getConversationText(chatId, GetConversationText.Type.valueOf(type.name))
}
