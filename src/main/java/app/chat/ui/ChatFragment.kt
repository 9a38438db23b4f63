/*
 * Runs one live chat screen: it finds or starts the chat named by its launch arguments, shows the
 * view model's messages newest first, and sends typed text, replies, edits, card answers, picked
 * files, camera photos and screenshots through the view model. The chat object, its chat id and
 * the conversation key are shared state set in onCreate, openChat or loadTriggeredChat, and the
 * send paths read them, so sends made before a chat is known send nothing. chatViewHolder is
 * assigned in onCreateView, view-model flows are collected on the view's lifecycle, and broadcasts
 * on "receivelivechat", network changes included, go to ChatBroadcastHandler. Picked files and
 * photos pass through nested handler classes that measure and copy them off the main thread and
 * end in shareFile, which builds the attachment message. Countdowns for the operator wait and the
 * chat's end drive small views and are cancelled with the view.
 */
package app.chat.ui

import actions.MessageAction
import adapters.FormStorage
import android.animation.Animator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.livechat.state.LiveChatHolder
import app.livechat.ui.ChatViewHolder
import app.livechat.ui.KeyedCountDownTimer
import app.livechat.ui.SecondsCountDownTimer
import category.LogCategory
import com.google.gson.Gson
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.SyncProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ColorUtils
import com.zoho.livechat.android.utils.FileNameUtils
import com.zoho.livechat.android.utils.LiveChatState
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import config.DeviceConfig
import conversations.ConversationsHelper
import core.GsonUtil
import dialogs.DialogUtils
import drawing.ViewUtils
import errors.ChatErrorCode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.Locale
import kc.MessageActionType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.ChatActionListener
import listeners.WidgetActionListener
import oc.MessageOperations.MessageOperationData
import od.NullUtils
import requests.ChatRequest
import requests.ReopenRequest
import timers.CountdownListener
import timers.SecondsListener
import uimodels.ListItem
import uploads.MessageResender

/**
 * Acts as the listener for its own messages adapter for both chat actions and card widgets, so row
 * taps, card answers and file opens come back to the override members further down.
 */
internal class ChatFragment : Fragment(), ChatActionListener, WidgetActionListener {

    /**
     * Scoped to this fragment by viewModels(); besides the message flows it holds the reply and
     * edit state (replyMessageUId, currentEditMessage, originalMessageContent) that the input bar
     * reads and writes.
     */
    val viewModel: ChatViewModel by viewModels()

    // The chat on screen, with its draft; null until the chat is found or started
    var salesIQChat: SalesIQChat? = null
    /**
     * Starts as the "chid" argument from onCreate and is replaced by the found chat's id in
     * openChat or loadTriggeredChat; onResume reports it as the current chat.
     */
    var chatId: String? = null
    /**
     * The conversation key from the "acknowledgement_key" argument; it becomes the convID of a
     * chat started here and is the second lookup when the chat id finds nothing.
     */
    private var acknowledgementKey: String? = null
    /**
     * Assigned in onCreateView; any member that touches views before then throws, because the
     * holder is lateinit.
     */
    lateinit var chatViewHolder: ChatViewHolder
    /**
     * Created on first use with this fragment as both listeners; a long press on a row opens
     * showMessageActions for that message.
     */
    val messagesAdapter: MessagesAdapter by lazy { MessagesAdapter(this, this) { message -> showMessageActions(message) } }
    // Messages on screen; a department reply is added differently to an empty chat
    var messageCount = 0
    /**
     * The first entry of the last list the messages flow delivered; showMessages hands it to
     * markAsRead.
     */
    private var latestMessage: Message? = null
    // The newest message whose hidden input its row's button brought back
    private var inputShownFor: String? = null
    /**
     * Cancelled when a new wait starts, when updateViews sees a status other than 1, and in
     * onDestroyView.
     */
    private var waitingTimer: SecondsCountDownTimer? = null
    /**
     * Cancelled with the other timers in onDestroyView and exposed through queueTimer().
     */
    private var queueTimer: SecondsCountDownTimer? = null
    /**
     * Keyed by the chat id; its key is removed from KeyedCountDownTimer when it finishes.
     */
    private var endChatTimer: KeyedCountDownTimer? = null
    /**
     * The ten-second input lock from awaitChatWaiting; a second call cancels the first, so only
     * one unlock is pending at a time.
     */
    private var waitingJob: Job? = null
    /**
     * Set through setWmsConnected.
     */
    private var isWmsConnected = false
    // One picker at a time; reset when its result is handled
    private var isFilePickerOpen = false

    /**
     * Each broadcast is handled in a new coroutine on the fragment's lifecycle scope, so
     * ChatBroadcastHandler may suspend without holding up onReceive.
     */
    private val chatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            lifecycleScope.launch { ChatBroadcastHandler(intent, this@ChatFragment).handle() }
        }
    }

    // The device's network comes and goes: told to the screen as a "networkstatus" event
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // ConnectivityManager calls both callbacks on its own thread; the event they send carries
        // no detail of which change happened, and LocalBroadcastManager delivers it to
        // chatReceiver on the main thread.
        override fun onAvailable(network: Network) = sendNetworkStatus()

        override fun onLost(network: Network) = sendNetworkStatus()
    }

    /**
     * Registered while the fragment is constructed, as the Activity Result API requires
     * registration before the fragment is created; PictureResultHandler runs in a coroutine
     * because it switches to IO for the file work.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        lifecycleScope.launch { PictureResultHandler(result, this@ChatFragment).run() }
    }

    // The picked file is measured and copied off the main thread
    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        lifecycleScope.launch(Dispatchers.IO) { FilePickerResultHandler(result, this@ChatFragment).handle() }
    }

    /**
     * Reads the launch arguments once; no view exists yet, so everything that touches views waits
     * for onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        acknowledgementKey = arguments?.getString("acknowledgement_key")
        chatId = arguments?.getString("chid")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.chat_fragment, container, false)
        // The holder must exist before onViewCreated, where the collectors and click handlers
        // start using it.
        chatViewHolder = ChatViewHolder(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is attached to the messages list through InitRecyclerCoroutine on the
        // fragment's lifecycle scope.
        lifecycleScope.launch { InitRecyclerCoroutine(this@ChatFragment).run() }
        // FileSharingEnabledProvider is an object with invoke, so this call reads the library's
        // file-sharing setting; when it is off, the attachment and camera buttons are both removed
        // from layout.
        val sharingVisibility = if (FileSharingEnabledProvider()) View.VISIBLE else View.GONE
        chatViewHolder.getAttachmentLayout().visibility = sharingVisibility
        chatViewHolder.getCameraLayout().visibility = sharingVisibility
        chatViewHolder.getSendLayout().setOnClickListener { onSendClicked() }
        chatViewHolder.getAttachmentLayout().setOnClickListener { openFilePicker() }
        chatViewHolder.getCameraLayout().setOnClickListener { openCamera() }
        // The close icon ends an edit or a reply: an edit also empties the prefilled input, then
        // the action state is reset and the original content set to null, which EditStateCollector
        // answers by hiding the divider.
        chatViewHolder.getCloseIcon().setOnClickListener {
            if (viewModel.currentEditMessage.value != null) chatViewHolder.getInputField().setText("")
            viewModel.resetMessageActionState()
            viewModel.originalMessageContent.value = null
        }
        // The collectors start before openChat has found the chat, so the first message list may
        // be shown while salesIQChat is still null.
        collectViewModel()
        // Paired with the unregister in onDestroyView, so broadcasts reach this screen only while
        // its view exists.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(chatReceiver, IntentFilter("receivelivechat"))
        // An empty NetworkRequest matches any network; onDestroyView removes the same callback
        // object.
        connectivityManager().registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
        // openChat suspends for the lookup on IO and resumes on the main thread to fill the views.
        lifecycleScope.launch { openChat() }
    }

    /**
     * requireContext throws once the fragment is detached, so this is only used between
     * onViewCreated and onDestroyView.
     */
    private fun connectivityManager() = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun sendNetworkStatus() {
        // Uses the application from the init provider rather than the fragment's context; without
        // an application nothing is sent.
        val application = MobilistenInitProvider.getApplication() ?: return
        LocalBroadcastManager.getInstance(application).sendBroadcast(Intent("receivelivechat").putExtra("message", "networkstatus"))
    }

    override fun onResume() {
        super.onResume()
        // Marks this chat as the one on screen while resumed; openChat sets it again once the real
        // chat id is known.
        LiveChatUtil.setCurrentChatID(chatId)
    }

    override fun onPause() {
        super.onPause()
        LiveChatUtil.setCurrentChatID(null)
        // The current input text goes to the view model as the draft each time the screen pauses,
        // an empty field included.
        viewModel.saveDraft(chatViewHolder.getInputField().text?.toString())
    }

    override fun onDestroyView() {
        // Undoes onViewCreated's registrations and stops the countdowns before the view goes,
        // since their tick listeners write into this view's layout.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(chatReceiver)
        connectivityManager().unregisterNetworkCallback(networkCallback)
        waitingTimer?.cancel()
        queueTimer?.cancel()
        endChatTimer?.cancel()
        super.onDestroyView()
    }

    private fun collectViewModel() {
        // All six collectors run on the view's lifecycle scope and stop with the view, unlike the
        // fragment's lifecycleScope that the send paths use.
        val scope = viewLifecycleOwner.lifecycleScope
        // Each list runs showMessages: sorting, scrolling, input visibility, the loading spinner
        // and the read receipt.
        scope.launch { viewModel.messagesStateFlow.collect { showMessages(it) } }
        scope.launch { viewModel.messagesSyncDataStateFlow.collect { onMessageSyncData(it) } }
        // Progress is passed as row payloads, so only the progress part of a row is rebound.
        scope.launch { viewModel.messageDataTransferProgressStateFlow.collect { MessageProgressCollector(this@ChatFragment).invoke(it) } }
        // The reply id is resolved to a message and shown by ReplyMessageObserver; afterwards the
        // quote panel is hidden if neither a reply nor an edit is set.
        scope.launch { viewModel.replyMessageUId.collect { ReplyMessageObserver(this@ChatFragment).invoke(viewModel.getMessage(it)); hideQuoteIfIdle() } }
        // Ending an edit hides the quote panel unless a reply is still set.
        scope.launch { viewModel.currentEditMessage.collect { hideQuoteIfIdle() } }
        // A null original content marks that no edit is under way.
        scope.launch { viewModel.originalMessageContent.collect { EditStateCollector(this@ChatFragment).invoke(it) } }
    }

    /**
     * Finds the chat the screen was opened for. A chat opened by startChat with a question and not
     * known yet is started: it is stored with its question, and the view model starts the
     * conversation, which reports back through a "refreshchat" broadcast.
     */
    private suspend fun openChat() {
        // Missing arguments act as an empty bundle, so every flag below reads false and every
        // string null.
        val arguments = arguments ?: Bundle()
        // The chat is looked up by chat id first and then by the conversation key, both on the IO
        // dispatcher.
        salesIQChat = withContext(Dispatchers.IO) {
            ChatLookupCoroutine(this@ChatFragment).run() ?: LiveChatUtil.getChatFromConvID(acknowledgementKey)
        }
        val chat = salesIQChat
        val question = arguments.getString("question")
        // A found chat puts its draft back in the input and points the view model at its
        // conversation.
        if (chat != null) {
            chatId = chat.chid
            chatViewHolder.getInputField().setText(chat.draft)
            viewModel.setAndRefreshCurrentConversationData(chat.convID, chat.chid)
            // With should_reopen_chat, a question and a chat in status 3 or 4 (shown as missed or
            // ended by updateViews), the question is sent again into that chat.
            if (arguments.getBoolean("should_reopen_chat") && question != null && (chat.status == 3 || chat.status == 4)) {
                sendMessage(question)
            }
        } else if (arguments.getBoolean("is_triggered_chat")) {
            awaitChatWaiting()
            if (arguments.getBoolean("initiate_trigger_api")) {
                viewModel.initiateTriggerApi(chatId!!, acknowledgementKey, true)
            }
        } else if (question != null) {
            startChat(question, arguments.getString("department_id"), arguments.getString("department_name"))
        }
        // Set again here because the lookup may have replaced the chat id that onResume reported.
        LiveChatUtil.setCurrentChatID(chatId)
        updateViews()
    }

    private suspend fun startChat(question: String, departmentId: String?, departmentName: String?) {
        // Without a conversation key no chat is started.
        val ack = acknowledgementKey ?: return
        // One elapsed-time reading is the question's id and both its times; for example 152340
        // gives the id "152340".
        val time = LiveChatHolder.getElapsedTime()
        val chat = SalesIQChat()
        chat.convID = ack
        chat.chid = chatId
        // Status 1 is the waiting status (updateViews shows chat_status_waiting), so the wait
        // countdown applies to the new chat.
        chat.status = 1
        chat.departmentName = departmentName
        salesIQChat = chat
        // The new chat is stored through SyncProvider on IO before the view model is pointed at
        // it.
        withContext(Dispatchers.IO) { SyncProvider.syncConversation(chat) }
        viewModel.setAndRefreshCurrentConversationData(ack, chat.chid)
        // The question appears at once with Uploading status, before startNewConversation sends
        // it.
        viewModel.addMessage(
            Message(
                conversationId = ack,
                chatId = chat.chid,
                id = time.toString(),
                messageType = Message.MessageType.Question,
                status = Message.MessageStatus.Uploading,
                content = question,
                clientTime = time,
                serverTime = time
            )
        )
        // A missing department id is passed as an empty string.
        viewModel.startNewConversation(ack, departmentId.orEmpty(), 0, question, null, false)
    }

    private fun onSendClicked() {
        // Text is trimmed, so whitespace-only input such as "   " becomes "" and sends nothing.
        val text = chatViewHolder.getInputField().text?.toString()?.trim()
        if (text.isNullOrEmpty()) return
        // The Ref holders carry values into MessageSender, which may swap the text to send for a
        // department name before sending.
        val canSend = Ref.BooleanRef()
        canSend.element = salesIQChat != null
        val failureText = Ref.ObjectRef<String?>()
        failureText.element = getString(R.string.chat_not_available)
        val textToSend = Ref.ObjectRef<String?>()
        textToSend.element = text
        // Whether a reply is under way is read at the tap, not when MessageSender runs.
        val hasReply = viewModel.replyMessageUId.value != null
        lifecycleScope.launch { MessageSender(this@ChatFragment, null, canSend, failureText, textToSend, hasReply).run() }
    }

    /**
     * Builds a local text message already marked Sent, with the elapsed time as its id and both
     * times; a null chat gives null.
     */
    fun buildMessage(chat: SalesIQChat?, text: String?): Message? {
        chat ?: return null
        val time = LiveChatHolder.getElapsedTime()
        return Message(
            conversationId = chat.convID,
            chatId = chat.chid,
            id = time.toString(),
            messageType = Message.MessageType.Text,
            status = Message.MessageStatus.Sent,
            content = text,
            clientTime = time,
            serverTime = time
        )
    }

    /**
     * Sends the text in the current chat; an edit or a reply under way applies to it (the view
     * model reads both).
     */
    fun sendMessage(text: String) {
        // No chat, or no visitor id (the ?: return inside the argument list), leaves the function
        // before the view model is called.
        val chat = salesIQChat ?: return
        viewModel.sendMessage(
            acknowledgementKey = chat.convID,
            chatId = chat.chid,
            visitorId = chat.visitorid ?: return,
            message = text,
            clientMessageId = LiveChatHolder.getElapsedTime().toString()
        )
        // Focus and the keyboard are dropped after each send.
        lifecycleScope.launch { ClearFocusCoroutine(this@ChatFragment).run() }
    }

    /**
     * A reply whose message was already added on screen (messageId) is only sent to the server.
     */
    fun sendReply(text: String, shouldSendMessage: Boolean, messageId: Long?) {
        // A reply not yet added on screen is sent like any other message.
        if (shouldSendMessage) {
            sendMessage(text)
            return
        }
        val chat = salesIQChat ?: return
        // Here the id of the message MessageSender already added is the client message id, rather
        // than a new time reading.
        viewModel.sendMessage(
            acknowledgementKey = chat.convID,
            chatId = chat.chid,
            visitorId = chat.visitorid ?: return,
            message = text,
            clientMessageId = messageId.toString()
        )
    }

    fun sendFile(file: File?, mimeType: String?, fileSize: Long, fileName: String?, timestamp: Long) {
        // shareFile runs on IO; the progress view is then hidden on the main thread whether or not
        // shareFile sent anything.
        lifecycleScope.launch(Dispatchers.IO) {
            shareFile(file, timestamp, null, fileName, fileSize, mimeType, false)
            withContext(Dispatchers.Main) { FileSendingDoneCoroutine(this@ChatFragment).run() }
        }
    }

    private fun openFilePicker() {
        // Taps while a picker is open do nothing; uploadFile or the too-large dialog clears the
        // flag.
        if (isFilePickerOpen) return
        isFilePickerOpen = true
        // CATEGORY_OPENABLE limits the choice to files that can be opened as a stream, which
        // openStream then reads.
        filePickerLauncher.launch(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE))
    }

    // The photo is written to a file of the library's own, shared with the camera app through the
    // file provider
    private fun openCamera() {
        val time = LiveChatHolder.getElapsedTime()
        // The file name is built from "IMG.jpg" and the elapsed time, so each photo gets its own
        // file.
        val file = FileNameUtils.getFileFromDisk(FileNameUtils.getFileName("IMG.jpg", time))
        // The URI is kept in LiveChatState so PictureResultHandler finds the photo after the
        // camera returns; the authority is the package name plus ".livechat.files", the same one
        // openFile uses.
        LiveChatState.cameraImageUri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".livechat.files", file)
        // The camera app can write to that URI only because of FLAG_GRANT_WRITE_URI_PERMISSION.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, LiveChatState.cameraImageUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        cameraLauncher.launch(intent)
    }

    /**
     * The actions a long press offers on a message; the chosen one goes to MessageOperationHandler.
     */
    private fun showMessageActions(message: Message) {
        val context = context ?: return
        // A message counts as sent once it has a server unique id and has not failed.
        val isSent = message.uniqueID != null && !Message.MessageStatus.isFailed(message.status)
        val actions = ArrayList<MessageActionType>()
        // Copy needs text or a comment; Reply a sent message in a chat with status 2 (connected);
        // Edit a sent text message of the visitor; Delete any visitor message; Retry any failed
        // one.
        if (message.content != null || message.comment != null) actions.add(MessageActionType.Copy)
        if (isSent && salesIQChat?.status == 2) actions.add(MessageActionType.Reply)
        if (isSent && message.messageType == Message.MessageType.Text && messagesAdapter.isVisitorMessage(message)) actions.add(MessageActionType.Edit)
        if (messagesAdapter.isVisitorMessage(message)) actions.add(MessageActionType.Delete)
        if (Message.MessageStatus.isFailed(message.status)) actions.add(MessageActionType.Retry)
        // Items are labelled by the enum names, and the chosen index maps back into the same list,
        // so the order of the adds above is the order on screen.
        AlertDialog.Builder(context)
            .setItems(actions.map { it.name }.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                MessageOperationHandler(this).invoke(MessageOperationData(actions[which], message))
            }
            .show()
    }

    private fun hideQuoteIfIdle() {
        // The quote panel stays while either a reply or an edit is set.
        if (viewModel.replyMessageUId.value == null && viewModel.currentEditMessage.value == null) {
            chatViewHolder.getQuoteLayout().visibility = View.GONE
        }
    }

    fun showReply(reply: MessageAction.Reply) {
        // A reply that carries no message shows nothing.
        val message = reply.replyMessage ?: return
        // The label says whether the quoted message is the visitor's or the operator's.
        chatViewHolder.setSenderLabel(Message.Sender(getString(if (messagesAdapter.isVisitorMessage(message)) R.string.chat_visitor else R.string.chat_operator)))
        // The content is shown, or the comment when there is no content.
        chatViewHolder.getMessageText().text = message.content ?: message.comment
        chatViewHolder.getDivider().visibility = View.VISIBLE
        chatViewHolder.getQuoteLayout().visibility = View.VISIBLE
        LiveChatUtil.showKeyboard(chatViewHolder.getInputField())
    }

    fun setReplyLayoutOffset(offset: Float) {
        // Moves the quote panel vertically; 0 puts it back, as EditStateCollector and
        // onCollapseAnimationFinished do.
        chatViewHolder.getQuoteLayout().translationY = offset
    }

    fun dismissKeyboard() {
        LiveChatUtil.hideKeyboard(chatViewHolder.getInputField())
    }

    // The send button gives way to the progress bar while a file is prepared
    fun showFileSendingView(show: Boolean) {
        chatViewHolder.getSendIcon().visibility = if (show) View.INVISIBLE else View.VISIBLE
        chatViewHolder.getLoadingBar().visibility = if (show) View.VISIBLE else View.GONE
    }

    fun refreshMessage(position: Int) {
        // Rebinds one row by adapter position; RefreshAction calls this with a stored position.
        messagesAdapter.notifyItemChanged(position)
    }

    // A resent message whose upload has a reference is sent; one without stays failed
    fun handleUploadResult(id: String, referenceId: String?) {
        val chat = salesIQChat ?: return
        // For example a referenceId of null marks the message with that id as Failure in the
        // current chat.
        viewModel.updateMessageStatus(chat.chid, id, if (referenceId != null) Message.MessageStatus.Sent else Message.MessageStatus.Failure)
    }

    // The accent colour as "#RRGGBB"
    fun getThemeColor(): String? = context?.let { String.format("#%06X", 0xFFFFFF and ColorUtils.getAccentColor(it)) }

    /**
     * The three error helpers differ in where they show: a toast of the text here, the status line
     * in showChatStatusError, and the status line plus a toast of the resource in
     * showChatStateError.
     */
    fun showError(message: String, @StringRes res: Int) {
        MobilistenUtil.showToast(message)
    }

    fun showChatStatusError(message: String, @StringRes res: Int) {
        chatViewHolder.getStatusView().text = message
    }

    fun showChatStateError(message: String, @StringRes res: Int) {
        chatViewHolder.getStatusView().text = message
        MobilistenUtil.showToast(res)
    }

    fun dismissLoading() {
        chatViewHolder.getLoadingBar().visibility = View.GONE
    }

    fun hideProgress() {
        showFileSendingView(false)
    }

    // Every chat screen is opened with one (ConversationsHelper)
    fun acknowledgementKeyValue(): String = acknowledgementKey.orEmpty()

    /**
     * Null when the host activity is not a ChatActivity.
     */
    fun toolbar(): Toolbar? = (activity as? ChatActivity)?.toolbar

    fun supportActionBar(): ActionBar? = (activity as? AppCompatActivity)?.supportActionBar

    fun setTitleFromChat() {
        val chat = salesIQChat
        // A null or empty department name falls back to chat_title; the same title goes to the
        // action bar and to the header's name view.
        val title = chat?.departmentName?.takeIf { it.isNotEmpty() } ?: getString(R.string.chat_title)
        supportActionBar()?.title = title
        chatViewHolder.getNameView().text = title
    }

    /**
     * Shows the chat's state: its status, the input while the chat is open, the footer once it
     * ended, and the waiting view only while the chat waits for an operator.
     */
    fun updateViews() {
        val chat = salesIQChat
        setTitleFromChat()
        // No chat, or a status outside 1 to 4, leaves the status text empty.
        chatViewHolder.getStatusView().text = when (chat?.status) {
            1 -> getString(R.string.chat_status_waiting)
            2 -> getString(R.string.chat_status_connected)
            3 -> getString(R.string.chat_status_missed)
            4 -> getString(R.string.chat_status_ended)
            else -> ""
        }
        // Statuses 3 and 4 hide the input and show the footer.
        val isClosed = chat?.status == 3 || chat?.status == 4
        updateInputVisibility()
        chatViewHolder.getFooterLayout().visibility = if (isClosed) View.VISIBLE else View.GONE
        // The subtitle is only hidden here; showConnectedToBanner is where it is shown.
        if (isClosed) chatViewHolder.getSubtitleView().visibility = View.GONE
        // Any status other than waiting stops the wait countdown and hides the queue view.
        if (chat?.status != 1) {
            waitingTimer?.cancel()
            chatViewHolder.getQueueLayout().visibility = View.GONE
        }
        // The adapter gets the current chat, which may be null.
        messagesAdapter.setChat(chat)
        // The attender's avatar goes into the avatar view; isBotAttender == true turns a null flag
        // into false.
        ZohoLiveChat.getApplicationManager().setAttenderImage(chatViewHolder.getAvatarView(), chat?.attenderImgkey, chat?.attenderid, chat?.isBotAttender == true)
    }

    fun onChatEnded() {
        // Hides the input and shows the footer directly, whatever the stored status is.
        dismissKeyboard()
        chatViewHolder.getBottomLayout().visibility = View.GONE
        chatViewHolder.getFooterLayout().visibility = View.VISIBLE
    }

    // The conversation list is synced in the background
    fun refreshChatList() {
        LiveChatHolder.startSync()
    }

    fun refreshMessages() {
        // Redraws from the flow's current value; a null value changes nothing, since showMessages
        // ignores null.
        renderMessages(viewModel.messagesStateFlow.value)
    }

    fun renderMessages(messages: List<Message>) {
        showMessages(messages)
    }

    fun showConnectedToBanner(show: Boolean, attenderName: String?) {
        // The banner text is built even when show is false; only the visibility depends on show.
        val banner = ConnectedBannerMessageFirst(getString(R.string.chat_connected_to, attenderName)).build()
        chatViewHolder.getSubtitleView().text = banner.text
        chatViewHolder.getSubtitleView().visibility = if (show) View.VISIBLE else View.GONE
    }

    fun onAppStatus() {
        updateViews()
    }

    // The screen closes when its conversation was deleted
    suspend fun validateConversationForDeletion() {
        // Looks up by conversation key first and then by chat id; the activity finishes only when
        // both find nothing.
        val chat = withContext(Dispatchers.IO) { LiveChatUtil.getChatFromConvID(acknowledgementKey) ?: LiveChatUtil.getChat(chatId) }
        if (chat == null) activity?.finish()
    }

    // The screen as the visitor sees it, shared as an image in the chat
    fun shareScreenshot() {
        val root = view ?: return
        // The bitmap is drawn on the main thread at the view's current size; a view with zero
        // width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val time = LiveChatHolder.getElapsedTime()
        lifecycleScope.launch(Dispatchers.IO) {
            // PNG is lossless, so the quality value has no effect; the compression runs on IO.
            val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            // The same time names the file and becomes the message id; time 5000 gives
            // "screenshot_5000.png".
            shareFile(null, time, ByteArrayInputStream(bytes), "screenshot_$time.png", bytes.size.toLong(), "image/png", false)
        }
    }

    // Input waits until the triggered chat is loaded, or until the trigger's ten seconds are over
    fun awaitChatWaiting() {
        // The input is disabled and its container dimmed to half opacity.
        chatViewHolder.getInputField().isEnabled = false
        chatViewHolder.getInputContainer().alpha = 0.5f
        waitingJob?.cancel()
        waitingJob = lifecycleScope.launch {
            // After 10000 ms the input is enabled and fully opaque again, whether or not a chat
            // arrived.
            delay(10000L)
            chatViewHolder.getInputField().isEnabled = true
            chatViewHolder.getInputContainer().alpha = 1.0f
        }
    }

    suspend fun loadTriggeredChat(acknowledgementKey: String?) {
        // A null key keeps the current one.
        if (acknowledgementKey != null) this.acknowledgementKey = acknowledgementKey
        // If no chat is stored for the key yet, nothing changes and the input stays locked until
        // the wait ends.
        val chat = withContext(Dispatchers.IO) { LiveChatUtil.getChatFromConvID(this@ChatFragment.acknowledgementKey) } ?: return
        salesIQChat = chat
        chatId = chat.chid
        viewModel.setAndRefreshCurrentConversationData(chat.convID, chat.chid)
        updateViews()
    }

    /**
     * Counts down the time the visitor waits for an operator, from when the chat started waiting
     * (both in milliseconds). When it runs out, the chat is left as missed, once: a chat that no
     * longer waits (already left) starts no timer.
     */
    fun startWaitingTimer(startTime: Long, waitingTime: Long) {
        waitingTimer?.cancel()
        // Only a chat in status 1 (waiting) counts down; the old timer is cancelled either way.
        if (salesIQChat?.status != 1) return
        // For example a wait that started at 10000 with a length of 60000, checked at elapsed
        // 40000, leaves 30000 ms, shown as "00:30".
        val remaining = startTime + waitingTime - LiveChatHolder.getElapsedTime()
        val queueLayout = chatViewHolder.getQueueLayout()
        queueLayout.visibility = View.VISIBLE
        // Ticks every 1000 ms.
        waitingTimer = SecondsCountDownTimer(remaining, 1000L)
        waitingTimer!!.addListener(object : SecondsListener {
            override fun onTick(secondsUntilFinished: Int) {
                queueLayout.findViewById<TextView>(R.id.queue_time).text = formatSeconds(secondsUntilFinished)
            }

            // When the wait runs out the queue view goes, and the chat is left as missed with the
            // launch arguments' department and question, empty strings when absent.
            override fun onFinished() {
                queueLayout.visibility = View.GONE
                val chat = salesIQChat ?: return
                viewModel.leaveAsMissedConversation(chat.chid, chat.convID, arguments?.getString("department_id").orEmpty(), arguments?.getString("question").orEmpty(), null)
            }
        })
        waitingTimer!!.start()
    }

    /**
     * Counts down to the end of the chat (duration in seconds from startTime), once per chat: the
     * timer is keyed by the chat id.
     */
    fun startChatTimer(startTime: Long, duration: Int) {
        // No chat id, no timer.
        val chid = salesIQChat?.chid ?: return
        endChatTimer?.cancel()
        // duration is in seconds: started at 10000 with 120, at elapsed 70000 the remaining is
        // 10000 + 120000 − 70000 = 60000 ms, shown as "01:00".
        val remaining = startTime + duration * 1000L - LiveChatHolder.getElapsedTime()
        val containerLayout = chatViewHolder.getContainerLayout()
        containerLayout.visibility = View.VISIBLE
        endChatTimer = KeyedCountDownTimer(chid, remaining, 1000L)
        endChatTimer!!.addListener(object : CountdownListener {
            override fun onTick(millisUntilFinished: Long) {
                // Milliseconds are cut to whole seconds, so 59999 shows "00:59".
                containerLayout.findViewById<TextView>(R.id.time_view).text = formatSeconds((millisUntilFinished / 1000).toInt())
            }

            override fun onFinished() {
                containerLayout.visibility = View.GONE
                // Removes this chat's key from KeyedCountDownTimer.
                KeyedCountDownTimer.removeKey(chid)
            }
        })
        endChatTimer!!.start()
    }

    /**
     * Two digits each for minutes and seconds: 125 gives "02:05" and 3600 gives "60:00", since
     * minutes are not wrapped into hours; Locale.US keeps ASCII digits.
     */
    private fun formatSeconds(seconds: Int): String = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)

    /**
     * The timer and job getters expose them outside this class without letting callers replace
     * them.
     */
    fun waitingTimer(): CountDownTimer? = waitingTimer

    fun queueTimer(): CountDownTimer? = queueTimer

    fun endChatTimer(): CountDownTimer? = endChatTimer

    fun waitingJob(): Job? = waitingJob

    fun setWmsConnected(connected: Boolean) {
        isWmsConnected = connected
    }

    // A new connection has nothing of the last one's banner
    fun hideConnectedBanner() {
        chatViewHolder.getSubtitleView().visibility = View.GONE
    }

    // An image message opens in the image viewer; a card's image in the browser
    override fun onCardImageClick(message: Message) {
        // An image message opens in ChatActivity's viewer and returns; another card opens its
        // image URL only when it has one.
        if (message.messageType == Message.MessageType.Image) return (requireActivity() as ChatActivity).showImageViewer(message)
        message.meta?.displayCard?.image?.let { LiveChatUtil.openUrl(it) }
    }

    override fun onActionClick() {
        // Remembers the newest message's id so updateInputVisibility keeps the input shown even
        // though that message hides it; when a newer message arrives the ids differ and its own
        // hideInput applies again.
        inputShownFor = messagesAdapter.getMessages().firstOrNull()?.id
        chatViewHolder.getBottomLayout().visibility = View.VISIBLE
    }

    override fun openFile(file: File) {
        val context = context ?: return
        // The file is exposed through the same FileProvider authority as the camera photo, and the
        // viewer app can read it only through FLAG_GRANT_READ_URI_PERMISSION.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".livechat.files", file)
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, MobilistenUtil.FileHelper.getMimeType(Uri.fromFile(file))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    override fun onElementClick(message: Message, position: Int) {
        // No card, or an index outside its elements, does nothing; otherwise the element's title
        // is the display text and its id the value.
        val element = message.meta?.displayCard?.elements?.getOrNull(position) ?: return
        onWidgetAction(element.title, message.messageType, element.id, null)
    }

    override fun onHideInputSelected() {
        // Same as onActionClick, and the keyboard opens as well.
        inputShownFor = messagesAdapter.getMessages().firstOrNull()?.id
        chatViewHolder.getBottomLayout().visibility = View.VISIBLE
        LiveChatUtil.showKeyboard(chatViewHolder.getInputField())
    }

    /**
     * The visitor's answer to a card goes out as a message of the card's type, with the chosen
     * value (or the extra, such as a selection's JSON) as its responded value.
     */
    override fun onWidgetAction(display: String?, type: Message.MessageType, value: String?, extra: String?) {
        // No chat, or no visitor id, sends nothing.
        val chat = salesIQChat ?: return
        // For example display "Red", value "r" and extra null send the text "Red" with responded
        // value "r"; when extra is set, it is sent in place of value.
        viewModel.sendMessage(
            acknowledgementKey = chat.convID,
            chatId = chat.chid,
            visitorId = chat.visitorid ?: return,
            message = display,
            messageType = type,
            clientMessageId = LiveChatHolder.getElapsedTime().toString(),
            respondedMessage = Message.RespondedMessage(listOf(Message.RespondedMessage.Value(extra ?: value, display)))
        )
    }


    class ClearFocusCoroutine(private val fragment: ChatFragment) {
        suspend fun run() {
            // Focus is cleared before the keyboard is hidden.
            fragment.chatViewHolder.getInputField().clearFocus()
            fragment.dismissKeyboard()
        }
    }

    class InitRecyclerCoroutine(private val fragment: ChatFragment) {
        suspend fun run() {
            fragment.messagesAdapter.attach(fragment.chatViewHolder.getMessagesList())
        }
    }

    class ChatLookupCoroutine(private val fragment: ChatFragment) {
        suspend fun run(): SalesIQChat? {
            // Runs inside openChat's IO block.
            return LiveChatUtil.getChat(fragment.chatId)
        }
    }

    object FileSharingEnabledProvider : () -> Boolean {
        /**
         * Reads the setting at each call; onViewCreated calls it as FileSharingEnabledProvider().
         */
        override fun invoke(): Boolean = LiveChatUtil.isFileSharingEnabled()
    }

    object EmptyListProvider : () -> List<ListItem> {
        /**
         * Each call returns a new empty list.
         */
        override fun invoke(): List<ListItem> = ArrayList()
    }

    class FileSendingDoneCoroutine(private val fragment: ChatFragment) {
        suspend fun run() {
            // Brings the send icon back and hides the progress bar.
            fragment.showFileSendingView(false)
        }
    }

    /**
     * Holds a position for a later refresh; the row at that position when it runs is the one
     * rebound.
     */
    class RefreshAction(private val position: Int, private val fragment: ChatFragment) : () -> Unit {
        override fun invoke() {
            fragment.refreshMessage(position)
        }
    }

    // Orders messages by server time, newest first
    class MessageTimeComparator<T> : Comparator<Message?> {
        override fun compare(o1: Message?, o2: Message?): Int {
            // compareValues treats null as less than any value and the arguments are swapped, so
            // newer server times come first and a null message or time sorts last: times 5, null,
            // 9 become 9, 5, null.
            return compareValues(o2?.serverTime, o1?.serverTime)
        }
    }

    class WriteFileCoroutine(
        private val fileRef: Ref.ObjectRef<File>,
        private val stream: InputStream,
        private val name: String,
        private val timeRef: Ref.LongRef
    ) {
        suspend fun run() {
            // Copies the stream into the cache under a name built from name and the time in
            // timeRef, and leaves the file in fileRef for the caller.
            fileRef.element = FileNameUtils.writeFileToCacheDirectory(stream, FileNameUtils.getFileName(name, timeRef.element))
        }
    }

    class ResendMessageAction(private val message: Message, private val fragment: ChatFragment) : () -> Unit {
        override fun invoke() {
            // Resends the message's content with the chat's visitor and chat ids; the callback
            // asks for a reopen when the chat has a conversation id and reports the upload result
            // in every case.
            MessageResender(message.content, fragment.salesIQChat?.visitorid, message.id, fragment.salesIQChat?.chid) { id, referenceId, content ->
                if (fragment.salesIQChat?.convID != null) {
                    fragment.lifecycleScope.launch {
                        val convID = fragment.salesIQChat?.convID
                        // The reference id and content become a reopen request passed to
                        // ConversationsHelper's start-chat callback.
                        val request = ChatRequest.create(ReopenRequest.Data(referenceId, content))
                        // convID is read again inside the coroutine, so a chat that loses its
                        // convID after the outer check skips the reopen
                        // request.
                        ConversationsHelper.invokeStartChatCallback(convID ?: return@launch, request)
                    }
                }
                // Runs whether or not a reopen was asked for; a null reference id marks the
                // message failed.
                fragment.handleUploadResult(id, referenceId)
            }.start()
        }
    }

    class LinkSpan(private val url: String, private val fragment: ChatFragment) : ClickableSpan() {
        override fun onClick(textView: View) {
            LiveChatUtil.openUrl(url)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // getThemeColor drops the alpha and formats "#RRGGBB", so an accent of 0xFF1E88E5
            // becomes "#1E88E5", which is parsed back for the paint; without a context the link is
            // black.
            ds.color = fragment.getThemeColor()?.let { ColorUtils.parseColor(it) }
                ?: Color.BLACK
            ds.isUnderlineText = true
        }
    }


    private fun showMessages(list: List<Message>?) {
        // A null list is ignored.
        if (list != null) {
            // The list's first entry is kept as the latest, and that is the one markAsRead checks.
            setLatestMessage(list.firstOrNull())
            setMessages(list)
            updateEmptyState()
            val lastMessage = getLastMessage()
            if (lastMessage != null) {
                markAsRead(lastMessage, false)
            }
        }
    }

    private fun onMessageSyncData(data: MessageSyncData) {
        // The sync data is not read; the current list is applied again, and the spinner is updated
        // even when the list is null.
        val currentList = viewModel.messagesStateFlow.value
        if (currentList != null) setMessages(currentList)
        updateEmptyState()
    }

    class MessageOperationHandler(private val fragment: ChatFragment) : (MessageOperationData) -> Unit {
        override fun invoke(it: MessageOperationData) {
            // Runs the action picked in showMessageActions.
            when (it.action) {
                MessageActionType.Copy -> {
                    var text = it.message?.content
                    // The comment is copied when there is no content; nothing is copied when both
                    // are null.
                    if (text == null) text = it.message?.comment
                    text?.let { t -> LiveChatUtil.copyText(t) }
                }
                MessageActionType.Reply, MessageActionType.Edit -> fragment.editOrReplyMessage(it)
                // Delete asks for confirmation first, and the wording differs for a message that
                // reached the server (non-empty unique id) and one that did not.
                MessageActionType.Delete -> {
                    if (fragment.activity != null) {
                        DialogUtils.showConfirmDialog(
                            fragment.requireActivity(),
                            fragment.getString(R.string.T2),
                            fragment.getString(if (!it.message?.uniqueID.isNullOrEmpty()) R.string.Q2 else R.string.P2),
                            fragment.getString(R.string.S2),
                            { dialog, _ ->
                                dialog.dismiss()
                                // With a conversation id, a failed message is removed locally by
                                // chat and message id and any other is deleted on the server by
                                // conversation and unique id; without one it is removed locally.
                                if (it.message?.conversationId != null) {
                                    if (it.message?.status == Message.MessageStatus.Failure) {
                                        fragment.viewModel.deleteMessage(it.message!!.chatId, it.message!!.id)
                                    } else {
                                        fragment.viewModel.deleteMessageFromRemote(it.message!!.conversationId!!, it.message!!.uniqueID!!)
                                    }
                                } else it.message?.let { msg ->
                                    fragment.viewModel.deleteMessage(msg.chatId, msg.id)
                                }
                            },
                            ColorUtils.getAttrColor(fragment.activity, R.attr.u1),
                            fragment.getString(R.string.R2),
                            { dialog, _ -> dialog.dismiss() },
                            null, null, null,
                            false, true
                        )
                    }
                }
                // Retry goes through retryMessage, which uses the reopen path for a question in an
                // ended chat.
                MessageActionType.Retry -> it.message?.let { m -> fragment.retryMessage(m) }
                else -> LiveChatUtil.log("Unhandled message action: ${it.action}")
            }
        }
    }

    /**
     * Turns a file or a stream into an attachment message: a stream is first copied to the cache,
     * images have their bounds read, video and audio their duration, and the message goes out only
     * when the chat has chat, visitor and rchat ids.
     */
    private suspend fun shareFile(
        file: File?,
        previousElapsedTime: Long?,
        inputStream: InputStream?,
        name: String?,
        size: Long,
        mimeType: String?,
        isRecording: Boolean
    ) {
        // The given time names the copied file and becomes the client message id; without one a
        // new reading is taken.
        val time = previousElapsedTime ?: LiveChatHolder.getElapsedTime()
        // A file is used as it is; a stream is copied to the cache only when there is no file, and
        // with neither the function returns before focus and action state are reset.
        val sourceFile = (if (file == null && inputStream != null) {
            FileNameUtils.writeFileToCacheDirectory(inputStream, FileNameUtils.getFileName(name, time))
        } else {
            file
        }) ?: return
        var dimension: Message.Attachment.Dimension? = null
        // Dimensions are read only for images of at most 51200000 bytes.
        if (size <= 51200000L) {
            if (mimeType?.startsWith("image") == true) {
                // Only the bounds are decoded to read the image dimensions
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                options.inInputShareable = false
                options.inPurgeable = true
                options.inPreferredConfig = Bitmap.Config.ALPHA_8
                options.inDither = true
                BitmapFactory.decodeFile(sourceFile.absolutePath, options)
                // Decoding fails quietly on an unreadable image, leaving outWidth and outHeight at
                // -1, which are passed on as they are.
                dimension = FileNameUtils.getDimensions(options.outWidth, options.outHeight)
            }
        }
        var length = -1L
        var duration: String? = null
        // Video and audio both get their duration from MediaMetadataRetriever; without a context
        // this is skipped and length stays -1.
        if (mimeType?.startsWith("video") == true || mimeType?.startsWith("audio") == true) {
            context?.let {
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(it, Uri.fromFile(sourceFile))
                val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // A missing or non-numeric duration leaves length at -1 and duration null.
                length = durationStr?.toLongOrNull() ?: -1
                if (length != -1L) {
                    // Duration is formatted as mm:ss
                    val totalSeconds = length / 1000
                    // For example 125500 ms gives 125 s, 2 minutes and 5 seconds, "02:05"; minutes
                    // are not capped, so 3725000 ms gives "62:05".
                    val minutes = totalSeconds / 60
                    val seconds = totalSeconds % 60
                    duration = (if (minutes < 10) "0" else "") + minutes +
                            ":" +
                            (if (seconds < 10) "0" else "") + seconds
                }
            }
        }
        val chat = salesIQChat
        // Without these three ids the file is prepared but nothing is sent, and focus and the
        // action state are still reset below.
        if (chat?.chid != null && chat.visitorid != null && chat.rchatid != null) {
            val convID = chat.convID
            val chid = chat.chid!!
            val visitorid = salesIQChat?.visitorid!!
            // The mime prefix picks the type: "image/png" is Image, "audio/mpeg" Audio, and a null
            // or any other type File.
            val messageType = when {
                mimeType?.startsWith("image") == true -> Message.MessageType.Image
                mimeType?.startsWith("video") == true -> Message.MessageType.Video
                mimeType?.startsWith("audio") == true -> Message.MessageType.Audio
                else -> Message.MessageType.File
            }
            // At or above 51200000 bytes the progress view shows while the send goes ahead; a size
            // of exactly 51200000 also has its dimensions read above.
            val isLargeFile = size >= 51200000L
            if (isLargeFile) {
                withContext(Dispatchers.Main) { onLargeFileShared() }
            }

            // The attachment carries the mime type, size, name, path and dimension, and the extras
            // add path, file name, size, duration and whether it is a voice note or an attachment.
            viewModel.sendMessage(
                acknowledgementKey = convID,
                chatId = chid,
                visitorId = visitorid,
                message = null,
                messageType = messageType,
                clientMessageId = time.toString(),
                attachment = Message.Attachment(
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    mimeType,
                    null,
                    size, name,
                    sourceFile.absolutePath,
                    dimension,
                    null, null,
                    null, null,
                    null, null,
                    null, null,
                    null,
                    mimeType,
                    null, null, null
                ),
                extras = Message.Extras(
                    sourceFile.absolutePath,
                    sourceFile.name,
                    size,
                    length,
                    duration,
                    if (isRecording) LogCategory.VoiceNote else LogCategory.Attachment
                ),
                respondedMessage = null,
                file = sourceFile
            )
        }
        // Focus is cleared on the main thread and the action state reset, so a file sent during a
        // reply or edit ends it, as the close icon does.
        withContext(Dispatchers.Main) { clearFocus() }
        viewModel.resetMessageActionState()
    }

    /**
     * When a collapse animation ends, the container goes back to wrap-content height and the quote
     * panel is hidden; for index 0 the quote panel's offset also returns to 0.
     */
    class CollapseAnimatorListener(
        private val messageContainer: ConstraintLayout,
        private val i: Int,
        private val fragment: ChatFragment,
        private val message: Message,
        private val holder: ChatViewHolder
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
        }

        override fun onAnimationEnd(animator: Animator) {
            messageContainer.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            messageContainer.requestLayout()
            onMessageCollapsed(message, holder)
            if (i == 0) {
                fragment.onCollapseAnimationFinished()
            }
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationRepeat(animator: Animator) {
        }
    }

    /**
     * Same order as MessageTimeComparator: newest server time first, nulls last.
     */
    class MessageServerTimeComparator<T> : Comparator<Message> {
        override fun compare(a: Message?, b: Message?): Int {
            return compareValues(b?.serverTime, a?.serverTime)
        }
    }

    object VoiceMessageEnabledCheck : () -> Boolean {
        override fun invoke(): Boolean {
            // Reads the voice message setting at each call.
            return LiveChatUtil.isVoiceMessageEnabled()
        }
    }

    class LinkClickableSpan(private val url: String) : ClickableSpan() {
        /**
         * Opens the link; the text is drawn black and underlined.
         */
        override fun onClick(textView: View) {
            LiveChatUtil.openUrl(url)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLACK
            ds.isUnderlineText = true
        }
    }

    /**
     * Reads the accent colour at each draw, and draws black while the fragment has no context.
     */
    class ThemedLinkClickableSpan(private val url: String, private val fragment: ChatFragment) : ClickableSpan() {
        override fun onClick(textView: View) {
            LiveChatUtil.openUrl(url)
        }

        override fun updateDrawState(textPaint: TextPaint) {
            super.updateDrawState(textPaint)
            // Uses the accent colour while attached and falls back to black when there is no
            // context.
            textPaint.color = fragment.context?.let { ColorUtils.getAccentColor(it) } ?: Color.BLACK
            textPaint.isUnderlineText = true
        }
    }

    class UnderlinedLinkClickableSpan(private val url: String) : ClickableSpan() {
        override fun onClick(textView: View) {
            LiveChatUtil.openUrl(url)
        }

        override fun updateDrawState(textPaint: TextPaint) {
            super.updateDrawState(textPaint)
            textPaint.color = Color.BLACK
            textPaint.isUnderlineText = true
        }
    }

    private fun getLastMessage(): Message? = latestMessage

    private fun setLatestMessage(message: Message?) {
        latestMessage = message
    }

    // Newest first, for the list laid out from the bottom; a new message brings the list down to it
    private fun setMessages(messages: List<Message>) {
        // messageCount counts the incoming list; MessageSender treats zero as a chat with nothing
        // on screen yet.
        messageCount = messages.size
        // The newest id before the update is compared with the newest after it: a new first id
        // scrolls to position 0, while an update to older rows keeps the scroll.
        val newest = messagesAdapter.getMessages().firstOrNull()?.id
        messagesAdapter.setMessages(messages.sortedWith(MessageTimeComparator<Message>()))
        if (messagesAdapter.getMessages().firstOrNull()?.id != newest) {
            chatViewHolder.getMessagesList().scrollToPosition(0)
        }
        updateInputVisibility()
    }

    // The input shows while the chat is open, unless its newest message hides it (meta.hideInput)
    // and that row's button has not brought it back
    private fun updateInputVisibility() {
        val newest = messagesAdapter.getMessages().firstOrNull()
        // For example a newest message m7 with hideInput and inputShownFor m7 keeps the input; a
        // newer m8 with hideInput hides it again.
        val hidden = salesIQChat?.status == 3 || salesIQChat?.status == 4 || (newest?.meta?.hideInput == true && newest.id != inputShownFor)
        chatViewHolder.getBottomLayout().visibility = if (hidden) View.GONE else View.VISIBLE
    }

    // The spinner shows while the chat has no message yet
    private fun updateEmptyState() {
        // Follows messageCount, so it reflects the last list passed to setMessages.
        chatViewHolder.getLoadingBar().visibility = if (messageCount == 0) View.VISIBLE else View.GONE
    }

    // A message on screen that is not read yet is read now
    private fun markAsRead(message: Message, animate: Boolean) {
        // Only messages with isRead false (not null) that are not the visitor's are reported, in a
        // coroutine on the fragment's scope.
        if (message.isRead == false && !messagesAdapter.isVisitorMessage(message)) {
            lifecycleScope.launch { viewModel.readMessage(message.chatId, message.id) }
        }
    }

    // An edit puts the message's text in the input; a reply is shown by ReplyMessageObserver
    private fun editOrReplyMessage(data: MessageOperationData) {
        val message = data.message ?: return
        if (data.action == MessageActionType.Edit) {
            // With both values set the collectors keep the quote panel, and the message's text
            // fills both the input and the quote.
            viewModel.currentEditMessage.value = message
            viewModel.originalMessageContent.value = message.content
            chatViewHolder.getInputField().setText(message.content)
            chatViewHolder.getMessageText().text = message.content
            // The label above the quote is set to chat_editing.
            chatViewHolder.getQuoteLayout().findViewById<TextView>(R.id.type_label).text = getString(R.string.chat_editing)
            chatViewHolder.getDivider().visibility = View.VISIBLE
            chatViewHolder.getQuoteLayout().visibility = View.VISIBLE
            LiveChatUtil.showKeyboard(chatViewHolder.getInputField())
        } else {
            // A reply only sets the id; the replyMessageUId collector looks the message up and
            // shows the quote.
            viewModel.replyMessageUId.value = message.uniqueID
        }
    }

    // A failed question of an ended chat is sent again through the reopen path
    fun retryMessage(message: Message) {
        // Statuses 3 and 4 are the missed and ended states of updateViews.
        if (message.messageType == Message.MessageType.Question && (salesIQChat?.status == 3 || salesIQChat?.status == 4)) {
            ResendMessageAction(message, this).invoke()
        } else {
            viewModel.retrySendingMessage(message)
        }
    }

    private fun onCollapseAnimationFinished() {
        setReplyLayoutOffset(0.0f)
    }

    private fun onLargeFileShared() {
        showFileSendingView(true)
    }

    private fun clearFocus() {
        // shareFile calls this from the main thread.
        lifecycleScope.launch { ClearFocusCoroutine(this@ChatFragment).run() }
    }

    /**
     * Sends what onSendClicked read: it checks that a chat exists, empties the stored draft, may
     * send a department name in place of the text, stores the chat, clears the input, and sends as
     * a reply or a message.
     */
    class MessageSender(
        private val chatFragment: ChatFragment,
        private val sendCallback: ((Boolean) -> Unit)?,
        private val canSend: Ref.BooleanRef,
        private val failureText: Ref.ObjectRef<String?>,
        private val textToSend: Ref.ObjectRef<String?>,
        private val hasReply: Boolean,
    ) {
        suspend fun run() {
            // The callback, when given, learns whether sending may go ahead before anything else
            // happens.
            sendCallback?.invoke(canSend.element)
            if (!canSend.element) {
                // On failure the failure text is shown as a toast, and a null text shows nothing.
                failureText.element?.also { MobilistenUtil.showToast(it) }
                return
            }

            // The chat's stored draft is emptied before sending.
            chatFragment.salesIQChat?.draft = ""
            val shouldSendMessage = Ref.BooleanRef()
            shouldSendMessage.element = true
            val messageId = Ref.ObjectRef<Long?>()

            // With a reply under way, a current chat offering only department suggestions and a
            // department name set, the typed text is shown and the name is sent in its place:
            // typed "hi" with department "Sales" shows "hi" and sends "Sales".
            if (
                hasReply &&
                LiveChatUtil.hasOnlyDepartmentsSuggestions(LiveChatState.currentChatId()) &&
                NullUtils.isNotNull(chatFragment.salesIQChat?.departmentName) &&
                (chatFragment.salesIQChat?.departmentName?.length ?: 0) > 0
            ) {
                // The local message's elapsed-time id becomes the reply's id; a non-numeric id
                // gives -1.
                chatFragment.buildMessage(chatFragment.salesIQChat, textToSend.element)?.also { message ->
                    messageId.element = NullUtils.orDefault(message.id.toLongOrNull(), -1L)
                    // The second argument is true when no messages are on screen yet.
                    chatFragment.viewModel.addMessageAsync(message, chatFragment.messageCount == 0)
                }
                textToSend.element = chatFragment.salesIQChat?.departmentName
                // The reply then goes out through sendReply's second path without adding another
                // message.
                shouldSendMessage.element = false
            }

            // The sync runs on the IO dispatcher and must finish before the input field
            // is cleared and the message is sent.
            withContext(Dispatchers.IO) {
                ConversationSyncer(chatFragment).invoke()
            }
            chatFragment.chatViewHolder.inputField.setText("")
            // A null text to send stops here, after the field is cleared and the sync is done, so
            // nothing is sent.
            val text = textToSend.element ?: return
            // The hasReply read at the tap decides between sendReply and sendMessage.
            if (hasReply) {
                chatFragment.sendReply(text, shouldSendMessage.element, messageId.element)
            } else {
                chatFragment.sendMessage(text)
            }
        }
    }

    class ConversationSyncer(private val chatFragment: ChatFragment) {
        suspend fun invoke() {
            // Stores the current chat through SyncProvider; a null chat is passed on as it is.
            SyncProvider.syncConversation(chatFragment.salesIQChat)
        }
    }

    /**
     * Handles the camera result: a failed result or no saved URI ends it; otherwise the photo is
     * located, scanned into the media store, passed through checkImageDimension into a named copy,
     * and sent unless it is too large or the chat cannot take it.
     */
    class PictureResultHandler(
        private val activityResult: ActivityResult?,
        private val chatFragment: ChatFragment,
    ) {
        suspend fun run() {
            if (activityResult?.resultCode != Activity.RESULT_OK || !NullUtils.isNotNull(LiveChatState.cameraImageUri)) {
                return
            }

            // notifyChange tells content observers that the data behind the URI changed.
            chatFragment.activity?.contentResolver?.notifyChange(LiveChatState.cameraImageUri, null)
            val imageFile = withContext(Dispatchers.IO) {
                ImageFileResolver().invoke()
            }
            // Adds the photo's path to the media store; the callback does nothing.
            MediaScannerConnection.scanFile(
                chatFragment.context,
                arrayOf(imageFile?.absolutePath),
                null,
            ) { path, uri -> onMediaScanned(path, uri) }

            // Any exception while preparing or sending is logged and the photo is not sent.
            try {
                val mimeType = MobilistenUtil.FileHelper.getMimeType(LiveChatState.cameraImageUri)
                val timestamp = LiveChatHolder.getElapsedTime()
                val fileName = imageFile?.name
                val fileRef = Ref.ObjectRef<File?>()
                val sizeRef = Ref.LongRef()
                withContext(Dispatchers.IO) {
                    ImageFileLoader(
                        imageFile = imageFile,
                        fileName = fileName,
                        timestamp = timestamp,
                        fileRef = fileRef,
                        sizeRef = sizeRef,
                    ).invoke()
                }

                // Images at or above this size are discarded instead of being sent
                when {
                    // The copy is deleted and a toast is shown over the current activity.
                    sizeRef.element >= 51200000 -> {
                        fileRef.element?.delete()
                        Toast.makeText(
                            ZohoLiveChat.getApplicationManager()?.currentActivity(),
                            R.string.file_size_limit_exceeded,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }

                    else -> {
                        // No chat (null status), status 7 and status 6 each show
                        // chat_not_available in their own way and hide the loading views; any
                        // other status sends the photo.
                        when (chatFragment.salesIQChat?.status) {
                            null -> {
                                chatFragment.showError(chatFragment.getString(R.string.chat_not_available), R.string.chat_not_available)
                                chatFragment.dismissLoading()
                                chatFragment.hideProgress()
                            }

                            7 -> {
                                chatFragment.showChatStatusError(chatFragment.getString(R.string.chat_not_available), R.string.chat_not_available)
                                chatFragment.dismissLoading()
                                chatFragment.hideProgress()
                            }

                            6 -> {
                                chatFragment.showChatStateError(chatFragment.getString(R.string.chat_not_available), R.string.chat_not_available)
                                chatFragment.dismissLoading()
                                chatFragment.hideProgress()
                            }

                            else -> {
                                chatFragment.hideProgress()
                                // sendFile shares on IO and hides the progress view again
                                // afterwards.
                                chatFragment.sendFile(
                                    file = fileRef.element,
                                    mimeType = mimeType,
                                    fileSize = sizeRef.element,
                                    fileName = fileName,
                                    timestamp = timestamp,
                                )
                            }
                        }
                    }
                }
            } catch (exception: Exception) {
                LiveChatUtil.log(exception)
            }
        }

        // The scan result is not used.
        private fun onMediaScanned(path: String?, uri: Uri?) {}
    }

    class ImageFileResolver {
        /**
         * From API 24 (N) the file is found on disk by the file name taken from the URI; before
         * that the URI's path is used as the file path.
         */
        suspend fun invoke(): File? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileNameUtils.getFileFromDisk(FileNameUtils.getFileNameFromUri(LiveChatState.cameraImageUri))
        } else {
            LiveChatState.cameraImageUri.path?.let(::File)
        }
    }

    class ImageFileLoader(
        private val imageFile: File?,
        private val fileName: String?,
        private val timestamp: Long,
        private val fileRef: Ref.ObjectRef<File?>,
        private val sizeRef: Ref.LongRef,
    ) {
        suspend fun invoke() {
            // checkImageDimension takes the photo and a name built from fileName and timestamp and
            // returns the file to send; its length becomes the size, 0 when there is no file.
            fileRef.element = FileNameUtils.checkImageDimension(
                imageFile,
                FileNameUtils.getFileName(fileName, timestamp),
            )
            sizeRef.element = fileRef.element?.length() ?: 0L
        }
    }

    class ReplyMessageObserver(private val chatFragment: ChatFragment) : (Message?) -> Unit {
        override fun invoke(message: Message?) {
            // A null lookup, when the id is cleared or the message is not found, shows nothing.
            if (message == null) {
                return
            }
            chatFragment.viewModel.replyMessageUId.value = message.uniqueID
            // The quote is shown from an initial Reply state with only the message set.
            chatFragment.showReply(
                MessageAction.Reply.initial().copy(replyMessage = message),
            )
        }
    }

    class MessageProgressCollector(private val chatFragment: ChatFragment) {
        suspend fun invoke(messageProgressList: List<MessageProgress>) {
            messageProgressList.forEach { messageProgress ->
                val adapter = chatFragment.messagesAdapter
                // Progress for a message not in the adapter (index -1) is skipped.
                val index = adapter?.indexOf(messageProgress.messageId) ?: -1
                if (index != -1) {
                    // The payload lets the adapter update that row's progress without a full
                    // rebind.
                    chatFragment.messagesAdapter?.notifyItemChanged(
                        index,
                        pf.ProgressPayload.create(
                            FormStorage.PayloadType.Progress,
                            messageProgress.messageId,
                            messageProgress.progress,
                        ),
                    )
                }
            }
        }
    }

    class EditStateCollector(private val chatFragment: ChatFragment) {
        suspend fun invoke(originalContent: String?) {
            // Only a null original content, as judged by NullUtils.isNull, hides the divider and
            // resets the offset to 0. Any other content leaves the layout unchanged.
            if (NullUtils.isNull(originalContent)) {
                ViewUtils.hide(chatFragment.chatViewHolder.divider)
                chatFragment.setReplyLayoutOffset(0.0f)
            }
        }
    }

    class DefaultStateFactory : kotlin.jvm.functions.Function0<DefaultState> {
        /**
         * Each call makes a new DefaultState.
         */
        override fun invoke(): DefaultState = DefaultState()
    }


    class UnreadCountUpdater(private val ref: Ref.IntRef, private val fragment: ChatFragment) {
        suspend fun update() {
            // Stores the unread count in ref, then, unless GDPR consent is required, sets the
            // current conversation's unread count to 0 in the view model.
            ref.element = ZohoLiveChat.UnreadMessages.getCount()
            if (! LiveChatUtil.requireChatGDPRConsent()) fragment.viewModel.updateUnreadCount(fragment.salesIQChat!!.convID, 0)
        }
    }

    class ConnectedBannerMessageFirst(private val text: String) {
        /**
         * Wraps the text in a connected-banner message; showConnectedToBanner uses only its text.
         */
        fun build(): Message.ConnectedBanner = Message.ConnectedBanner.create(text)
    }

    class ConnectedBannerMessageSecond(private val text: String) {
        /**
         * Builds the same kind of banner as ConnectedBannerMessageFirst.
         */
        fun build(): Message.ConnectedBanner = Message.ConnectedBanner.create(text)
    }

    /**
     * Each step after the first runs in view.post, after the previous scroll has been laid out,
     * because the visible range is read back from the layout manager.
     */
    class SmoothLandingScroll(
        private val view: RecyclerView,
        private val position: Int,
        private val up: Boolean,
        private val onReady: (() -> Unit)?,
        private val offset: Int?
    ) {
        // Scrolls in half-screen steps until the target position is on screen, then calls onReady
        fun run() {
            // Visible positions come from LinearLayoutManager, so any other layout manager throws
            // here.
            val manager = view.layoutManager as? LinearLayoutManager
                ?: error("Need to be used with a LinearLayoutManager or subclass of it")
            // maxScroll is half the screen height and the first jump half of that: on a 2000 px
            // screen, 1000 and 500 px.
            val maxScroll = (DeviceConfig.getScreenHeight() * 0.5).toInt()

            // IntRefs let the later steps update the visible range in place.
            val first = Ref.IntRef().apply { element = manager.findFirstVisibleItemPosition() }
            val last = Ref.IntRef().apply { element = manager.findLastVisibleItemPosition() }

            // Already visible: a smooth scroll, then wait until the position is in view.
            if (position in first.element..last.element) {
                view.smoothScrollToPosition(position)
                awaitPositionVisible(view, manager, position, onReady)
            } else {
                // up scrolls toward the top (negative dy) by a quarter screen before looking
                // again.
                view.scrollBy(0, if (up) -maxScroll / 2 else maxScroll / 2)
                view.post { scrollTowardPosition(first, manager, last, position, view, up, maxScroll, onReady, offset) }
            }
        }

        /**
         * Listens to scrolls until the position falls in the visible range, then removes itself
         * and calls onReady, so onReady runs at most once per listener.
         */
        private fun awaitPositionVisible(view: RecyclerView, manager: LinearLayoutManager, position: Int, onReady: (() -> Unit)?) {
            view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val firstVisible = manager.findFirstVisibleItemPosition()
                    val lastVisible = manager.findLastVisibleItemPosition()
                    if (position in firstVisible..lastVisible) {
                        recyclerView.removeOnScrollListener(this)
                        onReady?.invoke()
                    }
                }
            })
        }

        private fun scrollTowardPosition(
            first: Ref.IntRef,
            manager: LinearLayoutManager,
            last: Ref.IntRef,
            position: Int,
            view: RecyclerView,
            up: Boolean,
            maxScroll: Int,
            onReady: (() -> Unit)?,
            offset: Int?
        ) {
            // The visible range is read again after the first jump.
            first.element = manager.findFirstVisibleItemPosition()
            last.element = manager.findLastVisibleItemPosition()

            if (position in first.element..last.element) {
                // Visible now: the quarter-screen jump is reversed, then the list smooth-scrolls
                // to the position.
                view.scrollBy(0, if (up) maxScroll / 2 else -maxScroll / 2)
                view.post { jumpAndAwait(view, position, manager, onReady) }
            } else {
                // Still not visible: jump straight to the position, then adjust in later steps.
                manager.scrollToPosition(position)
                view.post { scrollOffsetThenJump(offset, view, up, maxScroll, manager, position, onReady) }
            }
        }

        private fun jumpAndAwait(view: RecyclerView, position: Int, manager: LinearLayoutManager, onReady: (() -> Unit)?) {
            view.smoothScrollToPosition(position)
            awaitPositionVisible(view, manager, position, onReady)
        }

        private fun scrollOffsetThenJump(
            offset: Int?,
            view: RecyclerView,
            up: Boolean,
            maxScroll: Int,
            manager: LinearLayoutManager,
            position: Int,
            onReady: (() -> Unit)?
        ) {
            // With up true, offset 100 and maxScroll 1000 the list moves by −100, then +1000, then
            // glides −1000; without an offset the first move is skipped.
            offset?.let {
                view.scrollBy(0, if (up) -it else it)
                view.post { stepScrollAndAwait(maxScroll, view, up, manager, position, onReady) }
            } ?: run {
                scrollBySigned(view, up, maxScroll)
                view.post { settleAndAwaitVisible(maxScroll, view, up, manager, position, onReady) }
            }
        }

        private fun stepScrollAndAwait(maxScroll: Int, view: RecyclerView, up: Boolean, manager: LinearLayoutManager, position: Int, onReady: (() -> Unit)?) {
            scrollBySigned(view, up, maxScroll)
            view.post { settleAndAwaitVisible(maxScroll, view, up, manager, position, onReady) }
        }

        private fun settleAndAwaitVisible(maxScroll: Int, view: RecyclerView, up: Boolean, manager: LinearLayoutManager, position: Int, onReady: (() -> Unit)?) {
            smoothScrollBySigned(view, up, maxScroll)
            awaitPositionVisible(view, manager, position, onReady)
        }

        private fun settleAndAwaitVisibleRetry(maxScroll: Int, view: RecyclerView, up: Boolean, manager: LinearLayoutManager, position: Int, onReady: (() -> Unit)?) {
            // Same steps as settleAndAwaitVisible.
            smoothScrollBySigned(view, up, maxScroll)
            awaitPositionVisible(view, manager, position, onReady)
        }

        private fun scrollBySigned(view: RecyclerView, up: Boolean, offset: Int) {
            // scrollBySigned moves down (positive dy) when up is true, while smoothScrollBySigned
            // moves up, so the pair steps away from the target and glides back onto it.
            val toScroll = if (up) offset else -offset
            view.scrollBy(0, toScroll)
        }

        private fun smoothScrollBySigned(view: RecyclerView, up: Boolean, offset: Int) {
            val toScroll = if (up) -offset else offset
            view.smoothScrollBy(0, toScroll)
        }
    }

    /**
     * Same look as ThemedLinkClickableSpan: accent colour, black without a context, underlined.
     */
    class LinkClickSpan(private val url: String, private val fragment: ChatFragment) : ClickableSpan() {
        override fun onClick(textView: View) = LiveChatUtil.openUrl(url)
        override fun updateDrawState(textPaint: TextPaint) {
            super.updateDrawState(textPaint)
            textPaint.color = fragment.context?.let { ColorUtils.getAccentColor(it) } ?: Color.BLACK
            textPaint.isUnderlineText = true
        }
    }

    class FilePickerResultHandler(private val result: ActivityResult?, private val fragment: ChatFragment) {
        suspend fun handle() {
            // A cancelled pick gives a null Uri; its size is then 0, under the limit, so the
            // upload path runs with a null stream and shareFile finds nothing to send, yet the
            // picker flag is cleared.
            val data: Uri? = result?.data?.data
            val fileMimeType = MobilistenUtil.FileHelper.getMimeType(data)
            val fileName = FileNameUtils.getFileNameFromUri(data)
            var stream: InputStream? = null
            try {
                val size = data?.let { fileSize(fragment, it) } ?: 0L
                // Files of 51200000 bytes or more are rejected
                if (size < 51200000L) {
                    // The stream is opened on IO; the copy into the cache happens later in
                    // shareFile.
                    stream = openStream(fragment, data)
                    // The upload starts on the main thread and launches shareFile back on IO.
                    withContext(Dispatchers.Main) { FileUploadTask(fragment, fileName, fileMimeType, stream, data).upload() }
                } else {
                    // Too large: a dialog whose OK button clears the picker flag.
                    withContext(Dispatchers.Main) { FileTooLargeDialog(fragment).show() }
                }
            } catch (e: Throwable) {
                // Any Throwable is logged.
                LiveChatUtil.log(e)
            }
        }
    }

    class FileTooLargeDialog(private val fragment: ChatFragment) {
        /**
         * Not cancelable, so only the OK button closes it and that button resets the picker flag.
         */
        fun show() = showConfirmDialog(fragment, false) { dialog, _ -> dismissDialogAndReturn(fragment, dialog) }

        private fun dismissDialogAndReturn(fragment: ChatFragment, dialog: DialogInterface?) {
            dialog?.dismiss()
            resetFilePicker(fragment)
        }
    }

    class FileUploadTask(
        private val fragment: ChatFragment,
        private val fileName: String?,
        private val fileMimeType: String?,
        private val stream: InputStream?,
        private val data: Uri?
    ) {
        fun upload() {
            // The size is queried again from the provider, on the main thread; a null Uri gives 0.
            val size = data?.let { fileSize(fragment, it) } ?: 0L
            uploadFile(fragment, fileName, fileMimeType, stream, size)
        }
    }

    class HandOffTransferErrorToast(private val code: Int, private val fragment: ChatFragment) {
        fun show() {
            // Two known error codes each get their own string; any other code gets the general
            // one.
            val message: Int = when(code) {
                ChatErrorCode.NO_ONLINE_USER_IN_DEPARTMENT.code -> R.string.V2
                ChatErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code -> R.string.U2
                else -> R.string.a3
            }
            MobilistenUtil.showToast(fragment.getString(message))
        }
    }

    /**
     * instance is a function that returns GsonUtil's Gson, not the Gson itself, so it must be
     * called as instance().
     */
    object GsonProvider { val instance get() = { GsonUtil.getGson() } }

    class HideKeyboardAndDismiss(private val text: EditText, private val dialog: AlertDialog) : () -> Unit {
        override fun invoke() = hideKeyboardAndDismiss()
        /**
         * Hides the keyboard for the text field before dismissing the dialog.
         */
        fun hideKeyboardAndDismiss() {
            LiveChatUtil.hideKeyboard(text)
            dialog.dismiss()
        }
    }

    companion object {
        // The quoted message's panel closes once it has collapsed
        private fun onMessageCollapsed(message: Message, holder: ChatViewHolder) {
            holder.getQuoteLayout().visibility = View.GONE
        }

        // The size the picked file's provider reports
        fun fileSize(fragment: ChatFragment, uri: Uri): Long {
            // Asks the content resolver for OpenableColumns.SIZE; no cursor or an empty one gives
            // 0, and use closes the cursor.
            fragment.requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) return cursor.getLong(0)
            }
            return 0L
        }

        /**
         * A null Uri gives a null stream.
         */
        fun openStream(fragment: ChatFragment, uri: Uri?): InputStream? =
            uri?.let { fragment.requireContext().contentResolver.openInputStream(it) }

        // The file-too-large notice; its button runs listener
        fun showConfirmDialog(fragment: ChatFragment, isCancelable: Boolean, listener: (DialogInterface?, Int) -> Unit) {
            AlertDialog.Builder(fragment.requireContext())
                .setMessage(R.string.file_size_limit_exceeded)
                .setPositiveButton(android.R.string.ok) { dialog, which -> listener(dialog, which) }
                .setCancelable(isCancelable)
                .show()
        }

        fun resetFilePicker(fragment: ChatFragment) {
            // Lets openFilePicker open the picker again.
            fragment.isFilePickerOpen = false
        }

        // The picked file is copied to the cache and sent as an attachment
        fun uploadFile(fragment: ChatFragment, fileName: String?, mimeType: String?, stream: InputStream?, size: Long) {
            // The flag is cleared before the copy, so a new pick may start while this file is
            // still being sent.
            resetFilePicker(fragment)
            fragment.lifecycleScope.launch(Dispatchers.IO) {
                fragment.shareFile(null, null, stream, fileName, size, mimeType, false)
                withContext(Dispatchers.Main) { FileSendingDoneCoroutine(fragment).run() }
            }
        }
    }
}
