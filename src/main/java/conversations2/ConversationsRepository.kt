/*
 * Keeps conversation state in step between a remote API, the local conversations content provider
 * and message storage. A single instance is created under a lock, and its collaborators are built
 * on first use. Opening a conversation runs through startConversationInternal: it checks the WMS
 * link and visitor fields, marks an ongoing add-visit request, calls the server, and then
 * onNewChatSuccess writes chat ids, status and queue data while holding a shared mutex. Leaving a
 * missed message takes a similar path through handleLeaveMessage, and restarts the conversation
 * when the server reports the chat is unavailable. The deletion helpers remove provider rows first
 * and then delete the matching chats.
 */
package conversations2

import android.app.Application
import android.content.ContentValues
import cache.ConversationCache
import chats.ChatRepository
import com.google.gson.Gson
import com.zoho.livechat.android.R.string as StringRes
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.toResult
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.conversations.data.remote.entities.ConversationResponse
import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toMessage
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.SalesIQContract
import com.zoho.livechat.android.provider.SalesIQProvider
import com.zoho.livechat.android.utils.ConversationHelper
import com.zoho.livechat.android.utils.LiveChatUtil
import connection.WmsConnector
import coroutines.AppCoroutines
import diagnostics.Diagnostic
import domain.ConversationRepository
import errors.ErrorCode
import extensions.isGreaterThan
import extensions.isNotNull
import extensions.isNull
import extensions.orZero
import extensions.toLongOrZero
import formatting.MessageFormatter
import json.GsonProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import messagesdata.MessagesRepository
import preferences.PreferenceKeys
import remote.ConversationsRemoteDataSource
import result.SalesIQResult
import settings.PreferenceKey
import app.livechat.state.ChatUtils
import app.livechat.state.LiveChatHolder
import telemetry.DiagnosticsRemoteDataSource
import usecases.GetConversationText
import visitor.VisitorInfo
import wms.WmsConnectionManager

/**
 * Implements the domain conversation repository. The constructor is private, so instances come
 * only from the companion.
 */
class ConversationsRepository private constructor(private val application: Application) : ConversationRepository {
    companion object {
        /**
         * Holds the single instance. It is read and written only inside synchronized(LOCK), so
         * concurrent first calls create just one repository.
         */
        private var INSTANCE: ConversationsRepository? = null
        private val LOCK = Any()
        /**
         * Returns the existing instance when there is one. An application passed on a later call
         * is ignored, because the first one is kept.
         */
        operator fun invoke(application: Application): ConversationsRepository = synchronized(LOCK) {
            INSTANCE ?: ConversationsRepository(application).also { INSTANCE = it }
        }

        /**
         * Java-facing entry that delegates to invoke, so it shares the same cached instance.
         */
        @JvmStatic
        fun getInstance(application: Application): ConversationsRepository = invoke(application)

        /**
         * The repository, once the application is known.
         */
        @JvmStatic
        fun getInstance(): ConversationsRepository = invoke(MobilistenInitProvider.getApplication()!!)
    }

    /**
     * The collaborators below are created on first access, so building the repository does no
     * data-source setup.
     */
    private val remoteDataSource by lazy {
        ConversationsRemoteDataSource()
    }
    private val diagnosticsRemoteDataSource by lazy {
        DiagnosticsRemoteDataSource()
    }

    private val localDataSource by lazy { ConversationsLocalDataSource() }
    private val conversationCache by lazy { ConversationCache() }
    private val visitorInfo by lazy { VisitorInfo.getInstance(application) }
    /**
     * Calls GsonProvider on every access instead of storing the value in a field of this class.
     */
    private val gson: Gson get() = GsonProvider.getGson()
    private val messageRepository by lazy { MessagesRepository.getInstance(application) }
    private val chatRepository by lazy { ChatRepository.getInstance(application) }

    /**
     * Deletes conversation rows that match the id and status filters and returns the row count
     * reported by the provider. When isRemoteDelete is set, it then deletes the matching chats
     * through chatRepository.
     */
    private suspend fun deleteConversations(
        chatId: String? = null,
        visitorId: String? = null,
        isRemoteDelete: Boolean = true,
        conversationStatus: Array<Int> = arrayOf()
    ): Int {
        val chatVisitorPairs: ArrayList<Pair<String?, String?>> = arrayListOf<Pair<String?, String?>>()
        // Runs only for a remote delete with no ids. It captures pairs from rows whose status is
        // not 1, 5, 6 or 7 before the delete, because those rows are gone afterwards.
        if (isRemoteDelete && chatId.isNull() && visitorId.isNull()) {
            val query = "SELECT CHATID, VISITORID FROM SIQ_CONVERSATIONS WHERE (STATUS != '1' AND STATUS != '5' AND STATUS != '6' AND STATUS != '7')"
            collectChatVisitorPairs(query, chatVisitorPairs)
        }
        // Adds one 'STATUS != ?' clause per status, joined by AND. For example, arrayOf(1, 6)
        // gives '(STATUS != ? AND STATUS != ?)', and an empty array gives no status clause.
        val statusSelection = if (conversationStatus.isEmpty()) {
            ""
        } else {
            "(" + conversationStatus.joinToString(" AND ") { "STATUS != ?" } + ")"
        }
        // With both ids, a row matches on either column, so rows with the chat id or the visitor
        // id are removed.
        val idSelection = when {
            chatId.isNotNull() && visitorId.isNotNull() -> "(CHATID =? OR VISITORID =? )"
            chatId.isNotNull() -> {
                "(CHATID =?)"
            }

            visitorId.isNotNull() -> "(VISITORID =?)"
            else -> ""
        }
        // With no statuses and no ids, both parts are empty and so is the selection.
        val selection = "$statusSelection$idSelection"
        // Arguments follow the order of their placeholders: statuses first, then the chat id, then
        // the visitor id. For example, statuses [1, 6] with no ids give ['1', '6'].
        val selectionArgs = when {
            conversationStatus.isNotEmpty() && chatId.isNull() && visitorId.isNull() -> {
                (conversationStatus.map { it.toString() }).toTypedArray()
            }
            chatId != null && visitorId != null && conversationStatus.isNotEmpty() -> {
                (conversationStatus.map { it.toString() } + chatId + visitorId).toTypedArray()
            }
            chatId != null && visitorId != null -> arrayOf(chatId, visitorId)
            chatId != null -> arrayOf(chatId)
            visitorId != null -> arrayOf(visitorId)
            else -> null
        }
        val result = application.contentResolver.delete(
            SalesIQContract.ConversationEntry.CONTENT_URI, selection,
            selectionArgs
        )

        // When an id was given, only a chat id leads to a chat delete. A visitor id on its own
        // removes rows but deletes no chat.
        if (isRemoteDelete) {
            if (chatId.isNotNull() || visitorId.isNotNull()) {
                if (chatId != null) {
                    chatRepository.deleteChat(chatId, visitorId)
                }
            } else {
                // Uses the pairs captured before the local delete and skips pairs whose chat id is
                // null.
                for (pair in chatVisitorPairs) {
                    val pairChatId = pair.first
                    if (pairChatId != null)
                        chatRepository.deleteChat(pairChatId, pair.second)
                }
            }
        }
        return result
    }

    /**
     * Runs the raw query and appends each row's CHATID and VISITORID to pairs; either value may be
     * null. An empty result adds nothing, and the cursor is closed after reading.
     */
    private fun collectChatVisitorPairs(query: String, pairs: ArrayList<Pair<String?, String?>>) {
        val cursor = SalesIQProvider.executeRawQuery(query)
        // The cursor is moved to the first row before the count check, so the do-while starts on
        // that row.
        cursor.moveToFirst()
        if (cursor.count.isGreaterThan(0)) {
            do {
                val chatId = cursor.getString(cursor.getColumnIndexOrThrow("CHATID"))
                val visitorId = cursor.getString(cursor.getColumnIndexOrThrow("VISITORID"))
                pairs.add(Pair(chatId, visitorId))
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * For example, [(null, 'screenName'), ('x', 'sessionId'), ('', 'visitorWmsId')] gives
     * 'screenName, visitorWmsId.'. When nothing is missing, the result is just '.'.
     */
    private fun formatMissingFields(fields: List<Pair<Any?, String>>): String {
        // Keeps only the fields whose value is null or empty
        return StringBuilder()
            .append(
                fields.filter { it.first.isNull() || it.first.toString().isEmpty() }
                    .joinToString(", ") { it.second }
            )
            .append('.')
            .toString()
    }

    /**
     * Fetches stored question messages for the key, narrowed by chat id when one is given. It
     * takes the first emission of the flow and maps its first entity to a Message, or returns null
     * when there is no data or no row.
     */
    suspend fun getQuestion(acknowledgementKey: String?, chatId: String? = null): Message? {
        return messageRepository.getMessages(acknowledgementKey, chatId, Message.MessageType.Question).map { flow ->
            flow.first().firstOrNull()?.toMessage(application, gson)
        }.data
    }

    /**
     * Fails when the pre-chat form has no question key. Otherwise it saves, as the draft, the
     * visitor field that the key names, which may be null.
     */
    override suspend fun loadDraftWithAvailableInputData(chatId: String): SalesIQResult<Unit> {
        val question = ConversationHelper.getPreChatForm()?.content?.question?.key
            ?: return SalesIQResult.failure(Throwable("Form is null"))


        localDataSource.saveDraft(chatId, visitorDetail(question))
        return SalesIQResult.completed()
    }

    /**
     * Joins a conversation on the server at most once per cached id. The joined set in
     * conversationCache is checked first and is added to only after a successful response.
     */
    override suspend fun joinConversation(chatId: String, conversationId: String): SalesIQResult<Unit> {
        val screenName = visitorInfo.getScreenName()
        val visitorWmsId = visitorInfo.getVisitorWmsId()
        val sessionId = visitorInfo.getSessionId()

        // The joined set is emptied only by clearJoinedConversations, so an id can be joined again
        // after that call.
        val shouldCreateConversation = !conversationCache.getJoinedConversations().contains(conversationId)

        // An already-joined id fails without a diagnostic. Missing visitor fields fail with a
        // JoinFailed diagnostic that names them, for example 'sessionId.'.
        if (screenName == null || visitorWmsId == null || sessionId == null || !shouldCreateConversation) {
            if (shouldCreateConversation) {
                val errorMessage = formatMissingFields(
                    listOf(
                        screenName to "screenName",
                        visitorWmsId to "visitorWmsId",
                        sessionId to "sessionId"
                    )
                )

                sendDiagnostic(
                    Diagnostic.JoinFailed(errorMessage)
                )
                return SalesIQResult.failure(Throwable("The following variable(s) must not be null for /join: $errorMessage"))
            } else {
                return SalesIQResult.failure(Throwable("Conversation already joined (ID: $conversationId)"))
            }
        }

        val response = remoteDataSource.joinConversation(screenName, conversationId, sessionId, visitorWmsId)

        if (response.isSuccess) {
            conversationCache.getJoinedConversations().add(conversationId)
        }
        // A failure with no error body gets a placeholder error. When the error has a code, that
        // code is passed to the local data source's handleError for this conversation.
        if (!response.isSuccess) {
            val error = response.error ?: SalesIQResponse.Error(
                null,
                SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null")),
                null
            )
            error.code?.let { localDataSource.handleError(conversationId, it.toInt()) }
        }

        return response.toResult()
    }

    /**
     * The waiting-message text is picked in this order: a null or empty configured text falls back
     * to the string resource. Text containing '%' is formatted with the chat id and falls back to
     * the resource if formatting returns null. Any other text is returned unchanged.
     */
    override fun getConversationText(chatId: String, type: GetConversationText.Type): SalesIQResult<String> {
        return SalesIQResult.success(
            when (type) {
                GetConversationText.Type.WaitingMessage -> {
                    val text = visitorInfo.getWaitingMessage()
                    when {
                        text.isNullOrEmpty() -> {
                            application.getString(StringRes.waiting_message)
                        }
                        text.contains("%") -> {
                            MessageFormatter.format(chatId, text) ?: application.getString(StringRes.waiting_message)
                        }
                        else -> {
                            text
                        }
                    }
                }
            }
        )
    }

    override fun getConversationId(chatId: String): SalesIQResult<String?> {
        return localDataSource.getConversationId(chatId)
    }

    /**
     * Reading and writing the latest conversation time are delegated to the local data source.
     * onNewChatSuccess compares against this value before it overwrites chat ids.
     */
    override fun getLatestConversationTime(chatId: String): SalesIQResult<Long> {
        return localDataSource.getLatestConversationTime(chatId)
    }

    override fun updateLatestConversationTime(chatId: String, time: Long): SalesIQResult<Unit> {
        return localDataSource.updateLatestConversationTime(chatId, time)
    }

    /**
     * Forgets every joined id, so joinConversation will call the server again for any of them.
     */
    override fun clearJoinedConversations(): SalesIQResult<Unit> {
        conversationCache.getJoinedConversations().clear()
        return SalesIQResult.success(Unit)
    }

    /**
     * With no available ids, removes every row whose status is not 1, 5, 6 or 7 and deletes their
     * chats. Otherwise it deletes, by chat id and visitor id, the rows in status 2, 3 or 4 whose
     * chat id is not available. The result is true when any row was removed.
     */
    override suspend fun clearConversationsExcept(availableIds: List<String>): SalesIQResult<Boolean> {
        val chatVisitorIds = ArrayList<Pair<String?, String?>>()
        var isDeleted = false
        if (availableIds.isEmpty()) {
            // Statuses 1, 6, 5 and 7 are excluded through 'STATUS != ?' clauses. Because no id is
            // given, the remote path deletes the chats that deleteConversations captured
            // beforehand.
            isDeleted = deleteConversations(
                conversationStatus = arrayOf(1, 6, 5, 7)
            ) > 0
        } else {
            val query = "SELECT CHATID, VISITORID FROM SIQ_CONVERSATIONS WHERE (STATUS = '2' OR STATUS = '4' OR STATUS = '3')"
            collectChatVisitorPairs(query, chatVisitorIds)
            // Drops pairs that are still listed as available. For example, rows for chats A and B
            // with availableIds [A] leave only B to delete.
            chatVisitorIds.removeAll { pair -> availableIds.contains(pair.first) }

            for (pair in chatVisitorIds) {
                // Each delete matches on chat id or visitor id, so one call can remove more than
                // one row.
                val isConvDeleted = deleteConversations(pair.first, pair.second) > 0
                // Any deletion makes the result true.
                isDeleted = isDeleted || isConvDeleted

            }
        }

        return SalesIQResult.success(isDeleted)
    }

    override suspend fun saveDraft(chatId: String, draft: String?): SalesIQResult<Unit> {
        return localDataSource.saveDraft(chatId, draft)
    }

    override suspend fun updateConversation(acknowledgementKey: String, unreadCount: Int?): SalesIQResult<Unit> {
        return localDataSource.updateConversation(acknowledgementKey, unreadCount = unreadCount)
    }

    /**
     * Sends a leave-message request for the question stored under acknowledgementKey. On success,
     * handleLeaveMessage moves the local chat to the server's ids. A ChatNotAvailable error retags
     * the row with a temporary chat id and starts a new conversation for it, and any other failure
     * marks the question as failed. The ongoing add-visit id is cleared before every return.
     */
    override suspend fun leaveAsMissedConversation(
        chatId: String,
        acknowledgementKey: String,
        embeddedMessages: String?,
        question: String?,
        leaveMessageType: String?
    ): SalesIQResult<LeaveMessageResponse> {
        val screenName = visitorInfo.getScreenName()
        val visitorWmsId = visitorInfo.getVisitorWmsId()
        // A reopen question takes precedence; the plain question is used only when there is no
        // reopen question. Each lookup takes the first emission of its flow.
        val questionEntity = messageRepository.getMessages(acknowledgementKey, chatId, Message.MessageType.ReopenQuestion)
            .data?.first()?.firstOrNull()
            ?: messageRepository.getMessages(acknowledgementKey, chatId, Message.MessageType.Question)
                .data?.first()?.firstOrNull()
        val messageId = questionEntity?.messageId
        // A missing screen name or WMS id, or a null or empty message id, fails before any network
        // call, and the error lists the missing names.
        if (screenName == null || visitorWmsId == null || messageId.isNullOrEmpty()) {
            ConversationHelper.clearOngoingAddVisitRequestId()
            val errorMessage = formatMissingFields(
                listOf(
                    screenName to "screenName",
                    visitorWmsId to "visitorWmsId",
                    questionEntity?.messageId to "messageId"
                )
            )
            return SalesIQResult.failure(Throwable("The following variable(s) must not be null for /leavemessage: $errorMessage"))
        }
        val response = remoteDataSource.leaveMessage(
            screenName,
            messageId,
            visitorWmsId,
            visitorInfo.getVisitorName(),
            visitorInfo.getVisitorEmail(),
            visitorInfo.getVisitorPhone(),
            visitorInfo.getVisitId(),
            visitorInfo.getDevice(),
            leaveMessageType,
            gson.toJson(conversationCache.getCustomValues()),
            question,
            embeddedMessages,
            acknowledgementKey
        )
        // Together these record whether the fallback restart succeeded and which chat id the
        // caller should follow.
        var isRestarted = false
        var newChatId: String? = chatId
        if (response.isSuccess) {
            val data = response.data
            if (data != null) {
                handleLeaveMessage(data)
                newChatId = data.chatId
            }
        } else {
            val error = response.error ?: SalesIQResponse.Error(
                null,
                SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null")),
                null
            )
            val errorCode = error.code
            // On ChatNotAvailable, the row with this CONVID gets CHATID 'temp_chid', so the chat
            // can be read back by that id and restarted with its attender.
            if (errorCode != null && errorCode.toInt() == ErrorCode.ChatNotAvailable.code) {
                application.contentResolver?.update(
                    SalesIQContract.ConversationEntry.CONTENT_URI,
                    ContentValues().apply { put("CHATID", "temp_chid") },
                    "CONVID=?",
                    arrayOf(acknowledgementKey)
                )
                val chat = LiveChatUtil.getChat("temp_chid")
                if (chat != null) {
                    // The restart runs without pre-chat and without showing live chat. The leave
                    // message type goes into the additionalInfo position.
                    val result = startConversationInternal(
                        acknowledgementKey,
                        question,
                        embeddedMessages,
                        false,
                        false,
                        chat.getAttenderEmail(),
                        chat.getAttenderid(),
                        leaveMessageType
                    )
                    // After a successful restart, the returned chat id replaces the old one when
                    // it is present.
                    if (result.isSuccess) {
                        result.data?.let { newChatId = it }
                        isRestarted = true
                    }
                }
            } else {
                messageRepository.updateMessageStatus(
                    acknowledgementKey,
                    Message.MessageType.Question,
                    Message.MessageStatus.Failure
                )
            }
        }
        ConversationHelper.clearOngoingAddVisitRequestId()

        // The call succeeds if either the leave message or the restart succeeded. For example,
        // ChatNotAvailable followed by a successful restart returns success with isRestarted true
        // and the response's own success flag false.
        val leaveMessageResponse = LeaveMessageResponse(newChatId, isRestarted, response.isSuccess)
        if (isRestarted || response.isSuccess) {
            return SalesIQResult.success(leaveMessageResponse)
        }
        // Otherwise the server's message and code come back as an error, or a generic failure when
        // there is no error body.
        response.error?.let {
            return SalesIQResult.error(SalesIQResult.Error(it.message, it.code))
        }
        return SalesIQResult.failure(Throwable("Leave message failed and cause is null"))
    }

    /**
     * Public entry that drops the chat id returned by startConversationInternal. The attender
     * email is passed before the attender id to match the internal parameter order.
     */
    override suspend fun startConversation(
        acknowledgementKey: String,
        question: String,
        embeddedMessages: String,
        isPreChat: Boolean,
        isLiveChatToBeShown: Boolean,
        additionalInfo: String?,
        attenderId: String?,
        attenderEmail: String?
    ): SalesIQResult<Unit> {
        return startConversationInternal(
            acknowledgementKey,
            question,
            embeddedMessages,
            isPreChat,
            isLiveChatToBeShown,
            attenderEmail,
            attenderId,
            additionalInfo
        ).map { }
    }

    /**
     * Opens a conversation on the server and returns its chat id. It makes sure WMS is connected
     * and checks the visitor fields and the question. It then marks acknowledgementKey as the
     * ongoing add-visit request so overlapping attempts are rejected, sends the request, and
     * applies a success through onNewChatSuccess. The ongoing id is cleared before the result is
     * returned.
     */
    private suspend fun startConversationInternal(
        acknowledgementKey: String,
        question: String?,
        embeddedMessages: String?,
        isPreChat: Boolean,
        isLiveChatToBeShown: Boolean,
        attenderEmail: String?,
        attenderId: String?,
        additionalInfo: String?
    ): SalesIQResult<String> {
        // Connects WMS if it is not connected
        if (WmsConnectionManager.getStatus() != WmsConnectionManager.Status.CONNECTED) {
            // A failed connect ends the attempt before the ongoing id is set, so there is nothing
            // to clear.
            val wmsConnected = WmsConnector.connect()
            if (!wmsConnected) {
                LiveChatUtil.log("WmsConnection, onConversationStart, Wms connection failed")
                return SalesIQResult.failure(Throwable("WMS connection failed"))
            }
        }
        val visitorScreenName = visitorInfo.getScreenName()
        val visitorWmsId = visitorInfo.getVisitorWmsId()
        val appId = visitorInfo.getAppId()
        // The stored question supplies the content, id and responded message. When it is null, the
        // question argument is used instead.
        val questionMessage = getQuestion(acknowledgementKey)

        // Any ongoing request, a missing visitor field, or having neither a stored nor a given
        // question ends the attempt with a diagnostic. The request in flight clears its id on return,
        // so the next attempt is not blocked.
        if (ConversationHelper.getOngoingAddVisitRequestId() != null || visitorScreenName == null || visitorWmsId == null || appId == null || (questionMessage?.content == null && question == null)) {
            // When a request is already ongoing, the message names that request's id instead of
            // listing missing fields.
            val errorMessage = if (ConversationHelper.getOngoingAddVisitRequestId() == null) {
                val missingFields = formatMissingFields(
                    listOf(
                        visitorScreenName to "screenName",
                        visitorWmsId to "visitorWmsId",
                        questionMessage to "question",
                        appId to "appId",
                        questionMessage?.content to "questionMessage",
                        questionMessage?.id to "questionId"
                    )
                )
                "The following variable(s) must not be null for open conversation Id $acknowledgementKey: $missingFields"
            } else {
                "onGoingAddVisitRequestId: " + ConversationHelper.getOngoingAddVisitRequestId()
            }

            sendDiagnostic(
                Diagnostic.OpenConversationFailed(errorMessage)
            )
            return SalesIQResult.failure(Throwable(errorMessage))
        }
        // Set only after the checks pass, and cleared again once the response has been handled.
        ConversationHelper.setOngoingAddVisitRequestId(acknowledgementKey)
        // Defaults to true when the preference result carries no value.
        val isLoggerEnabled = visitorInfo.getPreference(PreferenceKeys.keyOf(PreferenceKey.IsLoggerEnabled), true).data ?: true
        // The question text prefers the stored message, then the argument, then an empty string,
        // and the question id falls back to the current elapsed time. A non-empty attenderId
        // overrides the cached attender, the attender email is sent only for pre-chat, and custom
        // values are sent as JSON only when non-empty.
        val response = remoteDataSource.startConversation(
            visitorScreenName,
            appId,
            visitorWmsId,
            questionMessage?.content ?: question ?: "",
            acknowledgementKey,
            questionMessage?.id ?: LiveChatHolder.getElapsedTime().toString(),
            embeddedMessages,
            isLoggerEnabled,
            isPreChat,
            isLiveChatToBeShown,
            visitorInfo.getSessionId(),
            visitorInfo.getVisitId(),
            visitorInfo.getDevice(),
            visitorInfo.getVisitorName(),
            visitorInfo.getVisitorEmail(),
            visitorInfo.getVisitorPhone(),
            if (!attenderId.isNullOrEmpty()) attenderId else conversationCache.getAttenderId(),
            if (isPreChat) attenderEmail else null,
            visitorInfo.getGclid(),
            visitorInfo.getMsclkid(),
            additionalInfo,
            if (conversationCache.getCustomValues().isNotEmpty()) gson.toJson(conversationCache.getCustomValues()) else null,
            questionMessage?.respondedMessage?.let {
                gson.toJsonTree(it)
            },
            conversationCache.getStartTime(),
            conversationCache.getAgents()
        )
        if (response.isSuccess) {
            val conversationResponse = response.data
            // runCatching stops an exception from applying the response from escaping, so the
            // ongoing id below is still cleared. The block yields a diagnostic for a null response
            // or a null id, and null otherwise.
            val outcome = runCatching {
                onNewChatSuccess(conversationResponse, acknowledgementKey, isPreChat)
                when {
                    conversationResponse == null -> Diagnostic.NullResponse(
                        "The response of open conversation is null screen name: $visitorScreenName acknowledgement key: $acknowledgementKey"
                    )
                    conversationResponse.id == null -> Diagnostic.NullChatId(
                        "The chat Id from response of open conversation is null screen name: $visitorScreenName acknowledgement key: $acknowledgementKey"
                    )
                    else -> null
                }
            }
            // An exception is reported as OpenConversationError; otherwise any NullResponse or
            // NullChatId diagnostic is sent.
            outcome.exceptionOrNull()?.let {
                sendDiagnostic(Diagnostic.OpenConversationError(it.message))
            }
            outcome.getOrNull()?.let {
                sendDiagnostic(it)
            }
        } else {
            response.error ?: SalesIQResponse.Error(
                null,
                SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null")),
                null
            )
            // A failed request marks the stored question as failed.
            messageRepository.updateMessageStatus(
                acknowledgementKey,
                Message.MessageType.Question,
                Message.MessageStatus.Failure
            )
        }
        // The response data is replaced by its chat id before conversion, so a success carries
        // that chat id, which may be null.
        val result = response.copy(data = response.data?.chatId).toResult()
        ConversationHelper.clearOngoingAddVisitRequestId()
        return result
    }

    /**
     * Reports only when a screen name is known; otherwise the entry is dropped.
     */
    private suspend fun sendDiagnostic(entry: Diagnostic) {
        if (visitorInfo.getScreenName().isNotNull()) {
            diagnosticsRemoteDataSource.report(visitorInfo.getScreenName()!!, entry)
        }
    }

    /**
     * Applies a successful open-conversation response while holding the shared conversation mutex,
     * the same lock that handleLeaveMessage takes. It saves the ids and marks the question sent.
     * Then, if a local chat exists for acknowledgementKey, it writes department, visit, status,
     * chat ids and queue data to that chat's row and fires CHAT_OPEN. A null response does
     * nothing.
     */
    private suspend fun onNewChatSuccess(conversationData: ConversationResponse?, acknowledgementKey: String, isPreChat: Boolean) {
        conversationData ?: return

        AppCoroutines.Locks.getConversationMutex().withLock {
            val chat = LiveChatUtil.getChatFromConvID(acknowledgementKey)
            // For a triggered chat that already has a chat id, the trigger is marked. The
            // conversation is also saved under that existing chat id in a separately launched
            // coroutine that this block does not wait for.
            if (chat != null && chat.isTriggeredChat() && chat.getChid() != null) {
                messageRepository.markTriggered(chat.getConvID())
                if (conversationData.chatId != null) {
                    AppCoroutines.getScope().launch {
                        messageRepository.saveConversation(
                            chat.getChid(),
                            acknowledgementKey,
                            conversationData.id,
                            conversationData.chatId,
                            conversationData.wmsChatId
                        )
                    }
                }
            }

            messageRepository.saveConversation(
                null,
                acknowledgementKey,
                conversationData.id,
                conversationData.chatId,
                conversationData.wmsChatId
            )

            messageRepository.saveMessageStatus(
                conversationData.id,
                Message.MessageType.Question,
                Message.MessageStatus.Sent
            )

            val contentValues = ContentValues()

            // Without a local chat, only the saves above take effect.
            if (chat == null) {
                return
            }

            conversationData.department?.id?.let {
                contentValues.put("DEPTID", it)
            }

            conversationData.referenceId?.let {
                contentValues.put("VISITID", it)
            }

            conversationData.startTime?.let {
                contentValues.put("LAST_INITIATED_TIME", it)
            }

            val chatId = conversationData.chatId
            // Chat ids and status are written only when the response's start time is later than
            // the stored latest time. For example, 2000 against a stored 1500 updates the row,
            // while 1500 against 1500 does not.
            if (chatId != null && conversationData.startTime.toLongOrZero() > localDataSource.getLatestConversationTime(chatId).data.orZero()) {
                contentValues.put("CHATID", chatId)
                contentValues.put("RCHATID", conversationData.wmsChatId)
                contentValues.put("VISITORID", conversationData.id)

                if (conversationData.chatStatus?.state == 3) {
                    // Resets attender, unread count, timers and queue details
                    contentValues.put("STATUS", 3)
                    contentValues.put("ATTENDER_ID", "")
                    contentValues.put("ATTENDER", "")
                    contentValues.put("ATTENDER_IMGKEY", "")
                    contentValues.put("ATTENDER_EMAIL", "")
                    contentValues.put("UNREAD_COUNT", 0)
                    contentValues.put("TIMER_START_TIME", 0)
                    contentValues.put("TIMER_END_TIME", 0)
                    contentValues.put("QUEUEPOSITION", -1)
                    contentValues.put("QUEUE_END_TIME", -1)
                    contentValues.put("QUEUE_START_TIME", -1)
                    // LMTIME falls back to the current elapsed time when the server sends none.
                    contentValues.put("LMTIME", conversationData.lastModifiedTime ?: LiveChatHolder.getElapsedTime())
                    contentValues.put("SHOW_QUEUE", 0)
                } else {
                    // Otherwise status 5 is stored for pre-chat conversations and 1 for all
                    // others.
                    contentValues.put("STATUS", if (isPreChat) 5 else 1)
                }
            } else {
                LiveChatUtil.log("NewConversationFallback")
            }

            // The waiting timer starts now only when the response has no queue type and a positive
            // waiting time is configured.
            if (conversationData.queueType.isNull() && LiveChatUtil.getChatWaitingTime() > 0L) {
                contentValues.put("WAITING_TIMER_START_TIME", LiveChatHolder.getElapsedTime())
            }

            // Every collected column is written in one update of the row keyed by CONVID. When the
            // start time was not later, only the optional columns are present.
            application.contentResolver?.update(
                SalesIQContract.ConversationEntry.CONTENT_URI,
                contentValues,
                "CONVID=?",
                arrayOf(acknowledgementKey)
            )

            // If the open chat screen shows this chat, it is refreshed with the new chat id.
            if (ChatUtils.isChatOpen() && ChatUtils.getChatId() == chat.getChid()) {
                ChatUtils.refreshChat(true, conversationData.chatId)
            }

            val queueType = conversationData.queueType
            if (queueType != null) {
                val module = conversationData.module
                val queueChatId = conversationData.chatId
                // Queue position and average response time are stored when the module is
                // 'chat_queue' or the queue type is 'chat' (both compared case-insensitively) and
                // a chat id exists.
                if (((module != null && module.equals("chat_queue", true)) || queueType.equals("chat", true)) && queueChatId != null) {
                    localDataSource.updateChatQueueDetails(
                        queueChatId,
                        conversationData.currentPosition,
                        conversationData.averageResponseTime
                    )
                }
            }

            // A chat whose status is not 2 saves the conversation again and takes the server's
            // chat id in memory before its question is marked sent.
            if (chat.getStatus() != 2) {
                messageRepository.saveConversation(
                    null,
                    acknowledgementKey,
                    conversationData.id,
                    conversationData.chatId,
                    conversationData.wmsChatId
                )
                chat.setChid(conversationData.chatId)
                messageRepository.saveMessageStatus(
                    conversationData.id,
                    Message.MessageType.Question,
                    Message.MessageStatus.Sent
                )
            }

            if (LiveChatUtil.isMultipleChatsDisabled() && LiveChatUtil.isTriggerChatAvailable()) {
                LiveChatUtil.deleteTriggerChat()
            }

            // Prefers the last stored message for the new chat id and falls back to the chat's
            // current last message before notifying listeners.
            val lastMessage = conversationData.chatId?.let { id ->
                messageRepository.getLastMessage(id).data?.toMessage(application, gson)
            } ?: chat.getLastMessage()
            chat.setLastMessage(lastMessage)
            LiveChatUtil.triggerChatListener("CHAT_OPEN", chat)
        }
    }

    /**
     * Records a successful leave message under the conversation mutex. It inserts a MISSED_CHAT
     * info message, saves the ids, moves the chat row from its old chat id to the server's ids,
     * and sets the in-memory chat to status 3 before syncing it. It does nothing when no chat
     * matches the acknowledgement key.
     */
    private suspend fun handleLeaveMessage(response: ConversationResponse) {
        AppCoroutines.Locks.getConversationMutex().withLock {
            val chat = LiveChatUtil.getChatFromConvID(response.acknowledgementKey) ?: return
            // Adds the missed chat message locally
            val creationTime = LiveChatHolder.getElapsedTime() + 700
            val chatId = response.chatId
            // The info message is inserted only when the response carries a chat id; the same
            // creation time is used for both timestamps.
            if (chatId != null) {
                val messageEntity = MessageEntity(
                    response.acknowledgementKey,
                    response.id,
                    chatId,
                    null,
                    null,
                    Message.MessageType.InfoMessage.stringValue,
                    Message.MessageStatus.Sent.ordinal,
                    creationTime.toString(),
                    "",
                    gson.toJson(
                        MessageResponse.Message(
                            null, null, null, null, null,
                            "MISSED_CHAT",
                            null, null, null, null, null, null, null, null, null
                        )
                    ),
                    null, null, null, null, null, null, null,
                    false,
                    null, null, null, null, null, null,
                    false,
                    null,
                    MessageEntity.Time(
                        creationTime,
                        creationTime,
                        -1L
                    )
                )
                messageRepository.insertMessage(messageEntity, true)
            }

            messageRepository.saveConversation(
                null,
                response.acknowledgementKey,
                response.id,
                response.chatId,
                response.wmsChatId
            )

            val values = ContentValues().apply {
                put("CHATID", response.chatId)
                put("RCHATID", response.wmsChatId)
            }
            // The row is found by the chat's old chat id, so this update must run before setChid
            // below replaces that id.
            application.contentResolver?.update(
                SalesIQContract.ConversationEntry.CONTENT_URI, values, "CHATID=?", arrayOf(chat.getChid())
            )

            response.referenceId?.let { chat.setVisitid(it) }
            chat.setVisitorid(response.id)
            chat.setStatus(3)
            chat.setChid(response.chatId)

            // The updated chat is synced to the provider before its question is marked sent.
            SalesIQProvider.syncConversation(chat)
            messageRepository.saveMessageStatus(response.id, Message.MessageType.Question, Message.MessageStatus.Sent)
        }
    }

    /**
     * Maps a pre-chat question key, compared case-insensitively, to the matching visitor field;
     * for example, 'Visitor_Email' returns the stored email. A name that isAnnonVisitorbyName
     * accepts yields null, and so does any other key.
     */
    private fun visitorDetail(question: String?): String? {
        return if (question.equals("visitor_name", true)) {
            val name = visitorInfo.getVisitorName()
            if (LiveChatUtil.isAnnonVisitorbyName(name)) {
                null
            } else name
        } else if (question.equals("visitor_email", true)) {
            visitorInfo.getVisitorEmail()
        } else if (question.equals("visitor_phone", true)) {
            visitorInfo.getVisitorPhone()
        } else {
            null
        }
    }
}
