package messagesusecases

import messagesdata.MessagesRepository

class SyncMessagesTranscriptUseCase(private val repository: MessagesRepository) {
    /**
     * Which end of the transcript to load: older messages (Top) or newer ones (Bottom).
     */
    enum class SyncType {
        Top,
        Bottom
    }

    /**
     * Loads a page of the chat's transcript after [startId] (toward [syncType]), or the first page
     * in [initialMessagesOrder] without one, limited to the sent..received time span. The store
     * keeps messages in time order and by time, so [date] and [sortAgain] need nothing more.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(
        startId: String?,
        acknowledgementKey: String?,
        chatId: String,
        initialMessagesOrder: String?,
        date: String?,
        messageSentTimeMillis: Long?,
        messageReceivedTimeMillis: Long?,
        sortAgain: Boolean,
        syncType: SyncType
    ) = repository.syncTranscript(
        startId, acknowledgementKey, chatId, initialMessagesOrder, messageSentTimeMillis, messageReceivedTimeMillis, syncType == SyncType.Top
    )
}
