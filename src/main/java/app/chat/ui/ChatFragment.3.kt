package app.chat.ui

import android.app.Activity
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResult
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.provider.SyncProvider
import com.zoho.livechat.android.utils.FileNameUtils
import com.zoho.livechat.android.utils.LiveChatState
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import app.livechat.state.TimeUtils
import kotlinx.coroutines.withContext
import java.io.File
import kg.c1_2
import nc.FormStorage
import oc.MessageAction
import od.SliderUtils
import od.ViewUtils
import kotlin.jvm.internal.Ref

internal class ChatFragment {
    class MessageSender(
        private val chatFragment: ChatFragment,
        private val sendCallback: ((Boolean) -> Unit)?,
        private val sendState: Ref.BooleanRef,
        private val draftText: Ref.ObjectRef<String?>,
        private val replyText: Ref.ObjectRef<String?>,
        private val hasReply: Boolean,
    ) {
        suspend fun run() {
            // The callback hears about both outcomes before anything else happens, including a
            // failure that returns early.
            sendCallback?.invoke(sendState.element)
            if (!sendState.element) {
                // On failure the draft text is shown as a toast, and a null draft shows nothing.
                draftText.element?.also { MobilistenUtil.showToast(it) }
                return
            }

            // The draft is cleared before syncing, so the sync already sees it empty.
            chatFragment.salesIQChat?.draft = ""
            val shouldSendMessage = Ref.BooleanRef()
            shouldSendMessage.element = true
            val messageId = Ref.ObjectRef<Long?>()

            // A department reply only takes this path when the current chat has only department
            // suggestions and a non-empty department name. The reply is first added locally as a
            // message, and the department name then replaces the text that gets sent.
            if (
                hasReply &&
                LiveChatUtil.hasOnlyDepartmentsSuggestions(LiveChatState.currentChatId()) &&
                SliderUtils.isNotNull(chatFragment.salesIQChat?.departmentName) &&
                (chatFragment.salesIQChat?.departmentName?.length ?: 0) > 0
            ) {
                chatFragment.buildMessage(chatFragment.salesIQChat, replyText.element)?.also { message ->
                    messageId.element = SliderUtils.orDefault(message.id, -1L)
                    // The flag is true only when the list is still empty, so the first message in
                    // a chat is added differently from later ones.
                    chatFragment.viewModel.addMessageAsync(message, chatFragment.messageCount == 0)
                }
                replyText.element = chatFragment.salesIQChat?.departmentName
                // The message was already added locally, so sendReply is told not to send it a
                // second time.
                shouldSendMessage.element = false
            }

            // The sync runs on the dispatcher from c1_2.b() and must finish before the input field
            // is cleared and the message is sent.
            withContext(c1_2.b()) {
                ConversationSyncer(chatFragment).invoke()
            }
            chatFragment.chatViewHolder.inputField.setText("")
            // A null reply text stops here, after the field is cleared and the sync is done, so
            // nothing is sent.
            val replyTextValue = replyText.element ?: return
            if (hasReply) {
                chatFragment.sendReply(replyTextValue, shouldSendMessage.element, messageId.element)
            } else {
                chatFragment.sendMessage(replyTextValue)
            }
        }
    }

    class ConversationSyncer(private val chatFragment: ChatFragment) {
        suspend fun invoke() {
            SyncProvider.syncConversation(chatFragment.salesIQChat)
        }
    }

    class PictureResultHandler(
        private val activityResult: ActivityResult?,
        private val chatFragment: ChatFragment,
    ) {
        suspend fun run() {
            // This needs both a successful result and a camera URI. A cancelled capture or a
            // missing URI exits before any file work starts.
            if (activityResult?.resultCode != Activity.RESULT_OK || !SliderUtils.isNotNull(LiveChatState.cameraImageUri)) {
                return
            }

            // Observers of the camera URI are told of the change before the file is read.
            chatFragment.hostActivity?.contentResolver?.notifyChange(LiveChatState.cameraImageUri, null)
            val imageFile = withContext(c1_2.b()) {
                ImageFileResolver().invoke()
            }
            // A null imageFile is still passed here as a one-element array holding null.
            MediaScannerConnection.scanFile(
                chatFragment.hostContext,
                arrayOf(imageFile?.absolutePath),
                null,
            ) { path, uri -> onMediaScanned(path, uri) }

            try {
                val mimeType = MobilistenUtil.FileHelper.getMimeType(LiveChatState.cameraImageUri)
                val timestamp = TimeUtils.getCurrentTime()
                val fileName = imageFile?.name
                val fileRef = Ref.ObjectRef<File?>()
                val sizeRef = Ref.LongRef()
                withContext(c1_2.b()) {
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
                    // 51200000 bytes is about 48.8 MiB (51200000 / 1048576). A file of exactly
                    // that size is already rejected, and the resized copy is deleted so it does
                    // not stay on disk.
                    sizeRef.element >= 51200000 -> {
                        fileRef.element?.delete()
                        Toast.makeText(
                            ZohoLiveChat.getApplicationManager()?.currentActivity(),
                            R.string.file_size_limit_exceeded,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }

                    else -> {
                        // A null status, 7 and 6 all clear loading and progress without sending.
                        // Only the other statuses send the file.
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
                                // Progress is hidden before sendFile is called, not after it.
                                chatFragment.hideProgress()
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
                // A failure while loading or sending is logged and dropped, so the caller never
                // sees it.
                LiveChatUtil.log(exception)
            }
        }

        // The scan result is not used.
        private fun onMediaScanned(path: String?, uri: Uri?) {}
    }

    class ImageFileResolver {
        /**
         * From API 24 the file is found by its name on disk. Older versions read the URI path
         * directly, and a null path gives null.
         */
        suspend fun invoke(): File? = if (Build.VERSION.SDK_INT >= 24) {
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
            // The result may be a different file from imageFile, saved under a name built from
            // fileName and timestamp.
            fileRef.element = FileNameUtils.checkImageDimension(
                imageFile,
                FileNameUtils.getFileName(fileName, timestamp),
            )
            // A missing file counts as size 0, so it passes the size limit and goes on to the
            // status checks.
            sizeRef.element = fileRef.element?.length() ?: 0L
        }
    }

    class ReplyMessageObserver(private val chatFragment: ChatFragment) : (Message?) -> Unit {
        override fun invoke(message: Message?) {
            // A null message leaves the current reply state as it is.
            if (message == null) {
                return
            }
            // The reply id is set before the reply UI is shown.
            chatFragment.viewModel.replyMessageUId.value = message.uniqueID
            chatFragment.showReply(
                MessageAction.Reply.initial().copy(replyMessage = message),
            )
        }
    }

    class MessageProgressCollector(private val chatFragment: ChatFragment) {
        suspend fun invoke(messageProgressList: List<MessageProgress>) {
            messageProgressList.forEach { messageProgress ->
                val adapter = chatFragment.messagesAdapter
                // A missing adapter and an unknown message id are both treated as -1 and skipped.
                val index = adapter?.indexOf(messageProgress.messageId) ?: -1
                if (index != -1) {
                    // The change is sent as a progress payload, not as a full rebind.
                    chatFragment.messagesAdapter?.notifyItemChanged(
                        index,
                        pf.p_2.n(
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
        suspend fun invoke(draft: String?) {
            // Only a null draft, as judged by SliderUtils.isNull, hides the divider and resets the
            // offset to 0. Any other draft leaves the layout unchanged.
            if (SliderUtils.isNull(draft)) {
                ViewUtils.hide(chatFragment.chatViewHolder.divider)
                chatFragment.setReplyLayoutOffset(0.0f)
            }
        }
    }

    class DefaultStateFactory : kotlin.jvm.functions.Function0<DefaultState> {
        override fun invoke(): DefaultState = DefaultState()
    }
}
