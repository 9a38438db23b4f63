package app.chat.ui

import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.b_2
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.q_2
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.n0_2
import com.zoho.livechat.android.utils.w_2
import config.DeviceConfig
import errors.ChatErrorCode
import java.io.InputStream
import json.GsonUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChatFragment : Fragment() {

    class UnreadCountUpdater(private val ref: Ref.IntRef, private val fragment: ChatFragment) {
        suspend fun update() {
            ref.element = ZohoLiveChat.d_2.d()
            // The unread count is reset only when GDPR consent is not required. This throws if
            // there is no current chat.
            if (! LiveChatUtil.requireChatGDPRConsent()) fragment.chatViewModel.updateUnreadCount(currentChat(fragment)!!.chid, 0)
        }
    }

    class ConnectedBannerMessageFirst(private val text: String) {
        fun build(): Message.b_2 = Message.b_2.a(text)
    }

    class ConnectedBannerMessageSecond(private val text: String) {
        fun build(): Message.b_2 = Message.b_2.a(text)
    }

    class SmoothLandingScroll(
        private val view: RecyclerView,
        private val position: Int,
        private val up: Boolean,
        private val onReady: (() -> Unit)?,
        private val offset: Int?
    ) {
        // Scrolls in half-screen steps until the target position is on screen, then calls onReady
        fun run() {
            // The stepping below reads first and last visible positions, so any other layout
            // manager is rejected up front.
            val manager = view.layoutManager as? LinearLayoutManager
                ?: error("Need to be used with a LinearLayoutManager or subclass of it")
            // A step is half the screen height, and the first nudge is half of that. For example,
            // a 1920 px screen gives maxScroll 960 and a first nudge of 480.
            val maxScroll = (DeviceConfig.getScreenHeight() * 0.5).toInt()

            // These are held in IntRefs so the posted steps can refresh them and later steps see
            // the updated range.
            val first = Ref.IntRef().apply { element = manager.l2() }
            val last = Ref.IntRef().apply { element = manager.o2() }

            if (position in first.element..last.element) {
                view.C1(position)
                awaitPositionVisible(view, manager, position, onReady)
            } else {
                view.scrollBy(0, if (up) -maxScroll / 2 else maxScroll / 2)
                // The next step is posted so the nudge is laid out before the visible range is
                // read again.
                view.post { scrollTowardPosition(first, manager, last, position, view, up, maxScroll, onReady, offset) }
            }
        }

        private fun awaitPositionVisible(view: RecyclerView, manager: LinearLayoutManager, position: Int, onReady: (() -> Unit)?) {
            // The listener removes itself the first time the position is on screen, so onReady
            // runs at most once. If the position is never reached, the listener stays attached and
            // onReady never runs.
            view.n(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val f = manager.l2()
                    val l = manager.o2()
                    if (position in f..l) {
                        recyclerView.k1(this)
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
            first.element = manager.l2()
            last.element = manager.o2()

            if (position in first.element..last.element) {
                // When the target is already visible, this nudges back by half a step in the
                // direction opposite to the first nudge before jumping to it.
                view.scrollBy(0, if (up) maxScroll / 2 else -maxScroll / 2)
                view.post { jumpAndAwait(view, position, manager, onReady) }
            } else {
                // The target is off screen, so it is jumped to directly and then the view is
                // adjusted in the following posted steps.
                manager.J1(position)
                view.post { scrollOffsetThenJump(offset, view, up, maxScroll, manager, position, onReady) }
            }
        }

        private fun jumpAndAwait(view: RecyclerView, position: Int, manager: LinearLayoutManager, onReady: (() -> Unit)?) {
            view.C1(position)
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
            // A supplied offset is applied first, and then a full maxScroll step follows. Without
            // an offset, only the full step is used.
            offset?.let {
                val n = it
                view.scrollBy(0, if (up) -n else n)
                view.post { stepScrollAndAwait(maxScroll, view, up, manager, position, onReady) }
            } ?: run {
                scrollBySigned(view, up, maxScroll)
                view.post { settleAndAwaitVisibleRetry(maxScroll, view, up, manager, position, onReady) }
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
            smoothScrollBySigned(view, up, maxScroll)
            awaitPositionVisible(view, manager, position, onReady)
        }

        private fun scrollBySigned(view: RecyclerView, up: Boolean, offset: Int) {
            // The sign here is the reverse of smoothScrollBySigned: when up is true, this scrolls
            // by a positive amount.
            val toScroll = if (up) offset else -offset
            view.scrollBy(0, toScroll)
        }

        private fun smoothScrollBySigned(view: RecyclerView, up: Boolean, offset: Int) {
            val toScroll = if (up) -offset else offset
            view.y1(0, toScroll)
        }
    }

    class LinkClickSpan(private val url: String, private val fragment: ChatFragment) : ClickableSpan() {
        override fun onClick(textView: View) = LiveChatUtil.openUrl(url)
        override fun updateDrawState(textPaint: TextPaint) {
            super.updateDrawState(textPaint)
            // Falls back to black when the fragment has no context, for example after it is
            // detached.
            textPaint.color = fragment.context?.let { n0_2.a(it) } ?: Color.BLACK
            textPaint.isUnderlineText = true
        }
    }

    class FilePickerResultHandler(private val result: ActivityResult?, private val fragment: ChatFragment) {
        suspend fun handle() {
            val data: Uri? = result?.data?.data
            val fileMimeType = MobilistenUtil.b_2.b(data)
            val fileName = w_2.getFileNameFromUri(data)
            var stream: InputStream? = null
            try {
                // A null Uri counts as size 0, so it passes the size check and is still handed on
                // for upload.
                val size = data?.let { fileSize(fragment, it) } ?: 0L
                // Files of 51200000 bytes or more are rejected
                if (size < 51200000L) {
                    stream = openStream(fragment, data)
                    // The upload and the too-large dialog both run on the main thread. Any
                    // exception from size lookup, opening or upload is only logged.
                    withContext(Dispatchers.Main) { FileUploadTask(fragment, fileName, fileMimeType, stream, data).upload() }
                } else {
                    withContext(Dispatchers.Main) { FileTooLargeDialog(fragment).show() }
                }
            } catch (e: Throwable) {
                LiveChatUtil.log(e)
            }
        }
    }

    class FileTooLargeDialog(private val fragment: ChatFragment) {
        fun show() = showConfirmDialog(fragment, false) { di, _ -> dismissDialogAndReturn(fragment, di) }

        private fun dismissDialogAndReturn(fragment: ChatFragment, di: DialogInterface?) {
            di?.dismiss()
            // The file picker is reset after the dialog closes, so a new file can be chosen.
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
            // The size is looked up again here rather than passed in, with 0 when there is no Uri.
            val size = data?.let { fileSize(fragment, it) } ?: 0L
            uploadFile(fragment, fileName, fileMimeType, stream, size)
        }
    }

    class HandOffTransferErrorToast(private val code: Int, private val fragment: ChatFragment) {
        fun show() {
            val message: Int = when(code) {
                ChatErrorCode.NO_ONLINE_USER_IN_DEPARTMENT.code -> q_2.V2
                ChatErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code -> q_2.U2
                else -> q_2.a3
            }
            MobilistenUtil.p(fragment.getString(message), Toast.LENGTH_SHORT)
        }
    }

    /**
     * instance yields a function that fetches the Gson from GsonUtil when called, not a Gson
     * object itself.
     */
    object GsonProvider { val instance get() = { GsonUtil.getGson() } }

    class HideKeyboardAndDismiss(private val text: EditText, private val dialog: b_2) : () -> Unit {
        override fun invoke() = hideKeyboardAndDismiss()
        fun hideKeyboardAndDismiss() {
            // The keyboard is hidden before dismissing, while the field is still attached to the
            // dialog.
            LiveChatUtil.hideKeyboard(text)
            dialog.dismiss()
        }
    }
}
