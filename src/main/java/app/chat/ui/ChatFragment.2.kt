package app.chat.ui

import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.utils.n0_2
import com.zoho.livechat.android.utils.w_2
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.q_2
import com.zoho.livechat.android.j_2

import app.livechat.state.LiveChatHolder
import app.livechat.ui.ChatViewHolder
import ja.DialogUtils
import kc.LogCategory
import kc.MessageActionType
import oc.MessageOperations.MessageOperationData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.io.InputStream

class ChatFragment : Fragment() {

    val viewModel: ChatViewModel by viewModels()

    private fun CollectMessagesCoroutine(list: List<Message>?) {
        if (list != null) {
            // An empty list passes null as the latest message.
            setLatestMessage(list.firstOrNull())
            setMessages(list)
            updateEmptyState()
            val lastMessage = getLastMessage()
            if (lastMessage != null) {
                updateMessageStatus(lastMessage, false)
            }
        }
    }

    private fun MessageSyncDataCoroutine(data: MessageSyncData) {
        // The sync data is not read; the list is taken again from the state flow.
        val currentList = viewModel.messagesStateFlow.value
        if (currentList != null) setMessages(currentList)
        updateEmptyState()
    }

    class MessageOperationHandler(private val f: ChatFragment) : (MessageOperationData) -> Unit {
        override fun invoke(it: MessageOperationData) {
            when (it.action) {
                MessageActionType.Copy -> {
                    // Content is preferred and the comment is the fallback; nothing is copied when
                    // both are null.
                    var text = it.message?.content
                    if (text == null) text = it.message?.comment
                    text?.let { t -> LiveChatUtil.copyText(t) }
                }
                MessageActionType.Reply, MessageActionType.Edit -> f.editOrReplyMessage(it)
                MessageActionType.Delete -> {
                    // When the fragment is detached no dialog is shown and the delete is dropped.
                    if (f.activity != null) {
                        DialogUtils.showConfirmDialog(
                            f.requireActivity(),
                            f.getString(q_2.T2),
                            f.getString(if (!it.message?.uniqueID.isNullOrEmpty()) q_2.Q2 else q_2.P2),
                            f.getString(q_2.S2),
                            { dialog, _ ->
                                dialog.dismiss()
                                // Messages with a conversation id are deleted locally when they
                                // failed and remotely by uniqueID otherwise. Those without one are
                                // only deleted locally.
                                if (it.message?.conversationId != null) {
                                    if (it.message?.status == Message.f_2.Failure) {
                                        f.viewModel.deleteMessage(it.message!!.chatId, it.message!!.id, true)
                                    } else {
                                        f.viewModel.deleteMessageFromRemote(it.message!!.conversationId, it.message!!.uniqueID)
                                    }
                                } else it.message?.let { msg ->
                                    f.viewModel.deleteMessage(msg.chatId, msg.id)
                                }
                            },
                            n0_2.e(f.activity, j_2.u1),
                            f.getString(q_2.R2),
                            { dialog, _ -> dialog.dismiss() },
                            null, null, null,
                            false, true
                        )
                    }
                }
                MessageActionType.Retry -> it.message?.let { m -> f.retryMessage(m) }
                else -> LiveChatUtil.log("Unhandled message action: ${it.action}")
            }
        }
    }

    private suspend fun ShareFileCoroutine(
        file: File?,
        previousElapsedTime: Long?,
        inputStream: InputStream?,
        name: String?,
        size: Long,
        mimeType: String?,
        isRecording: Boolean
    ) {
        // A caller-supplied time is reused, otherwise the current one is taken. The same value
        // names the cached file and is passed to sendMessage as a string.
        val time = previousElapsedTime ?: LiveChatHolder.getElapsedTime()
        // The stream is copied into the cache only when no file is given. If neither is usable, or
        // the copy yields null, the method returns before clearing focus or resetting the action
        // state.
        val videoSource = (if (file == null && inputStream != null) {
            w_2.writeFileToCacheDirectory(inputStream, w_2.getFileName(name, time))
        } else {
            file
        }) ?: return
        var dimension: Message.Attachment.Dimension? = null
        // A file of exactly 51200000 bytes passes this check and is also flagged as large further
        // down, so it gets image dimensions and the large-file path.
        if (size <= 51200000L) {
            if (mimeType?.startsWith("image") == true) {
                // Only the bounds are decoded to read the image dimensions
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                options.inInputShareable = false
                options.inPurgeable = true
                options.inPreferredConfig = Bitmap.Config.ALPHA_8
                options.inDither = true
                // A failed decode leaves outWidth and outHeight at -1, and those values go to
                // getDimensions.
                BitmapFactory.decodeFile(videoSource.absolutePath, options)
                dimension = w_2.getDimensions(options.outWidth, options.outHeight)
            }
        }
        var length = -1L
        var duration: String? = null
        if (mimeType?.startsWith("video") == true || mimeType?.startsWith("audio") == true) {
            // Without a context no metadata is read, so length stays -1 and duration stays null.
            context?.let {
                val mmr = MediaMetadataRetriever()
                mmr.setDataSource(it, Uri.fromFile(videoSource))
                val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // -1 marks an unknown duration; missing or non-numeric metadata keeps it, and
                // duration then stays null.
                length = durationStr?.toLongOrNull() ?: -1
                if (length != -1L) {
                    // Duration is formatted as mm:ss
                    val l = length / 1000
                    val min = l / 60
                    val sec = l % 60
                    duration = (if (min < 10) "0" else "") + min +
                            ":" +
                            (if (sec < 10) "0" else "") + sec
                }
            }
        }
        val chat = getSalesIQChat()
        // Nothing is sent unless chid, visitorid and rchatid are all set. Focus is still cleared
        // and the action state reset below.
        if (chat?.chid != null && chat.visitorid != null && chat.rchatid != null) {
            val convID = chat.convID
            val chid = chat.chid!!
            val visitorid = getSalesIQChat()?.visitorid!!
            val messageType = when {
                mimeType?.startsWith("image") == true -> Message.g_2.Image
                mimeType?.startsWith("video") == true -> Message.g_2.Video
                mimeType?.startsWith("audio") == true -> Message.g_2.Audio
                else -> Message.g_2.File
            }
            val isLargeFile = size >= 51200000L
            if (isLargeFile) {
                // The large-file callback runs on the main thread before the message is handed to
                // the view model.
                withContext(Dispatchers.Main) { onLargeFileShared() }
            }

            viewModel.sendMessage(
                convID,
                chid,
                visitorid,
                null,
                messageType,
                time.toString(),
                Message.Attachment(
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    mimeType,
                    null,
                    size, name,
                    videoSource.absolutePath,
                    dimension,
                    null, null,
                    null, null,
                    null, null,
                    null, null,
                    null,
                    mimeType,
                    null, null, null
                ),
                Message.Extras(
                    videoSource.absolutePath,
                    videoSource.name,
                    size,
                    length,
                    duration,
                    if (isRecording) LogCategory.VoiceNote else LogCategory.Attachment
                ),
                null,
                null,
                videoSource,
                isLargeFile = isLargeFile
            )
        }
        // This suspend function may run off the main thread, so focus is cleared on Main.
        withContext(Dispatchers.Main) { clearFocus() }
        viewModel.resetMessageActionState()
    }

    class CollapseAnimatorListener(
        private val llMessageContainer: ConstraintLayout,
        private val i: Int,
        private val f: ChatFragment,
        private val message: Message,
        private val holder: ChatViewHolder
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
        }

        override fun onAnimationEnd(animator: Animator) {
            // Restores wrap-content so the container sizes to its content again. Animator also
            // calls onAnimationEnd after a cancel, so this runs then too.
            llMessageContainer.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            llMessageContainer.requestLayout()
            onMessageCollapsed(message, holder)
            // Only the listener built with i of 0 reports the finished collapse to the fragment.
            if (i == 0) {
                f.onCollapseAnimationFinished()
            }
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationRepeat(animator: Animator) {
        }
    }

    class MessageServerTimeComparator<T> : Comparator<Message> {
        override fun compare(a: Message?, b: Message?): Int {
            // Arguments are swapped so messages sort newest serverTime first. compareValues ranks
            // null lowest, so messages without a serverTime sort last.
            return compareValues(b?.serverTime, a?.serverTime)
        }
    }

    object VoiceMessageEnabledCheck : () -> Boolean {
        override fun invoke(): Boolean {
            return LiveChatUtil.isVoiceMessageEnabled()
        }
    }

    class LinkClickableSpan(private val url: String) : ClickableSpan() {
        override fun onClick(textView: View) {
            LiveChatUtil.openUrl(url)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLACK
            ds.isUnderlineText = true
        }
    }

    class ThemedLinkClickableSpan(private val url: String, private val f: ChatFragment) : ClickableSpan() {
        override fun onClick(textView: View) {
            LiveChatUtil.openUrl(url)
        }

        override fun updateDrawState(textPaint: TextPaint) {
            super.updateDrawState(textPaint)
            // Uses the n0_2 colour while attached and falls back to black when there is no
            // context.
            textPaint.color = f.context?.let { n0_2.a(it) } ?: Color.BLACK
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

    private fun getSalesIQChat(): SalesIQChat? = null
    private fun getLastMessage(): Message? = null
    private fun setLatestMessage(message: Message?) {}
    private fun setMessages(messages: List<Message>) {}
    private fun updateEmptyState() {}
    private fun updateMessageStatus(message: Message, animate: Boolean) {}
    private fun editOrReplyMessage(data: MessageOperationData) {}
    fun retryMessage(message: Message) {}
    private fun onCollapseAnimationFinished() {}
    private fun onLargeFileShared() {}
    private fun clearFocus() {}

    companion object {
        private fun onMessageCollapsed(message: Message, holder: ChatViewHolder) {}
    }
}
