package app.chat.ui

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.ColorUtils
import com.zoho.livechat.android.utils.FileNameUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import conversations.ConversationsHelper
import uploads.FileUploader
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.t_2
import requests.ChatRequest
import requests.ReopenRequest

class ChatFragment {

    class ClearFocusCoroutine(private val fragment: ChatFragment) {
        suspend fun run() {
            fragment.chatViewHolder.getInputField().clearFocus()
            fragment.dismissKeyboard()
        }
    }

    class InitRecyclerCoroutine(private val fragment: ChatFragment) {
        suspend fun run() {
            fragment.getMessageAdapter().attach(fragment.chatViewHolder.getMessagesList())
        }
    }

    class ChatLookupCoroutine(private val fragment: ChatFragment) {
        suspend fun run(): SalesIQChat? {
            return LiveChatUtil.getChat(fragment.getChatIdentifier())
        }
    }

    object FileSharingEnabledProvider : () -> Boolean {
        override fun invoke(): Boolean = LiveChatUtil.isFileSharingEnabled()
    }

    object EmptyListProvider : () -> List<ListItem> {
        /**
         * A new list is returned on each call, so callers never share the instance.
         */
        override fun invoke(): List<ListItem> = ArrayList()
    }

    class ShareFileCoroutine(private val fragment: ChatFragment) {
        suspend fun run() {
            fragment.showFileSendingView(false)
        }
    }

    class RefreshAction(private val position: Int, private val fragment: ChatFragment) : () -> Unit {
        override fun invoke() {
            fragment.refreshMessage(position)
        }
    }

    // Orders messages by server time, newest first
    class MessageTimeComparator<T> : Comparator<Message?> {
        override fun compare(o1: Message?, o2: Message?): Int {
            // compareValues puts null before any value, so the arguments are swapped here: a
            // message with no server time, or a null message, sorts after every timed one, and
            // equal times compare as 0.
            return compareValues(o2?.serverTime, o1?.serverTime)
        }
    }

    class WriteFileCoroutine(
        private val fileRef: Ref.ObjectRef<File>,
        private val stream: InputStream,
        private val name: String,
        private val nameRef: t_2
    ) {
        suspend fun run() {
            // The result is handed back through the Ref, so the caller sees the cached file only
            // after run returns.
            fileRef.element = FileNameUtils.writeFileToCacheDirectory(stream, FileNameUtils.getFileName(name, nameRef.a))
        }
    }

    class ResendMessageAction(private val message: Message, private val fragment: ChatFragment) : () -> Unit {
        override fun invoke() {
            // The current chat is read three times, so each argument reflects the chat at the
            // moment it is read.
            FileUploader(message.content, fragment.getCurrentChat()?.visitorid, message.id, fragment.getCurrentChat()?.chid) { id, referenceId, content ->
                if (fragment.getCurrentChat()?.convID != null) {
                    fragment.lifecycleScope.launch {
                        val convID = fragment.getCurrentChat()?.convID
                        val request = ChatRequest.create(ReopenRequest.Data(referenceId, content))
                        // convID is read again inside the coroutine, so a chat that loses its
                        // convID after the outer check throws here instead of sending the reopen
                        // request.
                        ConversationsHelper.invokeStartChatCallback(convID!!, request)
                    }
                }
                // This runs on every upload callback, whether or not the reopen request was
                // launched, and before that launched coroutine has run.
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
            // When there is no theme colour, the link falls back to black; the underline is forced
            // after the base style so it always shows.
            ds.color = fragment.getThemeColor()?.let { ColorUtils.parseColor(it) }
                ?: Color.BLACK
            ds.isUnderlineText = true
        }
    }
}
