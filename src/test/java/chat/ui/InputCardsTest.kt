/*
 * Checks the email input row. Each card is bound between removeWatcher and addWatcher, so the
 * watcher is off while bind fills the row. A submit click then either sends a widget action to
 * RecordingListener or shows an error. A FormStorage carries the draft: the tests read it
 * afterwards to see that it was cleared, or seed it first to see the draft come back on bind.
 */
package chat.ui

import adapters.FormStorage
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.Meta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Hashtable

@RunWith(RobolectricTestRunner::class)
class InputCardsTest {
    private val listener = RecordingListener()

    private fun emailCard(inputCard: Meta.InputCard, storage: FormStorage = FormStorage()): EmailInputHolder {
        val (row, layout) = inflateRow(R.layout.card_email_input)
        // RecordingListener fills two of the constructor's parameters, so whatever either of them
        // reports lands in one record.
        val holder = EmailInputHolder(row, layout, listener, storage, listener)
        holder.removeWatcher()
        holder.bind(chat(2), Message(id = "m1", content = "Your e-mail?", isLastMessage = true, meta = Meta(inputCard = inputCard)))
        holder.addWatcher()
        return holder
    }

    @Test
    fun emailCardSendsTheTypedAddressAndClearsTheDraft() {
        val storage = FormStorage()
        val holder = emailCard(Meta.InputCard(placeholder = "you@example.com"), storage)
        val field = holder.itemView.findViewById<EditText>(R.id.emailInput)
        assertEquals("you@example.com", field.hint)
        assertEquals("Your e-mail?", holder.messageTextView.text.toString())

        field.setText(" visitor@example.com ")
        holder.itemView.findViewById<View>(R.id.submitButton).performClick()

        // Each recorded action holds its text, message type and value, followed by a fourth field
        // that is null here.
        assertEquals(listOf(listOf("visitor@example.com", Message.MessageType.WidgetInputEmail, "visitor@example.com", null)), listener.widgetActions)
        // A successful send clears the stored draft to null.
        assertEquals(null, storage.formValues)
    }

    @Test
    fun emailCardRefusesAnInvalidAddressWithTheServerErrorOrItsOwn() {
        // With no server error in the card, the holder falls back to its own invalidEmailError
        // string.
        val own = emailCard(Meta.InputCard())
        own.itemView.findViewById<EditText>(R.id.emailInput).setText("not-an-address")
        own.itemView.findViewById<View>(R.id.submitButton).performClick()
        val ownError = own.itemView.findViewById<TextView>(R.id.inputError)
        assertEquals(View.VISIBLE, ownError.visibility)
        assertEquals(ownError.context.getString(R.string.invalidEmailError), ownError.text.toString())

        // A draft kept in the store comes back into the field, and is checked on bind.
        val draft = FormStorage().apply { formValues = Hashtable(mapOf("value" to "half@")) }
        // With both a server error and a draft, bind checks the draft and shows the server's
        // message, not the holder's own text.
        val server = emailCard(Meta.InputCard(error = listOf("Use your work address")), draft)
        assertEquals("half@", server.itemView.findViewById<EditText>(R.id.emailInput).text.toString())
        assertEquals("Use your work address", server.itemView.findViewById<TextView>(R.id.inputError).text.toString())
        // Neither rejected address reaches the listener.
        assertTrue(listener.widgetActions.isEmpty())
    }

    @Test
    fun emailInputShowsOnlyOnTheLastMessageOfAnOpenChat() {
        val (row, layout) = inflateRow(R.layout.card_email_input)
        val holder = EmailInputHolder(row, layout, listener, FormStorage(), listener)
        // With chat(4), the input stays hidden even though this message is the last one.
        holder.bind(chat(4), Message(id = "m1", isLastMessage = true, clientTime = 0L, meta = Meta(inputCard = Meta.InputCard())))
        assertEquals(View.GONE, row.findViewById<View>(R.id.emailInputContainer).visibility)
        // With neither image nor input the footer shows the time.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.emailStatusText).visibility)
    }
}
