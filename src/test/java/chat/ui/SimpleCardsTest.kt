/*
 * Binds three simple rows and checks what they show and report: the action-button card, the
 * hide-input control and the info row. Each test rebinds the same holder with another chat state
 * or message, which checks that a reused row hides its control again or drops stale text.
 */
package chat.ui

import android.view.View
import android.widget.TextView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleCardsTest {
    private val listener = RecordingListener()

    @Test
    fun actionButtonCardOffersItsButtonWhileTheChatIsOpen() {
        val (row, layout) = inflateRow(R.layout.card_action_button)
        val holder = ActionButtonHolder(row, layout, listener)
        // The message has no content, so the row is expected to show the action_card_message
        // string instead.
        holder.bind(chat(2), Message(id = "m1"))
        val button = row.findViewById<TextView>(R.id.action_button)
        assertEquals(row.context.getString(R.string.action_card_message), holder.messageTextView.text.toString())
        button.performClick()
        assertEquals(listOf("action"), listener.events)

        // Rebinding with chat(4) is expected to hide the same button view that was clicked above.
        holder.bind(chat(4), Message(id = "m1"))
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun hideInputControlShowsOnTheLastMessageAndReportsTheTap() {
        val (row, layout) = inflateRow(R.layout.card_hide_input)
        val holder = HideInputViewHolder(row, layout, listener)
        holder.bind(chat(1), Message(id = "m1", content = "Thanks!", isLastMessage = true, meta = Message.Meta(hideInput = true)))
        val control = row.findViewById<TextView>(R.id.J5)
        assertEquals(row.context.getString(R.string.h1), control.text.toString())
        control.performClick()
        assertEquals(listOf("hideInput"), listener.events)

        // Only the last message keeps the control, so isLastMessage = false hides it.
        holder.bind(chat(1), Message(id = "m1", isLastMessage = false, meta = Message.Meta(hideInput = true)))
        assertEquals(View.GONE, control.visibility)
    }

    @Test
    fun infoRowShowsTheMissedChatSentenceOrTheModeWithLinks() {
        val (row, _) = inflateRow(R.layout.card_info)
        val holder = InfoMessageHolder(row)
        // With chat(7), MISSED_CHAT is replaced by the info_missed_chat string instead of being
        // shown as it is.
        holder.bindInfo(chat(7), Message(id = "i1", infoMessage = Message.InfoMessage("MISSED_CHAT")))
        assertEquals(row.context.getString(R.string.info_missed_chat), holder.infoText.text.toString())

        holder.bindInfo(chat(2), Message(id = "i2", infoMessage = Message.InfoMessage("See https://example.com/help")))
        // The text becomes a Spanned with exactly one URLSpan. The phrase is 28 characters long,
        // so the range 0–30 covers all of it.
        assertEquals(1, (holder.infoText.text as android.text.Spanned).getSpans(0, 30, android.text.style.URLSpan::class.java).size)

        holder.bindInfo(chat(2), Message(id = "i3"))
        // With no info message the text is empty, not left over from the previous bind.
        assertEquals("", holder.infoText.text.toString())
    }
}
