/*
 * Declares the contract that the conversation use cases and the small repo wrappers call into;
 * each operation answers with a SalesIQResult, so failures travel as values. Suspend functions
 * must be called from a coroutine, while the text, id, time and cache calls can be called
 * directly.
 */
package domain

import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse
import result.SalesIQResult
import usecases.GetConversationText

/**
 * The visitor's conversations: starting, joining and leaving them, their drafts, texts and times,
 * and clearing them.
 */
interface ConversationRepository {
    /**
     * StartNewConversationUseCase always passes isLiveChatToBeShown as true, null attender fields,
     * and additionalInfo as JSON holding department_id, custom_info, session and is_triggered.
     */
    suspend fun startConversation(
        acknowledgementKey: String,
        question: String,
        embeddedMessages: String,
        isPreChat: Boolean,
        isLiveChatToBeShown: Boolean,
        additionalInfo: String?,
        attenderId: String?,
        attenderEmail: String?
    ): SalesIQResult<Unit>

    /**
     * LeaveAsMissedConversationUseCase passes null embeddedMessages and the visitor's message as
     * question.
     */
    suspend fun leaveAsMissedConversation(
        chatId: String,
        acknowledgementKey: String,
        embeddedMessages: String?,
        question: String?,
        leaveMessageType: String?
    ): SalesIQResult<LeaveMessageResponse>

    suspend fun joinConversation(chatId: String, conversationId: String): SalesIQResult<Unit>

    suspend fun loadDraftWithAvailableInputData(chatId: String): SalesIQResult<Unit>

    suspend fun saveDraft(chatId: String, draft: String?): SalesIQResult<Unit>

    suspend fun updateConversation(acknowledgementKey: String, unreadCount: Int?): SalesIQResult<Unit>

    suspend fun clearConversationsExcept(availableIds: List<String>): SalesIQResult<Boolean>

    /**
     * GetFlowMessageUseCase picks the type by its own enum's name.
     */
    fun getConversationText(chatId: String, type: GetConversationText.Type): SalesIQResult<String>

    fun getConversationId(chatId: String): SalesIQResult<String?>

    fun getLatestConversationTime(chatId: String): SalesIQResult<Long>

    fun updateLatestConversationTime(chatId: String, time: Long): SalesIQResult<Unit>

    fun clearJoinedConversations(): SalesIQResult<Unit>
}
