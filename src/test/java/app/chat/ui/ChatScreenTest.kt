package app.chat.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import chatserver.ChatScreenRoutes
import chatserver.ChatStore
import chatserver.ServerTest
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ui.activities.ChatActivity
import conversations.ConversationsHelper
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * A chat opened the way an app opens it (ConversationsHelper.startChat, then ChatActivity with the
 * extras it was started with), against the chat server stand-in.
 */
@Config(qualifiers = "w411dp-h891dp")
abstract class ChatScreenTest : ServerTest() {
    lateinit var routes: ChatScreenRoutes
    lateinit var screen: ActivityController<ChatActivity>
    internal val fragment get() = screen.get().supportFragmentManager.findFragmentByTag(ChatFragment::class.java.name) as ChatFragment
    val views get() = fragment.chatViewHolder

    @Before
    fun screenRoutes() {
        routes = ChatScreenRoutes.register(server)
        // The file provider keeps the app's folders of its first use; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    // A screen left open would go on taking the next test's broadcasts
    @After
    fun closeScreen() {
        if (::screen.isInitialized) screen.pause().stop().destroy()
    }

    /** Opens a chat with the question; gives its conversation once the server has started it. */
    fun open(question: String = "Where is my order?"): ChatStore.Conversation {
        val host = activity()
        ConversationsHelper.startChat(question, null, null, null)
        screen = Robolectric.buildActivity(ChatActivity::class.java, await { shadowOf(host).nextStartedActivity }).setup()
        return await { server.store.find(fragment.acknowledgementKeyValue())?.takeIf { it.chatId == fragment.chatId && fragment.salesIQChat?.visitorid != null } }
    }

    fun until(condition: () -> Boolean) {
        await { if (condition()) true else null }
    }

    fun operator(conversation: ChatStore.Conversation, action: String, body: Map<String, Any?>) =
        post("/operator/conversations/${conversation.acknowledgementKey}/$action", body)

    fun send(text: String) {
        views.inputField.setText(text)
        views.sendLayout.performClick()
    }

    /** The rows' texts, oldest first, as the list binds them. */
    fun rows(): List<String> {
        val list = views.messagesList
        val adapter = fragment.messagesAdapter
        return (adapter.itemCount - 1 downTo 0).map { position ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            (holder.itemView.findViewById<TextView>(R.id.chat_text_content) ?: holder.itemView.findViewById(R.id.infoText)).text.toString() +
                (holder.itemView.findViewById<TextView>(R.id.chat_text_footer)?.text?.let { " / $it" } ?: "")
        }
    }

    /** Long press on row N (1 the oldest), then the action's item. */
    fun longPress(row: Int, action: String) {
        val list = views.messagesList
        val position = fragment.messagesAdapter.itemCount - row
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        list.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        val items = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val index = (0 until items.count).first { items.getItemAtPosition(it).toString() == action }
        items.performItemClick(null, index, index.toLong())
    }

    fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    fun clickDialog(button: Int = DialogInterface.BUTTON_POSITIVE) = dialog()!!.getButton(button).performClick()

    fun dialogText(): String = dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun clipboard(): String? = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    fun shown(view: View) = view.visibility == View.VISIBLE

    /** Answers the activity the screen started for a result (the picker, the camera). */
    fun answer(result: Intent, prepare: (Intent) -> Unit = {}) {
        val started = shadowOf(screen.get()).nextStartedActivityForResult.intent
        prepare(started)
        shadowOf(screen.get()).receiveResult(started, Activity.RESULT_OK, result)
    }
}
