/*
 * Checks which view holder class the messages adapter creates for each message type. `holderFor`
 * gives the adapter a chat in the given status and a single message. It then creates and binds the
 * holder at position 0 and returns the holder's class. Several widget types are each mapped to
 * their own holder class. A Text message whose meta sets hideInput gets a different holder
 * depending on the chat's status, and a Text message without meta falls back to the plain text
 * holder.
 */
package app.chat.ui

import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import chat.ui.ActionButtonHolder
import chat.ui.ActionButtonViewHolder
import chat.ui.ActionCardHolder
import chat.ui.ActionCardViewHolder
import chat.ui.HideInputViewHolder
import chat.ui.InputCardHolder
import chat.ui.RecordingListener
import chat.ui.TextInputViewHolder
import chat.ui.TextMessageHolder
import chat.ui.chat
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesAdapterTest {
    /**
     * The theme is set before setup so that the inflated row layouts can resolve the library's
     * theme attributes.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.Theme_LiveChat) }.setup().get()
    /**
     * The adapter is attached to a RecyclerView on the themed activity, with recording listeners
     * and an empty trailing callback.
     */
    private val adapter = MessagesAdapter(RecordingListener(), RecordingListener()) {}.apply { attach(RecyclerView(activity)) }

    private fun holderFor(message: Message, status: Int) = adapter.run {
        setChat(chat(status))
        setMessages(listOf(message))
        // Binding as well as creating makes sure the chosen holder can display the message without
        // failing.
        createViewHolder(FrameLayout(activity), getItemViewType(0)).also { bindViewHolder(it, 0) }.javaClass
    }

    @Test
    fun picksTheCardOfEachTypeAndTheHideInputControlByTheChatsState() {
        // A single input card with a label and an empty JSON object as time slots serves every
        // widget message in this test.
        val card = Message.Meta.InputCard(label = "Pick", timeSlots = com.google.gson.JsonParser.parseString("{}"))
        // Messages get the input card by default. Passing null gives a message with no meta at
        // all.
        fun message(type: MessageType, meta: Message.Meta? = Message.Meta(inputCard = card)) = Message(id = "m1", content = "Q", messageType = type, meta = meta)
        assertEquals(InputCardHolder::class.java, holderFor(message(MessageType.WidgetInputUrl), 2))
        assertEquals(TextInputViewHolder::class.java, holderFor(message(MessageType.WidgetInputPassword), 2))
        assertEquals(ActionCardHolder::class.java, holderFor(message(MessageType.WidgetTimeslots), 2))
        assertEquals(ActionButtonViewHolder::class.java, holderFor(message(MessageType.WidgetDateTimeslots), 2))
        assertEquals(ActionCardViewHolder::class.java, holderFor(message(MessageType.WidgetCalendar), 2))
        // Hiding the input: the action button in a connected chat, the control while it waits
        val hide = message(MessageType.Text, Message.Meta(hideInput = true))
        assertEquals(ActionButtonHolder::class.java, holderFor(hide, 2))
        assertEquals(HideInputViewHolder::class.java, holderFor(hide, 1))
        // Without meta, a Text message in a chat of status 2 falls back to the plain text holder.
        assertEquals(TextMessageHolder::class.java, holderFor(message(MessageType.Text, null), 2))
    }
}
