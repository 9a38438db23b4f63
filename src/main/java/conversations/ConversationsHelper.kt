/*
 * Provides static entry points for reading, joining, clearing and starting visitor chats, built on
 * repository wrappers that are created lazily on first use. A start request captures the current
 * activity and runs on the app coroutine scope. canStartChat then reports through a Boolean
 * callback whether a chat may begin, and the validation handlers open ChatActivity with intent
 * extras. Each caller's VisitorChat callback is parked in a concurrent map under the same
 * acknowledgement key that the intent carries, and invokeStartChatCallback later delivers it once
 * on the main thread. Every lazy initializer needs MobilistenInitProvider.getApplication() to be
 * non-null on first access.
 */
package conversations

import android.app.Activity
import android.content.Intent
import callbacks.ResultCallback
import com.zoho.livechat.android.R
import com.zoho.livechat.android.VisitorChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ConfigUtil
import com.zoho.livechat.android.utils.DepartmentUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.salesiqembed.android.tracking.UTSUtil
import conversations2.ConversationsRepository
import conversationsdomain.CacheRepo
import conversationsdomain.ChatJoinRepo
import conversationsdomain.ChatTimeUpdater
import conversationsdomain.ConversationRepo
import conversationsdomain.ConversationsCleaner
import conversationsdomain.DraftRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import lifecycle.ActivityTracker
import messagesdata.MessagesRepository
import messagesdomain.ChatStoreRepo
import extensions.toLongOrZero
import restrictions.AccessChecker
import results.CallbackResult
import results.ChatResult
import coroutines.AppCoroutines
import sessiondata.SessionRepository
import sessiondomain.MessageSync
import sessiondomain.VisitorRepo
import app.livechat.state.ChatUtils
import visitor.VisitorInfo
import waitingchats.WaitingChatStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ConversationsHelper {

    /**
     * The !! makes the first access throw if the application is not yet available. Later accesses
     * reuse the same repository, and the wrappers below are all built around it.
     */
    private val conversationsRepository by lazy { ConversationsRepository.getInstance(MobilistenInitProvider.getApplication()!!) }
    private val messagesRepositoryLazy: Lazy<MessagesRepository> = lazy { MessagesRepository.getInstance(MobilistenInitProvider.getApplication()!!) }
    private val draftRepoLazy: Lazy<DraftRepo> = lazy { DraftRepo(getConversationsRepository()) }
    private val chatJoinRepoLazy: Lazy<ChatJoinRepo> = lazy { ChatJoinRepo(getConversationsRepository()) }
    private val cacheRepoLazy: Lazy<CacheRepo> = lazy { CacheRepo(getConversationsRepository()) }
    private val conversationsCleanerLazy: Lazy<ConversationsCleaner> = lazy { ConversationsCleaner(getConversationsRepository()) }
    /**
     * Unlike the conversation wrappers, ChatStoreRepo wraps the messages repository. VisitorRepo
     * and MessageSync below share the session repository instead.
     */
    private val chatStoreRepoLazy: Lazy<ChatStoreRepo> = lazy { ChatStoreRepo(getMessagesRepository()) }
    private val conversationRepoLazy: Lazy<ConversationRepo> = lazy { ConversationRepo(getConversationsRepository()) }
    private val chatTimeUpdaterLazy: Lazy<ChatTimeUpdater> = lazy { ChatTimeUpdater(getConversationsRepository()) }
    private val sessionRepositoryLazy: Lazy<SessionRepository> = lazy { SessionRepository.getInstance(MobilistenInitProvider.getApplication()!!) }
    private val visitorRepoLazy: Lazy<VisitorRepo> = lazy { VisitorRepo(getSessionRepository()) }
    private val messageSyncLazy: Lazy<MessageSync> = lazy { MessageSync(getSessionRepository()) }

    /**
     * Only setSdkEnabled writes this flag and only isSdkEnabled reads it; nothing else in the
     * object checks it.
     */
    private var sdkEnabled = false
    /**
     * Keys are acknowledgement keys, either the caller's chat id or a random UUID. openChat and
     * openChatWindowIfBotAvailable add entries, and invokeStartChatCallback removes them.
     */
    private val pendingCallbacksLazy = lazy { ConcurrentHashMap<String, ResultCallback<VisitorChat>>() }

    @JvmStatic
    fun getConversationsMappedWithLastMessage(conversations: List<SalesIQChat>): List<SalesIQChat> {
        // runBlocking holds the calling thread until the local chat list has been read, so the
        // method returns a complete list synchronously.
        return runBlocking {
            val lastMessages = getChatStoreRepo().getChatsLocal().data
            val mappedList = ArrayList<SalesIQChat>(conversations.size)
            conversations.forEach { chat ->
                lastMessages?.find { it.chatId == chat.chid }?.let {
                    chat.setLastMessage(it)
                }
                mappedList.add(chat)
            }
            mappedList
        }
    }

    @JvmStatic
    fun getConversationId(chatId: String): Long {
        return getConversationRepoInstance().getConversationId(chatId).data.toLongOrZero()
    }

    @JvmStatic
    fun setSdkEnabled(enabled: Boolean) {
        sdkEnabled = enabled
    }

    @JvmStatic
    fun getLastSyncTime(): Long? {
        return getMessageSyncManagerInstance().getLastSyncTime().data
    }

    @JvmStatic
    fun join(chatId: String, conversationId: String) {
        // The join is fire-and-forget: the method returns before it finishes, and no result
        // reaches the caller.
        getCoroutineScope().launch {
            getChatJoinRepoInstance().join(chatId, conversationId)
        }
    }

    @JvmStatic
    fun closeVisitorChat(chatId: Long?) {
        getVisitorRepoInstance().close(chatId)
    }

    @JvmStatic
    fun startChat(question: String, chatId: String?, departmentName: String?, callback: ResultCallback<VisitorChat>?) {
        // The activity is read on the caller's thread before launching. If it is null, the caller
        // gets ERROR_NO_ACTIVITY and no validation runs.
        val currentActivity = ActivityTracker.getCurrentActivity()
        getCoroutineScope().launch {
            if (currentActivity != null) {
                // With both flags false, validation fails only on a status check, an existing chat
                // under the key, a form, or the open-chat limit. It succeeds without needing a
                // bot.
                canStartChat(chatId, false, callback = ResultCallback { result ->
                    onStartChatValidated(chatId, callback, currentActivity, question, departmentName, result)
                })
            } else {
                sendError(callback, ChatResult.ERROR_NO_ACTIVITY)
            }
        }
    }

    /**
     * Unlike invokeErrorCallback, this calls back on whichever thread it runs on.
     */
    private fun sendError(callback: ResultCallback<VisitorChat>?, error: ChatResult) {
        callback?.onComplete(CallbackResult.failure(error))
    }

    private fun onStartChatValidated(chatId: String?, callback: ResultCallback<VisitorChat>?, activity: Activity,
        question: String, departmentName: String?, result: CallbackResult<Boolean>) {
        if (result.isSuccess) {
            // Chat state is checked again because validation completes asynchronously, and the
            // state may change between the check and this callback.
            if (ChatUtils.isChatStateValid()) {
                openChat(chatId, callback, activity, question, departmentName, false)
            } else {
                sendError(callback, ChatResult.INVALID_CHAT_STATE)
                MobilistenUtil.showToast(R.string.mobilisten_common_invalid_chat_state_toast_message)
            }
        } else {
            // An existing closed or missed chat may be reopened instead of failing.
            val canReopen = if (result.error?.code == ChatResult.CHAT_ALREADY_EXISTS.code) {
                val chat = LiveChatUtil.getChatFromConvID(chatId)
                // Reopening requires all three conditions: the chat exists for the key, its status
                // is 3 or 4, and reopen is enabled. For example, a status-4 chat with reopen
                // disabled falls through to the plain failure below.
                chat != null && (chat.status == 4 || chat.status == 3) && LiveChatUtil.isReopenEnabled()
            } else {
                false
            }
            if (!canReopen && result.error?.code != ChatResult.CONVERSATIONAL_FORM.code) {
                // Every other failure, such as RESTRICTED or OPEN_CHAT_EXISTS, is forwarded
                // unchanged and no screen opens.
                callback?.onComplete(CallbackResult.failure(result.error!!))
                return
            }
            // The caller is told about the conversational form before the screen opens, and the
            // chat is opened as a new one.
            if (result.error?.code == ChatResult.CONVERSATIONAL_FORM.code) {
                // openChat still stores this same callback in the pending map, so the caller can
                // hear from it a second time through invokeStartChatCallback.
                sendError(callback, ChatResult.CONVERSATIONAL_FORM)
            }
            // Reaching this line means either a reopenable chat or a conversational form, so the
            // reopen extra is set only for a reopenable chat.
            openChat(chatId, callback, activity, question, departmentName, canReopen)
        }
    }

    @JvmStatic
    fun startChatWithTrigger(chatId: String?, departmentName: String?, callback: ResultCallback<VisitorChat>?) {
        val currentActivity = ActivityTracker.getCurrentActivity()
        getCoroutineScope().launch {
            val coroutineScope = this
            if (currentActivity != null) {
                // isTriggeredChat is true, so validation succeeds only if a "widget_interaction"
                // bot is available.
                canStartChat(chatId, false, true, ResultCallback { result ->
                    onTriggerChatValidated(callback, chatId, departmentName, coroutineScope, currentActivity, result)
                })
            } else {
                sendError(callback, ChatResult.ERROR_NO_ACTIVITY)
            }
        }
    }

    private fun onTriggerChatValidated(callback: ResultCallback<VisitorChat>?, chatId: String?, departmentName: String?,
        coroutineScope: CoroutineScope, activity: Activity, result: CallbackResult<Boolean>) {
        // A plain success and a conversational form both open the triggered chat window. Any other
        // failure goes straight to the caller.
        if (result.isSuccess) {
            openChatWindowIfBotAvailable(chatId, callback, departmentName, coroutineScope, activity)
        } else if (result.error?.code == ChatResult.CONVERSATIONAL_FORM.code) {
            val formError = ChatResult.CONVERSATIONAL_FORM
            openChatWindowIfBotAvailable(chatId, callback, departmentName, coroutineScope, activity,
                if (result.error?.code == formError.code) formError else null)
        } else {
            callback?.onComplete(CallbackResult.failure(result.error!!))
        }
    }

    private fun openChat(chatId: String?, callback: ResultCallback<VisitorChat>?, 
        activity: Activity, question: String, departmentName: String?, shouldReopenConversation: Boolean) {
        // The same key becomes both "acknowledgement_key" and "chid", which ties ChatActivity to
        // the pending callback. With chatId null, a fresh UUID fills both.
        val generatedKey = chatId ?: UUID.randomUUID().toString()
        if (callback != null) {
            // A second start with the same key replaces the earlier callback, so the earlier
            // caller is never completed from the map.
            getPendingCallbacks()[generatedKey] = callback
        }
        val intent = Intent(activity, ChatActivity::class.java)
        if (shouldReopenConversation) {
            intent.putExtra("should_reopen_chat", true)
        }
        intent.putExtra("is_from_start_chat", true)
        intent.putExtra("acknowledgement_key", generatedKey)
        intent.putExtra("question", question)
        // The department id is looked up from the name; both are sent, even when the name is null.
        intent.putExtra("department_id", DepartmentUtil.getDepartmentId(departmentName))
        intent.putExtra("department_name", departmentName)
        intent.putExtra("chid", generatedKey)
        intent.putExtra("mode", "SINGLETASK")
        // setFlags replaces any flags already on the intent rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    private fun openChatWindowIfBotAvailable(chatId: String?, callback: ResultCallback<VisitorChat>?, departmentName: String?,
        coroutineScope: CoroutineScope, activity: Activity, error: ChatResult? = null) {
        // Checks run in this order: chat state first, then bot availability. Each failure is
        // reported to the caller directly without storing the callback.
        if (ChatUtils.isChatStateValid()) {
            val bot = UTSUtil.getBot("widget_interaction", null)
            if (bot != null) {
                val generatedKey = chatId ?: UUID.randomUUID().toString()
                if (callback != null) {
                    getPendingCallbacks()[generatedKey] = callback
                }
                // The bot's id and name are recorded under the key before the screen opens.
                WaitingChatStore.put(generatedKey, WaitingChatDetails(bot.id, bot.name, chatId = generatedKey, departmentName = departmentName))
                var initiateTriggerApi = false
                // If a trigger was already requested for a different key, this screen is told to
                // call the trigger API itself and no timeout is scheduled. Otherwise this key
                // becomes the requested key, the open action goes to UTS, and a timeout starts.
                if (UTSUtil.hasTriggerBeenRequested() && WaitingChatStore.getRequestedKey() != generatedKey) {
                    initiateTriggerApi = true
                } else {
                    WaitingChatStore.setRequestedKey(generatedKey)
                    UTSUtil.sendSDKOpenActionToUTS()
                    // Fails the pending callback if the trigger gets no answer within ten seconds.
                    // It runs in the app scope: the start's own coroutine has completed by now.
                    getCoroutineScope().launch {
                        // After 10000 ms, TRIGGER_TIMEOUT is delivered through the pending map. If
                        // the callback was already delivered and removed, nothing is called, but
                        // the requested key is still cleared.
                        delay(10000L)
                        invokeStartChatCallback(generatedKey, CallbackResult.failure(ChatResult.TRIGGER_TIMEOUT))
                        WaitingChatStore.setRequestedKey(null)
                    }
                }
                val intent = Intent(activity, ChatActivity::class.java)
                intent.putExtra("is_from_start_chat", true)
                intent.putExtra("is_triggered_chat", true)
                intent.putExtra("initiate_trigger_api", initiateTriggerApi)
                intent.putExtra("acknowledgement_key", generatedKey)
                intent.putExtra("department_name", departmentName)
                intent.putExtra("chid", generatedKey)
                intent.putExtra("mode", "SINGLETASK")
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                // The failure goes through the pending map after the activity starts, so the
                // stored entry is consumed rather than left behind.
                if (error != null && error != ChatResult.CONVERSATIONAL_FORM) {
                    getCoroutineScope().launch {
                        invokeStartChatCallback(generatedKey, CallbackResult.failure(error))
                    }
                }
            } else {
                sendError(callback, ChatResult.BOT_UNAVAILABLE)
            }
        } else {
            sendError(callback, ChatResult.INVALID_CHAT_STATE)
            MobilistenUtil.showToast(R.string.mobilisten_common_invalid_chat_state_toast_message)
        }
    }

    @JvmStatic
    fun loadDraftIntoConversation(chatId: String) {
        getCoroutineScope().launch {
            // getDraft's return value is not used here. The refresh broadcast is sent on the main
            // thread only after getDraft returns.
            getDraftRepoInstance().getDraft(chatId)
            withContext(Dispatchers.Main) {
                sendRefreshBroadcast(chatId)
            }
        }
    }

    /**
     * Nothing is sent when both ids are null. Otherwise a local "receivelivechat" broadcast asks
     * listeners to refresh, carrying only the extras that were given.
     */
    private fun sendRefreshBroadcast(chatId: String? = null, conversationId: String? = null, startWaitingTimer: Boolean = false) {
        if (chatId != null || conversationId != null) {
            val intent = Intent("receivelivechat").apply {
                putExtra("message", "refreshchat")
                if (chatId != null) {
                    putExtra("chid", chatId)
                }
                if (conversationId != null) {
                    putExtra("conversation_id", conversationId)
                }
                if (startWaitingTimer) {
                    putExtra("StartWaitingTimer", true)
                }
            }
            val application = MobilistenInitProvider.getApplication()
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(application!!).sendBroadcast(intent)
        }
    }

    /**
     * The first failing check in this fixed order decides the result, and null means every check
     * passed. For example, if the app is both restricted and embed-disallowed, the result is
     * RESTRICTED. Reordering the checks changes which error callers see.
     */
    private fun getCurrentStatus(): ChatResult? {
        return if (!ChatUtils.isChatStateValid()) ChatResult.INVALID_CHAT_STATE
        else if (AccessChecker.isRestricted()) ChatResult.RESTRICTED
        else if (!LiveChatUtil.isEmbedAllowed()) ChatResult.EMBED_NOT_ALLOWED
        else if (MobilistenUtil.isInitializing() || !ConfigUtil.isInitialized()) ChatResult.NOT_INITIALIZED
        else if (LiveChatUtil.isHideOutsideBusinessHours() && !LiveChatUtil.getEmbedStatus()) ChatResult.HIDDEN_OUTSIDE_BUSINESS_HOURS
        else if (!LiveChatUtil.isAppEnabled()) ChatResult.APP_DISABLED
        else if (LiveChatUtil.isHideWhenOffline()) ChatResult.HIDDEN_WHEN_OFFLINE
        else if (!LiveChatUtil.isChatEnabled()) ChatResult.CHAT_DISABLED
        else if (!LiveChatUtil.enableChatInOfflineMode()) ChatResult.OFFLINE_CHAT_DISABLED
        else null
    }

    @JvmStatic
    fun clearConversationsExcept(availableIds: List<String>) {
        getCoroutineScope().launch {
            val response = getConversationsCleaner().clearExcept(availableIds)
            // The deletion-check broadcast goes out only when the cleaner reports success with
            // data exactly true. A false or null result sends nothing.
            if (response.isSuccess && response.data == true) {
                val application = MobilistenInitProvider.getApplication()
                val broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(application!!)
                val intent = Intent("receivelivechat").apply {
                    putExtra("message", "validate_conversation_for_deletion")
                }
                broadcastManager.sendBroadcast(intent)
            }
        }
    }

    @JvmStatic
    fun clearCache() {
        getCacheRepoInstance().clear()
    }

    @JvmStatic
    fun getChat(chatId: String, callback: ResultCallback<VisitorChat>) {
        getCoroutineScope().launch {
            // The lookup accepts any kind of id. The result is reported on the main thread:
            // success when a chat is found, otherwise CHAT_NOT_FOUND.
            val chat = LiveChatUtil.getChatWithAnyId(chatId)
            val visitorChat = if (chat != null) LiveChatUtil.getVisitorChatObject(chat) else null
            withContext(Dispatchers.Main) {
                if (chat != null) {
                    callback.onComplete(CallbackResult.success(visitorChat))
                } else {
                    callback.onComplete(CallbackResult.failure(ChatResult.CHAT_NOT_FOUND))
                }
            }
        }
    }

    @JvmStatic
    suspend fun canStartChat(
        acknowledgementKey: String?,
        restrictToSingleChat: Boolean = false,
        isTriggeredChat: Boolean = false,
        callback: ResultCallback<Boolean>? = null
    ) {
        // Although suspend, this launches its own coroutine and returns at once, so callers learn
        // the outcome only through the callback. The checks run in order: current activity,
        // status, an existing chat under the key, then form configuration and open-chat limits.
        val currentActivity = ActivityTracker.getCurrentActivity()
        getCoroutineScope().launch {
            if (currentActivity == null) {
                invokeErrorCallback(callback, ChatResult.ERROR_NO_ACTIVITY)
                return@launch
            }
            val status = getCurrentStatus()
            if (status != null) {
                invokeErrorCallback(callback, status)
            }
            if (status != null) {
                return@launch
            }
            // The chat lookup runs on the IO dispatcher. A hit produces CHAT_ALREADY_EXISTS, which
            // onStartChatValidated may turn into a reopen.
            val existingChat = withContext(Dispatchers.IO) { LiveChatUtil.getChatFromConvID(acknowledgementKey) }
            if (existingChat != null) {
                invokeErrorCallback(callback, ChatResult.CHAT_ALREADY_EXISTS)
            } else {
                val multipleChatsDisabled = LiveChatUtil.isMultipleChatsDisabled()
                // When no form configuration is held and it has not been synced yet, validation
                // waits for the sync and resumes in a new coroutine. multipleChatsDisabled is read
                // before the sync starts.
                if (ConfigUtil.getFormConfiguration() == null && !ConfigUtil.isFormConfigurationSynced()) {
                    LiveChatUtil.syncFormConfiguration {
                        getCoroutineScope().launch {
                            validateAndSendAllowedToStartChat(restrictToSingleChat, multipleChatsDisabled, isTriggeredChat, callback)
                        }
                    }
                } else {
                    validateAndSendAllowedToStartChat(restrictToSingleChat, multipleChatsDisabled, isTriggeredChat, callback)
                }
            }
        }
    }

    private suspend fun invokeErrorCallback(callback: ResultCallback<Boolean>?, error: ChatResult) {
        // Errors always arrive on the main thread. The success calls in
        // validateAndSendAllowedToStartChat do not switch threads.
        withContext(Dispatchers.Main) {
            callback?.onComplete(CallbackResult.failure(error))
        }
    }

    private suspend fun validateAndSendAllowedToStartChat(restrictToSingleChat: Boolean, multipleChatsDisabled: Boolean,
        isTriggeredChat: Boolean, callback: ResultCallback<Boolean>?) {
        // Forms are skipped when restrictToSingleChat is set. Otherwise, an enabled form of type
        // "conversation" yields FORM_IN_PROGRESS if chats are open and the form context has
        // started, and CONVERSATIONAL_FORM in every other case.
        if (!restrictToSingleChat && ConfigUtil.getFormConfiguration() != null && LiveChatUtil.isFormEnabled()) {
            if ("conversation" == ConfigUtil.getFormConfiguration()?.type) {
                val openChatIds = withContext(Dispatchers.IO) { LiveChatUtil.getAllOpenChatIds() }
                if (openChatIds.isNotEmpty() && LiveChatUtil.isFormContextStarted()) {
                    invokeErrorCallback(callback, ChatResult.FORM_IN_PROGRESS)
                } else {
                    invokeErrorCallback(callback, ChatResult.CONVERSATIONAL_FORM)
                }
                return
            }
            invokeErrorCallback(callback, ChatResult.CONVERSATIONAL_FORM)
            return
        }
        // Open chats are counted only when multiple chats are disabled or a single chat is
        // required. For example, with multiple chats disabled, the restriction off and one
        // connected chat, canStart is false and OPEN_CHAT_EXISTS comes from the check below. With
        // the restriction on, the same error returns immediately.
        val canStart = if (!multipleChatsDisabled && !restrictToSingleChat) {
            true
        } else {
            val connectedChatIds = withContext(Dispatchers.IO) { LiveChatUtil.getConnectedChatIds() }
            val openChatIds = withContext(Dispatchers.IO) { LiveChatUtil.getAllOpenChatIds() }
            if (connectedChatIds.isNotEmpty()) {
                if (restrictToSingleChat) {
                    invokeErrorCallback(callback, ChatResult.OPEN_CHAT_EXISTS)
                    return
                }
                false
            } else if (openChatIds.isNotEmpty()) {
                if (restrictToSingleChat) {
                    invokeErrorCallback(callback, ChatResult.OPEN_CHAT_EXISTS)
                    return
                }
                false
            } else {
                true
            }
        }
        if (!canStart) {
            invokeErrorCallback(callback, ChatResult.OPEN_CHAT_EXISTS)
            return
        }
        // A plain start passes here. Triggered or single-chat starts additionally need a
        // "widget_interaction" bot, or they fail with BOT_UNAVAILABLE.
        if (!isTriggeredChat && !restrictToSingleChat) {
            callback?.onComplete(CallbackResult.success(true))
            return
        }
        if (UTSUtil.getBot("widget_interaction", null) != null) {
            callback?.onComplete(CallbackResult.success(true))
            return
        }
        invokeErrorCallback(callback, ChatResult.BOT_UNAVAILABLE)
    }

    internal suspend fun invokeStartChatCallback(acknowledgementKey: String, result: CallbackResult<VisitorChat>) {
        // The call and the removal happen in one main-thread block, so a later call for the same
        // key finds no entry and does nothing.
        withContext(Dispatchers.Main) {
            getPendingCallbacks()[acknowledgementKey]?.onComplete(result)
            getPendingCallbacks().remove(acknowledgementKey)
        }
    }

    @JvmStatic
    fun updateChatTime(chatId: String, time: Long) {
        getChatTimeUpdater().update(chatId, time)
    }

    internal fun getCoroutineScope(): CoroutineScope {
        // Every coroutine launched by this object runs in this shared application scope.
        return AppCoroutines.getScope()
    }

    internal fun getChatJoinRepoInstance(): ChatJoinRepo {
        return chatJoinRepoLazy.value
    }

    internal fun getChatStoreRepo(): ChatStoreRepo {
        return chatStoreRepoLazy.value
    }

    private fun getDraftRepoInstance(): DraftRepo {
        return draftRepoLazy.value
    }

    /**
     * The other conversation wrappers call this inside their own lazy initializers, so they all
     * share one repository instance.
     */
    internal fun getConversationsRepository(): ConversationsRepository {
        return conversationsRepository
    }

    private fun getMessagesRepository(): MessagesRepository {
        return messagesRepositoryLazy.value
    }

    internal fun getConversationRepoInstance(): ConversationRepo {
        return conversationRepoLazy.value
    }

    private fun getConversationsCleaner(): ConversationsCleaner {
        return conversationsCleanerLazy.value
    }

    internal fun getCacheRepoInstance(): CacheRepo {
        return cacheRepoLazy.value
    }

    private fun getChatTimeUpdater(): ChatTimeUpdater {
        return chatTimeUpdaterLazy.value
    }

    private fun getSessionRepository(): SessionRepository {
        return sessionRepositoryLazy.value
    }

    internal fun getMessageSyncManagerInstance(): MessageSync {
        return messageSyncLazy.value
    }

    internal fun getVisitorRepoInstance(): VisitorRepo {
        return visitorRepoLazy.value
    }

    /**
     * The map itself is created on first use, by the first start that stores a callback or by the
     * first delivery attempt.
     */
    private fun getPendingCallbacks(): ConcurrentHashMap<String, ResultCallback<VisitorChat>> {
        return pendingCallbacksLazy.value
    }

    @JvmStatic
    fun isSdkEnabled(): Boolean {
        return sdkEnabled
    }

    /**
     * Whether the operator's last-seen time is hidden ("hide_last_seen" in the app's settings).
     */
    @JvmStatic
    fun shouldHideLastSeen(): Boolean {
        // A null settings object or a missing key makes the result false; only a stored true
        // returns true.
        return VisitorInfo.getInstance(MobilistenInitProvider.getApplication()!!).getSettings()?.get("hide_last_seen")?.asBoolean == true
    }

    @JvmStatic
    fun getChatIdFromConversationId(conversationId: String?): String? {
        if (conversationId != null) {
            // Split always yields at least one part, so null is returned only for null input. For
            // example, "12_b345" gives "345", "b45" gives "45", and "x_" gives an empty string.
            // Only one leading "b" is removed.
            val parts = conversationId.split("_")
            val lastPart = parts.lastOrNull()
            if (lastPart != null) {
                return lastPart.removePrefix("b")
            }
        }
        return null
    }
}
