/*
 * Tests the typed input rows: url, name, masked text and phone. Each case inflates a row and binds
 * a last-message card built by card(). It attaches the holder's text watcher after bind, then taps
 * submit and reads the widget actions recorded by RecordingListener. The View extensions type, tap
 * and text wrap findViewById for these steps. Phone rows need a themed, set-up activity, because
 * the country picker opens a dialog.
 */
package chat.ui

import adapters.FormStorage
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.Meta
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TypedInputCardsTest {
    private val listener = RecordingListener()

    private fun card(content: String, inputCard: Meta.InputCard) =
        Message(id = "m1", content = content, isLastMessage = true, meta = Meta(inputCard = inputCard))

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun urlAndNameCardsSendTheTypedValue() {
        val (row, layout) = inflateRow(R.layout.card_input)
        val url = InputCardHolder(row, layout, listener, FormStorage(), listener)
        // The watcher is detached around bind, so it is not active while bind fills the row.
        url.detachTextWatcher()
        url.bind(chat(2), card("Your website?", Meta.InputCard(placeholder = "https://")))
        url.attachTextWatcher()
        assertEquals("Your website?", url.messageTextView.text.toString())
        // A bare host with no scheme is accepted and sent unchanged.
        row.type(R.id.input_card_edit_text, "www.example.com")
        row.tap(R.id.input_card_submit)

        val (nameRow, nameLayout) = inflateRow(R.layout.card_name_input)
        val name = NameInputHolder(nameRow, nameLayout, listener, FormStorage(), listener)
        name.removeWatcher()
        name.bind(chat(2), card("Your name?", Meta.InputCard(placeholder = "Name")))
        name.addWatcher()
        // "  Ann " is trimmed to Ann before sending.
        nameRow.type(R.id.nameInput, "  Ann ")
        nameRow.tap(R.id.submitButton)

        // Both holders share one listener, so the actions pile up in order, url first.
        assertEquals(listOf(listOf("www.example.com", MessageType.WidgetInputUrl, "www.example.com", null),
                listOf("Ann", MessageType.WidgetInputName, "Ann", null)), listener.widgetActions)
    }

    @Test
    fun urlAndNameCardsRefuseAnInvalidOrBlankValue() {
        val (row, layout) = inflateRow(R.layout.card_input)
        val url = InputCardHolder(row, layout, listener, FormStorage(), listener)
        url.bind(chat(5), card("Your website?", Meta.InputCard()))
        url.attachTextWatcher()
        // The spaces make this an invalid url, so the generic input_card_invalid_value error
        // shows.
        row.type(R.id.input_card_edit_text, "not a url")
        row.tap(R.id.input_card_submit)
        assertEquals(row.context.getString(R.string.input_card_invalid_value), row.text(R.id.input_card_error))

        val (nameRow, nameLayout) = inflateRow(R.layout.card_name_input)
        val name = NameInputHolder(nameRow, nameLayout, listener, FormStorage(), listener)
        name.bind(chat(6), card("Your name?", Meta.InputCard()))
        name.addWatcher()
        // A field of only spaces counts as empty after trimming, which gives emptyNameError.
        nameRow.type(R.id.nameInput, "   ")
        nameRow.tap(R.id.submitButton)
        assertEquals(nameRow.context.getString(R.string.emptyNameError), nameRow.text(R.id.inputError))
        // Neither rejected value reaches the listener.
        assertTrue(listener.widgetActions.isEmpty())
    }

    @Test
    fun maskedCardShowsTheTextOnTapSendsItMaskedAndRefusesNothing() {
        val (row, layout) = inflateRow(R.layout.card_text_input)
        val holder = TextInputViewHolder(row, layout, listener, FormStorage(), listener)
        holder.bind(chat(2), card("Your code?", Meta.InputCard()))
        holder.addTextWatcher()
        // Submitting before anything is typed shows the a2 string and sends nothing.
        row.tap(R.id.B1)
        assertEquals(row.context.getString(R.string.a2), row.text(R.id.Y1))

        row.type(R.id.b2, "s3cret")
        // Typed text starts with a transformation method. The tap below clears it, so the text
        // shows as typed.
        assertNotNull(row.findViewById<EditText>(R.id.b2).transformationMethod)
        row.tap(R.id.e2)
        assertNull(row.findViewById<EditText>(R.id.b2).transformationMethod)
        row.tap(R.id.B1)
        // The display text is eight asterisks even though s3cret has six characters. The real
        // value travels in the third slot, and the type recorded is WidgetInputName.
        assertEquals(listOf(listOf("********", MessageType.WidgetInputName, "s3cret", null)), listener.widgetActions)
    }

    private fun phoneCard(activity: AppCompatActivity, inputCard: Meta.InputCard): View {
        val (row, layout) = inflateRow(R.layout.card_phone_input, activity)
        val holder = PhoneInputViewHolder(row, layout, listener, FormStorage(), listener)
        // The watcher is off while bind fills the row from the card.
        holder.unbindTextWatcher()
        holder.bind(chat(2), card("Your phone?", inputCard))
        holder.bindTextWatcher()
        return row
    }

    private fun activity(): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(R.style.Theme_LiveChat) }.setup().get()

    @Test
    fun phoneCardTakesADialCodeFromThePickerAndSendsCodeAndNumber() {
        val activity = activity()
        // The value starts with the given code, which is cut off, leaving " 7700900123" with its
        // leading space.
        val row = phoneCard(activity, Meta.InputCard(countryCode = "+44", value = "+44 7700900123"))
        assertEquals("+44", row.text(R.id.countryCodeText))
        assertEquals(" 7700900123", row.text(R.id.phoneInput))

        row.tap(R.id.countryCodeLayout)
        val dialog = ShadowDialog.getLatestDialog()
        // Searching for canada leaves a single entry, whose dial code is +1.
        dialog.findViewById<EditText>(R.id.countrySearchInput).setText("canada")
        val list = dialog.findViewById<RecyclerView>(R.id.countryList)
        // The test has to measure and lay out the dialog's list, or there is no child to click.
        list.measure(0, 0)
        list.layout(0, 0, 800, 800)
        assertEquals(1, list.adapter!!.itemCount)
        list.getChildAt(0).performClick()
        // The chosen code reaches the row only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("+1", row.text(R.id.countryCodeText))

        row.tap(R.id.phoneSubmitButton)
        // The new code replaces +44 and the number stays, so the sent text is +1 7700900123.
        assertEquals(listOf(listOf("+1 7700900123", MessageType.WidgetInputTelephone, "+1 7700900123", null)), listener.widgetActions)
    }

    @Test
    fun phoneCardRefusesAnInvalidNumberAndSendsAPrefilledOneWithTheDetectedCode() {
        val row = phoneCard(activity(), Meta.InputCard(value = "5551234567"))
        // No network country in the test: the code comes from the locale (en-US).
        assertEquals("+1", row.text(R.id.countryCodeText))
        row.tap(R.id.phoneSubmitButton)
        // The prefilled 5551234567 gets the detected +1 and a space, giving +1 5551234567.
        assertEquals(listOf(listOf("+1 5551234567", MessageType.WidgetInputTelephone, "+1 5551234567", null)), listener.widgetActions)

        val invalid = phoneCard(activity(), Meta.InputCard())
        invalid.type(R.id.phoneInput, "12345")
        // Five digits fail validation, so the phoneInputError text is shown.
        invalid.tap(R.id.phoneSubmitButton)
        assertEquals(View.VISIBLE, invalid.findViewById<View>(R.id.phoneErrorText).visibility)
        assertEquals(invalid.context.getString(R.string.phoneInputError), invalid.text(R.id.phoneErrorText))
        // There is still only one action, because the invalid number was not sent.
        assertEquals(1, listener.widgetActions.size)
    }
}
