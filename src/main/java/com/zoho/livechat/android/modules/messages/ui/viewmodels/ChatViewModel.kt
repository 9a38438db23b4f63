/*
 * Drives one chat screen. It resolves repository singletons lazily, wraps them in use cases, and
 * exposes the message list, top-sync state and transfer progress as read-only StateFlows that
 * private collectors fill. setAndRefreshCurrentConversationData is the entry point: it stores the
 * acknowledgement key and chat id and, when either changes, refreshes, reloads and restarts
 * progress collection, and most other methods read those two fields. Edit and reply state live in
 * MutableStateFlows that the add, sync and send paths consult before acting. Work in
 * viewModelScope ends with the screen, appScope work does not, and the UI is told to redraw
 * through a local "receivelivechat" broadcast.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import actions.MessageAction
import android.content.Intent
import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import conversations.ConversationsHelper
import com.zoho.livechat.android.VisitorChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.modules.uts.data.UTSRepository
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.FileNameUtils
import com.zoho.livechat.android.utils.FileUploadUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import commondata.CommonRepository
import commonusecases.LogDebugInfoUseCase
import coroutines.AppCoroutines
import conversations2.ConversationsRepository
import conversationsusecases.GetFlowMessageUseCase
import conversationsusecases.JoinConversationUseCase
import conversationsusecases.LeaveAsMissedConversationUseCase
import conversationsusecases.LoadDraftMessageIntoConversationFromFormsUseCase
import conversationsusecases.SaveDraftMessageUseCase
import conversationsusecases.StartNewConversationUseCase
import conversationsusecases.UpdateConversationUseCase
import debug.DebugInfoData
import errors.ConversationSkipError
import errors.DisplayError
import errors.GenericDisplayError
import errors.MessageSkipError
import errors.TranscriptSkipError
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import messagesdata.MessagesRepository
import messagesusecases.AddMessagesUseCase
import messagesusecases.CancelMessageTransferUseCase
import messagesusecases.DeleteFeedbackCardsIfExpiredUseCase
import messagesusecases.DeleteMessageUseCase
import messagesusecases.GetLastMessageUseCase
import messagesusecases.GetMessageDataTransferProgressUseCase
import messagesusecases.GetMessageUseCase
import messagesusecases.GetMessagesUseCase
import messagesusecases.GetTopAndBottomSyncCompletionDataUseCase
import messagesusecases.IsFeedbackExpiredUseCase
import messagesusecases.MessageActionUseCases
import messagesusecases.ReadMessageUseCase
import messagesusecases.RefreshMessagesUseCase
import messagesusecases.RetrySendingMessageUseCase
import messagesusecases.SendAllMessageAsSingleMessageUseCase
import messagesusecases.SendMessageUseCase
import messagesusecases.SyncMessageUseCase
import messagesusecases.SyncMessagesTranscriptUseCase
import messagesusecases.UpdateMessageExtrasUseCase
import messagesusecases.UpdateMessageStatusUseCase
import messagesusecases.UpdateMessageTypingStatusUseCase
import requests.AppRequestThread
import result.SalesIQResult
import results.CallbackResult
import results.ChatResult
import sessiondata.SessionData
import status.SdkStatus
import utsusecases.InitiateTriggerUseCase

@Keep
class ChatViewModel : ViewModel() {

    /**
     * Each repository is obtained through getInstance on first access rather than at construction
     * time.
     */
    private val messagesRepository: MessagesRepository by lazy {
        MessagesRepository.getInstance()
    }

    private val conversationsRepository: ConversationsRepository by lazy {
        ConversationsRepository.getInstance()
    }

    private val utsRepository: UTSRepository by lazy {
        UTSRepository.getInstance()
    }

    private val commonRepository: CommonRepository by lazy {
        CommonRepository.getInstance()
    }


    /**
     * Use cases are lazy as well: each wraps one of the repositories above and is built only when
     * a method first needs it.
     */
    private val startNewConversationUseCase by lazy { StartNewConversationUseCase(conversationsRepository) }
    private val getFlowMessageUseCase by lazy { GetFlowMessageUseCase(conversationsRepository) }
    private val leaveAsMissedConversationUseCase by lazy { LeaveAsMissedConversationUseCase(conversationsRepository) }
    private val joinConversationUseCase by lazy { JoinConversationUseCase(conversationsRepository) }
    private val saveDraftMessageUseCase by lazy { SaveDraftMessageUseCase(conversationsRepository) }

    private val getMessagesUseCase by lazy { GetMessagesUseCase(messagesRepository) }
    private val getMessageDataTransferProgressUseCase by lazy { GetMessageDataTransferProgressUseCase(messagesRepository) }
    private val loadDraftMessageIntoConversationFromFormsUseCase by lazy { LoadDraftMessageIntoConversationFromFormsUseCase(conversationsRepository) }
    private val updateMessageExtrasUseCase by lazy { UpdateMessageExtrasUseCase(messagesRepository) }
    private val getTopAndBottomSyncCompletionDataUseCase by lazy { GetTopAndBottomSyncCompletionDataUseCase(messagesRepository) }
    private val getMessageUseCase by lazy { GetMessageUseCase(messagesRepository) }
    private val getLastMessageUseCase by lazy { GetLastMessageUseCase(messagesRepository) }
    /**
     * Internal rather than private, so code in the same module can reach the sync, add and typing
     * use cases directly.
     */
    internal val syncMessageUseCase by lazy { SyncMessageUseCase(messagesRepository) }
    private val sendMessageUseCase by lazy { SendMessageUseCase(messagesRepository) }
    private val sendAllMessageAsSingleMessageUseCase by lazy { SendAllMessageAsSingleMessageUseCase(messagesRepository) }
    private val retrySendingMessageUseCase by lazy { RetrySendingMessageUseCase(messagesRepository) }
    private val deleteMessageUseCase by lazy { DeleteMessageUseCase(messagesRepository) }
    private val updateMessageStatusUseCase by lazy { UpdateMessageStatusUseCase(messagesRepository) }
    private val cancelMessageTransferUseCase by lazy { CancelMessageTransferUseCase(messagesRepository) }
    private val syncMessagesTranscriptUseCase by lazy { SyncMessagesTranscriptUseCase(messagesRepository) }
    private val readMessageUseCase by lazy { ReadMessageUseCase(messagesRepository) }
    internal val addMessagesUseCase by lazy { AddMessagesUseCase(messagesRepository) }
    private val isFeedbackExpiredUseCase by lazy { IsFeedbackExpiredUseCase(messagesRepository) }
    private val refreshMessagesUseCase by lazy { RefreshMessagesUseCase(messagesRepository) }
    internal val updateMessageTypingStatusUseCase by lazy { UpdateMessageTypingStatusUseCase(messagesRepository) }
    private val messageActionUseCases by lazy { MessageActionUseCases(messagesRepository) }

    private val logDebugInfoUseCase by lazy { LogDebugInfoUseCase(commonRepository) }
    private val updateConversationUseCase by lazy { UpdateConversationUseCase(conversationsRepository) }
    private val initiateTriggerUseCase by lazy { InitiateTriggerUseCase(utsRepository) }
    private val deleteFeedbackCardsIfExpiredUseCase by lazy { DeleteFeedbackCardsIfExpiredUseCase(messagesRepository) }

    /**
     * Starts empty, so getMessage returns null and the position lookups return -1 until the first
     * list arrives. It is exposed read-only through messagesStateFlow.
     */
    internal val messagesMutableStateFlow = MutableStateFlow<List<Message>>(emptyList())
    val messagesStateFlow: StateFlow<List<Message>> by lazy { messagesMutableStateFlow.asStateFlow() }

    /**
     * Starts as MessageSyncData(true). syncTopSyncCompletionData later copies only
     * isAllMessagesReceivedFromTop into it, keeping the other fields.
     */
    internal val messagesSyncDataMutableStateFlow = MutableStateFlow(MessageSyncData(true))
    val messagesSyncDataStateFlow: StateFlow<MessageSyncData> by lazy { messagesSyncDataMutableStateFlow.asStateFlow() }

    /**
     * Latest transfer progress list. It stays empty until collectMessageDataTransferProgress
     * delivers values.
     */
    internal val messageDataTransferProgressMutableStateFlow = MutableStateFlow<List<MessageProgress>>(emptyList())
    val messageDataTransferProgressStateFlow: StateFlow<List<MessageProgress>> by lazy { messageDataTransferProgressMutableStateFlow.asStateFlow() }

    /**
     * Handle to the single live progress collection, cancelled and replaced on each chat switch.
     */
    private var messageDataTransferProgressJob: Job? = null

    /**
     * Only one progress collection may be live, so the previous job is cancelled before a new one
     * starts for a different chat. It runs in viewModelScope, so progress stops flowing once the
     * screen's scope is cleared.
     */
    private fun collectMessageDataTransferProgress(chatId: String) {
        messageDataTransferProgressJob?.cancel()
        messageDataTransferProgressJob = viewModelScope.launch(Dispatchers.IO) {
            val result = getMessageDataTransferProgressUseCase(chatId)
            if (result.isSuccess) {
                // Consecutive lists that the comparator treats as equal are dropped. collectLatest
                // cancels an unfinished collector call when a newer list arrives, so only the
                // newest progress is handled.
                result.data.distinctUntilChanged(MessageProgressComparator).collectLatest { progress ->
                    MessageProgressCollector(this@ChatViewModel)(progress)
                }
            }
        }
    }

    /**
     * Non-null while a message is being edited. During that time addMessage, addMessageAsync,
     * addMessageBlocking and syncMessagesAsync do nothing, and sendMessage sends an edit of this
     * message and then clears it.
     */
    var currentEditMessage = MutableStateFlow<Message?>(null)

    /**
     * Unique id of the message being replied to. The add paths attach the matching message from
     * the loaded list as repliedMessage, and sendMessage passes this id as the target.
     */
    var replyMessageUId = MutableStateFlow<String?>(null)

    var originalMessageContent = MutableStateFlow<String?>(null)

    /**
     * Conversation key the current list is loaded for. It is set by
     * setAndRefreshCurrentConversationData or setAcknowledgementKey and read by
     * getLastOperatorMessage.
     */
    internal var acknowledgementKey: String? = null
    /**
     * Current chat id. The draft, extras, feedback and top-sync methods return without acting
     * while it is null.
     */
    private var chatId: String? = null

    /**
     * Ids with a read request in flight, so readMessage skips repeats of an id until the first
     * request finishes.
     */
    private val currentOnGoingReadMessageIds = mutableSetOf<String>()

    /**
     * Only one list collection may run; loadMessages cancels this job before starting another.
     */
    private var messageLoadingJob: Job? = null
    /**
     * When true, sendMessage keeps replyMessageUId after sending. addMessageAsync sets it to its
     * replace argument once a reply is attached, and to false up front for a non-replacing reply.
     */
    var dismissEditReplyLayoutInNextUpdate = false
    /**
     * Becomes true once a transcript call flagged isInitialChatApiCall completes, whether it
     * succeeded or failed.
     */
    var isInitialTranscriptCallCompleted = false
    /**
     * Guards syncMessagesTranscript so a second request is ignored while one is running. It is
     * cleared after the result is handled.
     */
    private var isMessagesApiInProgress = false
    /**
     * Set one second after the initial transcript call ends. If it is already true at that point,
     * the message list collection is restarted.
     */
    var isMessagesReceivedAfterFirstApi = false
    /**
     * A getter, so AppCoroutines.getScope() is asked for the scope on every use. That scope is not
     * viewModelScope, so its work is not cancelled along with this view model.
     */
    private val appScope get() = AppCoroutines.getScope()
    /**
     * Restarts list collection for the given key and chat. The previous job is cancelled first so
     * two flows never feed the list at once, and each emitted list goes to a fresh
     * MessageListCollector. A failed use case result leaves the current list as it is.
     */
    private fun loadMessages(acknowledgementKey: String?, chatId: String?) {
        messageLoadingJob?.cancel()
        messageLoadingJob = viewModelScope.launch(Dispatchers.IO) {
            val result = getMessagesUseCase(acknowledgementKey, chatId)
            if (result.isSuccess) {
                result.data.collect { messages ->
                    MessageListCollector(this, this@ChatViewModel).updateMessages(messages)
                }
            }
        }
    }

    /**
     * A fire-and-forget refresh in the app scope that finishes even if the screen closes. Its
     * result is ignored.
     */
    internal fun refreshMessages(acknowledgementKey: String?, chatId: String?) {
        appScope.launch {
            refreshMessagesUseCase(acknowledgementKey, chatId)
        }
    }

    /**
     * Reports the start-chat outcome for a key. It sends success with the visitor chat object when
     * a chat matches the key, and otherwise a failure carrying null.
     */
    internal suspend fun invokeStartChatCallback(acknowledgementKey: String) {
        val chat = LiveChatUtil.getChatWithAnyId(acknowledgementKey)
        val result: CallbackResult<VisitorChat> = if (chat != null) {
            CallbackResult.success(LiveChatUtil.getVisitorChatObject(chat))
        } else {
            CallbackResult.failure(null)
        }
        ConversationsHelper.invokeStartChatCallback(acknowledgementKey, result)
    }

    internal suspend fun invokeStartChatCallbackFailure(acknowledgementKey: String, error: SalesIQResult.Error) {
        // A null error code is sent as -1 inside ChatResult, so the callback always receives a
        // numeric code.
        val code = error.code ?: -1
        ConversationsHelper.invokeStartChatCallback(acknowledgementKey, CallbackResult.failure(ChatResult(code, error.message)))
    }

    /**
     * Retries in the app scope and reports through onComplete: the use case's Boolean on success,
     * false on failure. Cancellations and skip-coded errors stay silent; any other failure shows a
     * toast.
     */
    fun retrySendingMessage(message: Message, onComplete: ((Boolean) -> Unit)? = null) {
        val job = appScope.launch {
            val result = retrySendingMessageUseCase(message.chatId, message.id)
            if (result.isSuccess) {
                onComplete?.invoke(result.data)
            }
            if (!result.isSuccess) {
                val error = result.error
                onComplete?.invoke(false)
                if (error.exception !is CancellationException) {
                    if (error.code != MessageSkipError.code) {
                        val displayError = DisplayError.from(error, DisplayError.Module.Messages)
                        // Errors without a known code fall back to the generic message
                        MobilistenUtil.showToast((if (displayError.code == -1) GenericDisplayError else displayError).message)
                    }
                }
            }
        }
        // The job is stored under chat id plus message id so the transfer can be looked up later.
        // A chained message stores the same job under each chained id: ids a and b in chat 7 give
        // the keys 7_a and 7_b.
        if (message.isChainedMessage()) {
            message.extras?.chainedMessageIds?.forEach { id ->
                FileUploadUtil.uploadJobs[message.chatId + "_" + id] = job
            }
        } else {
            FileUploadUtil.uploadJobs[chatId + "_" + message.id] = job
        }
    }

    /**
     * Asks the chat UI to refresh through a local broadcast, and does nothing when both ids are
     * null. Each id is attached only when present, and StartWaitingTimer is added only when
     * requested.
     */
    private fun sendRefreshBroadCast(chatId: String? = null, acknowledgementKey: String? = null, startWaitingTimer: Boolean = false) {
        if (chatId != null || acknowledgementKey != null) {
            // The !! throws if the application instance is not yet available.
            val manager = LocalBroadcastManager.getInstance(MobilistenInitProvider.getApplication()!!)
            val intent = Intent("receivelivechat").apply {
                putExtra("message", "refreshchat")
                chatId?.let { putExtra("chid", it) }
                acknowledgementKey?.let { putExtra("conversation_id", it) }
                if (startWaitingTimer) putExtra("StartWaitingTimer", true)
            }
            manager.sendBroadcast(intent)
        }
    }

    /**
     * Appends the content plus a line break to the named file, creating the file if it is absent.
     * Append mode means repeated calls grow the file instead of overwriting it. Any I/O failure is
     * logged, and the File is returned either way.
     */
    internal fun writeStringToFile(content: StringBuilder, fileName: String): File {
        val outputFile = FileNameUtils.getFileFromDisk(fileName)
        runCatching {
            outputFile.createNewFile()
            val writer = BufferedWriter(FileWriter(outputFile, true))
            writer.append(content)
            writer.newLine()
            writer.close()
        }.exceptionOrNull()?.let {
            LiveChatUtil.log(it)
        }
        return outputFile
    }

    /**
     * Suspends until the sync use case finishes and is skipped while editing. A set reply target
     * is looked up in the loaded list only, so repliedMessage is null if that message isn't
     * loaded.
     */
    suspend fun addMessage(message: Message, replace: Boolean = true) {
        if (currentEditMessage.value == null) {
            var message = message
            if (replyMessageUId.value != null) {
                message = message.copy(
                    repliedMessage = getMessage(replyMessageUId.value)
                )
            }
            syncMessageUseCase(message, replace)
        }
    }

    /**
     * A non-suspending variant with Java overloads generated for the defaulted parameters. It
     * always syncs with replace set to true; its own replace argument only decides whether the
     * reply layout is dismissed at the next update.
     */
    @JvmOverloads
    fun addMessageAsync(message: Message, replace: Boolean = false, onComplete: () -> Unit = NoOpCallback) {
        // The reply id is read once here, so a reply cleared before the coroutine runs is still
        // attached.
        val replyUId = replyMessageUId.value
        if (replyUId != null && !replace) {
            dismissEditReplyLayoutInNextUpdate = false
        }

        if (currentEditMessage.value == null) {
            viewModelScope.launch(Dispatchers.IO) {
                var messageToSync = message
                if (replyUId != null) {
                    messageToSync = messageToSync.copy(
                        repliedMessage = getMessage(replyUId)
                    )
                    dismissEditReplyLayoutInNextUpdate = replace
                }

                // Only a successful sync triggers a refresh broadcast. onComplete runs in both
                // cases, on the IO dispatcher.
                val result = syncMessageUseCase(messageToSync, true)
                if (result.isSuccess) {
                    sendRefreshBroadCast(message.chatId, null)
                }
                onComplete.invoke()
            }
        }
    }

    /**
     * Blocks the calling thread until the sync finishes. It applies the same edit and reply rules
     * as addMessage.
     */
    fun addMessageBlocking(
        message: Message,
        replace: Boolean = true,
    ) {
        if (currentEditMessage.value == null) {
            runBlocking {
                var message = message
                if (replyMessageUId.value != null) {
                    message = message.copy(
                        repliedMessage = getMessage(replyMessageUId.value)
                    )
                }
                syncMessageUseCase(message, replace)
            }
        }
    }

    /**
     * Launched in viewModelScope, so an unfinished cancel request is dropped if the screen's scope
     * is cleared.
     */
    fun cancelMessageTransfer(chatId: String, messageId: String) {
        viewModelScope.launch {
            cancelMessageTransferUseCase(chatId, messageId)
        }
    }

    /**
     * Runs in the app scope, so the cleanup completes even after the screen closes.
     */
    fun deleteFeedbackCardsIfExpired(chatId: String) {
        appScope.launch {
            deleteFeedbackCardsIfExpiredUseCase(chatId, true)
        }
    }

    fun deleteMessage(chatId: String, messageType: Message.MessageType) {
        viewModelScope.launch {
            deleteMessageUseCase(chatId, messageType)
        }
    }

    fun deleteMessage(chatId: String, messageId: String, deleteFromRemoteOnly: Boolean = false) {
        viewModelScope.launch {
            deleteMessageUseCase(chatId, messageId, deleteFromRemoteOnly)
        }
    }

    /**
     * After a successful remote delete, edit and reply state are cleared when the deleted message
     * is the reply target or the message under edit. This keeps the composer from pointing at a
     * removed message.
     */
    fun deleteMessageFromRemote(conversationId: String, messageUId: String) {
        appScope.launch {
            val result = deleteMessageUseCase.deleteFromRemote(conversationId, messageUId)
            if (result.isSuccess) {
                if (replyMessageUId.value != messageUId) {
                    // With no edit in progress, the nullable equals compares null with the id and
                    // yields false, so nothing is reset.
                    if (currentEditMessage.value?.uniqueID.equals(messageUId)) {
                        resetMessageActionState()
                    }
                } else {
                    resetMessageActionState()
                }
            }
        }
    }

    fun getAcknowledgementKey() = acknowledgementKey

    fun setAcknowledgementKey(acknowledgementKey: String?) {
        this.acknowledgementKey = acknowledgementKey
    }

    fun getChatId() = chatId

    suspend fun getFirstMessage(
        acknowledgementKey: String?,
        chatId: String?
    ): Message? {
        // getFirstMessage and getLastMessage differ only in the order they pass, Top or Bottom,
        // and return the use case's data as it is.
        return getMessageUseCase(acknowledgementKey, chatId, Message.Order.Top).data
    }

    suspend fun getLastMessage(
        acknowledgementKey: String?,
        chatId: String?
    ): Message? {
        return getMessageUseCase(acknowledgementKey, chatId, Message.Order.Bottom).data
    }

    fun getLastOperatorMessage(onComplete: (Message?) -> Unit) {
        // Uses the stored key and chat id rather than parameters. A successful result reaches
        // onComplete on the main thread through notifyLastOperatorMessage; on failure onComplete
        // is never called.
        viewModelScope.launch(Dispatchers.IO) {
            val result = getLastMessageUseCase(acknowledgementKey, chatId, true)
            if (result.isSuccess) {
                val lastMessage = result.data
                withContext(Dispatchers.Main) {
                    notifyLastOperatorMessage(onComplete, lastMessage)
                }
            }
        }

    }

    /**
     * Searches only the list already loaded into the state flow, not storage. A null id matches
     * only a message whose uniqueID is also null.
     */
    fun getMessage(id: String?): Message? {
        return messagesStateFlow.value.find {
            (it?.uniqueID == id)
        }
    }

    /**
     * Both position lookups index the loaded list and return -1 when nothing matches; this one
     * compares id, and the next compares uniqueID.
     */
    fun getMessagePositionById(id: String): Int {
        return messagesStateFlow.value.indexOfFirst { it.id == id }
    }

    fun getMessagePositionUID(id: String): Int {
        return messagesStateFlow.value.indexOfFirst { it.uniqueID == id }
    }

    /**
     * Waits for the flow's first list and returns its first message. It returns null when the use
     * case gives no flow or the list is empty.
     */
    suspend fun getQuestion(chatId: String?): Message? {
        val flow = getMessagesUseCase(null, chatId, Message.MessageType.Question).data ?: return null
        return flow.first().firstOrNull()
    }

    /**
     * Blocking counterpart on the IO dispatcher. It returns the last message of the first list
     * rather than the first, and null when the flow ends without emitting or the list is empty.
     */
    fun getQuestionBlocking(chatId: String): Message? {
        return runBlocking(Dispatchers.IO) {
            val messagesFlow = getMessagesUseCase(null, chatId, Message.MessageType.Question).data
            if (messagesFlow == null) {
                return@runBlocking null
            }
            messagesFlow.firstOrNull()?.takeIf { it.isNotEmpty() }?.last()
        }
    }

    fun getStatusMessage(chatId: String?, type: GetFlowMessageUseCase.ChatCallbackType): String {
        // Falls back to the stored chat id, and with neither available an empty id is passed. A
        // missing result becomes an empty string.
        val chatId = chatId ?: this.chatId
        return getFlowMessageUseCase(chatId.orEmpty(), type).data ?: ""
    }

    /**
     * Runs the trigger use case on the IO dispatcher and hands its result unchanged to the
     * suspended caller.
     */
    suspend fun initiateTriggerApi(chatId: String, acknowledgementKey: String? = null, isFromTrigger: Boolean = false): SalesIQResult<String> =
        withContext(Dispatchers.IO) {
            initiateTriggerUseCase(acknowledgementKey, chatId, isFromTrigger)
        }

    /**
     * A synchronous lookup in which a missing result counts as disabled.
     */
    fun isActionEnabled(messageAction: MessageAction): Boolean {
        return messageActionUseCases(messageAction).data ?: false
    }

    suspend fun isFeedbackExpired(): Boolean {
        // Returns false without a chat id or when the use case yields no checker. Otherwise the
        // returned function is called with true and the chat id.
        val currentChatId = chatId ?: return false
        return isFeedbackExpiredUseCase().data?.invoke(true, currentChatId)
            ?: false
    }

    fun isMultipleChatRestrictedAsync(onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            IsMultipleChatRestrictedContinuation(onComplete)(this)
        }
    }

    fun join(chatId: String, conversationId: String) {
        // Runs in the app scope so the join request completes even if the screen goes away. Its
        // result is ignored.
        appScope.launch {
            joinConversationUseCase(chatId, conversationId)
        }
    }

    fun leaveAsMissedConversation(
        chatId: String,
        acknowledgementKey: String,
        departmentId: String,
        message: String,
        leaveMessageType: String?
    ) {
        appScope.launch {
            val result = leaveAsMissedConversationUseCase(chatId, acknowledgementKey, departmentId, message, leaveMessageType)
            if (result.isSuccess) {
                val messageData = result.data
                val chat = LiveChatUtil.getChatFromConvID(acknowledgementKey)
                // The waiting timer is requested only when the conversation actually started and
                // the chat exists but cannot show a queue. A started conversation also launches an
                // AppRequestThread for the app id.
                val startWaitingTimer = if (messageData.isConversationStarted) {
                    AppRequestThread(LiveChatUtil.getAppID()).start()
                    chat != null && !chat.canShowQueue()
                } else {
                    false
                }

                // The start callback fires first, then the refresh broadcast, then the CHAT_MISSED
                // listener event. That event receives the chat looked up before the callback ran.
                invokeStartChatCallback(acknowledgementKey)
                sendRefreshBroadCast(messageData.chatId, acknowledgementKey, startWaitingTimer)
                LiveChatUtil.triggerChatListener("CHAT_MISSED", chat)
            }
            if (!result.isSuccess) {
                val error = result.error
                // The failure callback runs for every error. A toast follows unless the code
                // equals the conversation skip code; a null code always produces a toast.
                invokeStartChatCallbackFailure(acknowledgementKey, error)
                val errorCode = error.code
                if (errorCode == null || errorCode != ConversationSkipError.code) {
                    val displayError = DisplayError.from(error, DisplayError.Module.Conversations)
                    MobilistenUtil.showToast(displayError.message)
                }
            }
        }
    }

    /**
     * Loads the forms draft into the current chat, then broadcasts a refresh unless an edit with a
     * non-empty unique id is in progress. Nothing happens without a chat id.
     */
    fun loadDraftIntoConversation() {
        appScope.launch {
            val currentChatId = chatId ?: return@launch
            loadDraftMessageIntoConversationFromFormsUseCase(currentChatId)

            if (currentEditMessage.value?.uniqueID.isNullOrEmpty()) {
                sendRefreshBroadCast(chatId, null)
            }
        }
    }

    fun logDebugInfo(debugInfoData: DebugInfoData) {
        appScope.launch {
            logDebugInfoUseCase(debugInfoData)
        }
    }

    suspend fun readMessage(
        chatId: String?,
        messageId: String
    ) {
        // Deduplicates concurrent reads of one message id: a second call for an id already in
        // flight returns at once without reading.
        if (!currentOnGoingReadMessageIds.contains(messageId)) {
            currentOnGoingReadMessageIds.add(messageId)
            readMessageUseCase(chatId, messageId)
            currentOnGoingReadMessageIds.remove(messageId)
        }
    }

    /**
     * Clears both the edit and the reply target. dismissEditReplyLayoutInNextUpdate is left as it
     * is.
     */
    fun resetMessageActionState() {
        currentEditMessage.value = null
        replyMessageUId.value = null
    }

    fun saveDraft(draft: String?) {
        viewModelScope.launch {
            // The chat id is read inside the coroutine, so the draft goes to whichever chat is
            // current when it runs. Nothing is saved when there is none.
            chatId?.let {
                saveDraftMessageUseCase(it, draft)
            }
        }
    }

    fun sendAllAsSingleMessage(
        acknowledgementKey: String?,
        chatId: String,
        visitorId: String,
        messages: List<Message>
    ) {
        // Sends the whole list as one message from the app scope. Only errors that are neither
        // cancellations nor skip-coded reach a toast.
        val job = appScope.launch {
            val result = sendAllMessageAsSingleMessageUseCase(acknowledgementKey, chatId, visitorId, messages)
            if (!result.isSuccess) {
                val error = result.error
                if (error.exception !is CancellationException &&
                    error.code != MessageSkipError.code
                ) {
                    val displayError = DisplayError.from(error, DisplayError.Module.Messages)
                    MobilistenUtil.showToast((if (displayError.code == -1) GenericDisplayError else displayError).message)
                }
            }
        }
        // The same job is stored under every message id, so it can be found from any of them.
        messages.forEach { msg ->
            FileUploadUtil.uploadJobs[chatId + "_" + msg.id] = job
        }
    }

    fun sendLog(encryptedConversationId: String, acknowledgementKey: String?, chatId: String, logs: ArrayList<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            // Each line is followed by a newline, and writeStringToFile adds one more, so each
            // batch ends with a blank line: logs a and b are written as a, newline, b, newline,
            // newline.
            val logContent = StringBuilder()
            logs.forEach { logContent.append(it).append('\n') }
            writeStringToFile(logContent, encryptedConversationId)
        }
    }

    fun sendMessage(
        acknowledgementKey: String?,
        chatId: String,
        visitorId: String,
        message: String?,
        messageType: Message.MessageType = Message.MessageType.Text,
        clientMessageId: String,
        attachment: Message.Attachment? = null,
        extras: Message.Extras? = null,
        respondedMessage: Message.RespondedMessage? = null,
        file: File? = null,
        isRetryMessage: Boolean = false
    ) {
        // Retry calls skip sending and only clear state below. The reply and edit state are
        // captured before launching so later UI changes don't alter the request. The target id is
        // the reply id if set, otherwise the edited message's uniqueID, and the two flags tell the
        // use case which one applies.
        if (!isRetryMessage){
            val replyUId = replyMessageUId.value
            val editMessage = currentEditMessage.value
            val job = appScope.launch {
                val result = sendMessageUseCase(
                    acknowledgementKey,
                    chatId,
                    visitorId,
                    clientMessageId,
                    replyUId ?: editMessage?.uniqueID,
                    message,
                    messageType,
                    attachment,
                    extras,
                    respondedMessage,
                    file?.let { listOf(it) },
                    editMessage != null,
                    replyUId != null
                )
                if (!result.isSuccess) {
                    val error = result.error
                    if (error.exception !is CancellationException &&
                        error.code != MessageSkipError.code
                    ) {
                        val displayError = DisplayError.from(error, DisplayError.Module.Messages)
                        MobilistenUtil.showToast((if (displayError.code == -1) GenericDisplayError else displayError).message)
                    }
                }
            }
            // Upload jobs are tracked so that file transfers can be cancelled later
            (file ?: attachment)?.let {
                FileUploadUtil.uploadJobs[chatId + "_" + clientMessageId] = job
            }
        }

        // After every call, retries included, the edit target is cleared. The reply target is kept
        // when dismissEditReplyLayoutInNextUpdate is true.
        if (replyMessageUId.value != null && !dismissEditReplyLayoutInNextUpdate) {
            replyMessageUId.value = null
        }
        currentEditMessage.value = null
    }

    /**
     * Reloads when the key or the chat id differs from the stored one; the first call always
     * reloads because chatId starts as null. A reload restarts, for the new pair, the top-sync
     * flag, the remote refresh, the local list collection and the progress collection.
     */
    fun setAndRefreshCurrentConversationData(acknowledgementKey: String?, chatId: String) {
        var shouldReloadMessage = false
        if ((this.acknowledgementKey == null && !acknowledgementKey.isNullOrEmpty()) || acknowledgementKey != this.acknowledgementKey) {
            this.acknowledgementKey = acknowledgementKey
            shouldReloadMessage = true
        }
        if (this.chatId == null || chatId != this.chatId) {
            this.chatId = chatId
            shouldReloadMessage = true
        }
        if (shouldReloadMessage) {
            // syncTopSyncCompletionData reads this.chatId, which is already updated above, so it
            // works on the new chat.
            syncTopSyncCompletionData()
            refreshMessages(acknowledgementKey, chatId)
            loadMessages(acknowledgementKey, chatId)
            collectMessageDataTransferProgress(chatId)
        }
    }

    /**
     * Only stores the id. Unlike setAndRefreshCurrentConversationData, it restarts no collection.
     */
    fun setChatId(chatId: String?) {
        this.chatId = chatId
    }

    fun startNewConversation(
        acknowledgementKey: String,
        departmentId: String,
        type: Int,
        question: String?,
        customInfo: String?,
        isTriggered: Boolean
    ) {
        // Starts a conversation with the current serialized session data. On success it broadcasts
        // a refresh carrying the chat id found for the key, adds StartWaitingTimer when that chat
        // cannot show a queue, and invokes the start callback after the broadcast. On failure the
        // callback receives the error and every error shows a toast, skip codes included.
        appScope.launch {
            val result = startNewConversationUseCase(
                acknowledgementKey,
                null,
                departmentId,
                type == 5 || type == 6,
                isTriggered,
                question,
                customInfo,
                ZohoSalesIQ.Serializer.serialize(SessionData.current())
            )
            if (result.isSuccess) {
                val manager = LocalBroadcastManager.getInstance(MobilistenInitProvider.getApplication()!!)
                val intent = Intent("receivelivechat")
                intent.putExtra("message", "refreshchat")
                val chat = LiveChatUtil.getChatFromConvID(acknowledgementKey)
                if (chat != null && !chat.canShowQueue()) {
                    intent.putExtra("StartWaitingTimer", true)
                }
                intent.putExtra("chid", chat?.chid)
                intent.putExtra("conversation_id", acknowledgementKey)
                manager.sendBroadcast(intent)
                invokeStartChatCallback(acknowledgementKey)
            }
            if (!result.isSuccess) {
                val error = result.error
                invokeStartChatCallbackFailure(acknowledgementKey, error)
                MobilistenUtil.showToast(DisplayError.from(error, DisplayError.Module.Conversations).message)
            }
        }
    }

    fun syncMessagesAsync(messages: List<Message>, delayMs: Long? = null) {
        // Skipped during an edit. Without a delay the add runs in viewModelScope; with one it
        // waits delayMs in the app scope, so closing the screen during the wait does not drop it.
        if (currentEditMessage.value == null) {
            (if (delayMs == null) viewModelScope else appScope).launch {
                delayMs?.let { delay(it) }
                addMessagesUseCase(messages)
            }
        }
    }

    fun syncMessagesTranscript(
        startId: String?,
        acknowledgementKey: String?,
        chatId: String,
        initialMessagesOrder: String?,
        messageSentTimeMillis: Long? = null,
        messageReceivedTimeMillis: Long? = null,
        date: String? = null,
        sortAgain: Boolean = false,
        isInitialChatApiCall: Boolean = false,
        syncType: SyncMessagesTranscriptUseCase.SyncType = SyncMessagesTranscriptUseCase.SyncType.Top,
        callback: ((isAllMessagesReceivedFromTop: Boolean) -> Unit)? = null,
    ) {
        // Requires the SDK to be enabled and no transcript call to be running. The flag is set
        // before launching, so a second call made in the meantime is ignored.
        if (SdkStatus.isSdkEnabled() && !isMessagesApiInProgress) {
            isMessagesApiInProgress = true
            appScope.launch {
                val result = syncMessagesTranscriptUseCase(
                    startId,
                    acknowledgementKey,
                    chatId,
                    initialMessagesOrder,
                    date,
                    messageSentTimeMillis,
                    messageReceivedTimeMillis,
                    sortAgain,
                    syncType
                )
                // On success, the fetched top-completion flag is passed to callback on the main
                // thread.
                if (result.isSuccess) {
                    val isAllMessagesReceivedFromTop = result.data.isAllMessagesReceivedFromTop
                    withContext(Dispatchers.Main) {
                        callback?.invoke(isAllMessagesReceivedFromTop)
                    }
                }
                // On failure, the stored top-sync state is re-read and notifyTranscriptCallback is
                // called on the main thread. A toast appears only for a null code or one other
                // than the transcript skip code.
                if (!result.isSuccess) {
                    val error = result.error
                    syncTopSyncCompletionData()
                    withContext(Dispatchers.Main) {
                        notifyTranscriptCallback(callback)
                    }
                    val errorCode = error.code
                    if (errorCode == null || errorCode != TranscriptSkipError.code) {
                        val displayError = DisplayError.from(error, DisplayError.Module.Messages)
                        MobilistenUtil.showToast(displayError.message)
                    }
                }
                // Cleared on success and failure alike, before the initial-call bookkeeping below.
                isMessagesApiInProgress = false
                // For the initial call, the list collection is restarted only if messages had
                // already arrived after the first API. In either case the received flag is set
                // only after a one-second delay, which holds this coroutine.
                if (isInitialChatApiCall) {
                    isInitialTranscriptCallCompleted = true
                    if (isMessagesReceivedAfterFirstApi) {
                        loadMessages(acknowledgementKey, chatId)
                    }
                    delay(1000)
                    isMessagesReceivedAfterFirstApi = true
                }
            }
        }
    }

    fun updateMessageExtras(messageId: String, messageExtras: Message.Extras?) {
        // Applies only to the chat id read inside the coroutine; nothing happens without one.
        viewModelScope.launch {
            chatId?.let { chatId ->
                updateMessageExtrasUseCase(chatId, messageId, messageExtras)
            }
        }
    }

    fun updateMessageStatus(chatId: String, messageId: String, status: Message.MessageStatus) {
        // The app scope keeps the status write alive after the screen closes.
        appScope.launch { updateMessageStatusUseCase(chatId, messageId, status) }
    }

    suspend fun updateUnreadCount(acknowledgementKey: String?, unreadCount: Int?) {
        // Suspends until the conversation's unread count is updated; a null count is passed
        // through as it is.
        updateConversationUseCase(acknowledgementKey, unreadCount)
    }

    /**
     * Copies the stored top-completion flag into the sync-data state and keeps its other fields. A
     * missing result sets the flag to false, and nothing happens without a chat id.
     */
    private fun syncTopSyncCompletionData() {
        appScope.launch {
            chatId?.let {
                val topSyncCompletionData = getTopAndBottomSyncCompletionDataUseCase(it).data
                messagesSyncDataMutableStateFlow.value = messagesSyncDataMutableStateFlow.value.copy(
                    isAllMessagesReceivedFromTop = topSyncCompletionData?.isAllMessagesReceivedFromTop ?: false
                )
            }
        }
    }
}
