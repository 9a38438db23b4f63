/*
 * Checks the three action-card holders that open the time-slot picker. Each test inflates a row in
 * a themed activity, binds a message whose input card offers a single slot, and clicks through to
 * the picker. pickSlot() then chooses that slot and checks the widget action recorded by
 * RecordingListener. The tests also pin down each holder's fallback label, which parts are visible
 * by chat status and last-message flag, and how long the picker takes to appear.
 */
package chat.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.timeslots.TimeSlotFragment
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.Meta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ActionCardsTest {
    private val listener = RecordingListener()
    /**
     * The activity is built for each test instance, so every test starts with an empty fragment
     * manager.
     */
    private val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).also {
        it.get().setTheme(R.style.Theme_LiveChat)
    }.setup().get()

    /**
     * last sets isLastMessage. The single slot "09:00 am" is what pickSlot expects to find and
     * send.
     */
    private fun slotCard(label: String?, last: Boolean = true) = Message(
        id = "m1", content = "When suits you?", isLastMessage = last,
        meta = Meta(inputCard = Meta.InputCard(type = Message.MessageType.WidgetTimeslots, label = label,
            timeSlots = JsonParser.parseString("[\"09:00 am\"]"))))

    // Picks the only slot in the open picker and sends it.
    private fun pickSlot() {
        // single() fails unless exactly one fragment is open, so a card that opened the picker
        // twice fails here.
        val picker = activity.supportFragmentManager.fragments.single() as TimeSlotFragment
        val groups = picker.requireView().findViewById<RecyclerView>(R.id.i8)
        groups.getChildAt(0).findViewById<RecyclerView>(R.id.slot_group_list).getChildAt(0)
            .findViewById<View>(R.id.slot_touch_area).performClick()
        picker.onOptionsItemSelected(RoboMenuItem(R.id.S7))
        assertEquals("09:00 AM", listener.widgetActions.single()[0])
        assertEquals(Message.MessageType.WidgetTimeslots, listener.widgetActions.single()[1])
        // The third recorded argument is the JSON value. Its slot keeps the lower-case form, while
        // the display text checked above is upper-cased.
        assertEquals("09:00 am", JsonParser.parseString(listener.widgetActions.single()[2] as String).asJsonObject["slot"].asString)
    }

    @Test
    fun actionButtonCardOpensThePickerAfter200MsAndSendsTheSlot() {
        val (row, layout) = inflateRow(R.layout.card_action_button_view, activity)
        val holder = ActionButtonViewHolder(row, layout, listener, listener)
        holder.bind(chat(2), slotCard("Book a call"))
        // A given label replaces the holder's default text.
        assertEquals("Book a call", row.findViewById<TextView>(R.id.D1).text.toString())

        row.findViewById<View>(R.id.h8).performClick()
        // At 150 ms the picker is still absent; after another 100 ms, at 250 ms, it is open, so
        // the delay falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        pickSlot()
    }

    @Test
    fun actionCardShowsItsFooterWithoutButtonAndOpensThePickerWithIt() {
        val (row, layout) = inflateRow(R.layout.card_action, activity)
        val holder = ActionCardHolder(row, layout, listener, listener)
        // Status 2 with a message that is not the last hides B1 and shows h1.
        holder.bind(chat(2), slotCard(null, last = false))
        assertEquals(View.GONE, row.findViewById<View>(R.id.B1).visibility)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.h1).visibility)

        holder.bind(chat(5), slotCard(null))
        // A null label falls back to the T1 string for this holder, and status 5 with the last
        // message hides h1.
        assertEquals(activity.getString(R.string.T1), row.findViewById<TextView>(R.id.D1).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.h1).visibility)
        row.findViewById<View>(R.id.B1).performClick()
        // Advancing 200 ms lets the posted opening run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        pickSlot()
    }

    @Test
    fun actionCardViewOpensThePickerAtOnceAndReportsImageTaps() {
        val (row, layout) = inflateRow(R.layout.card_action, activity)
        val holder = ActionCardViewHolder(row, layout, listener, listener)
        holder.bind(chat(6), slotCard(null))
        // With a null label this holder shows f2, a different fallback from ActionCardHolder's T1.
        assertEquals(activity.getString(R.string.f2), row.findViewById<TextView>(R.id.D1).text.toString())
        row.findViewById<View>(R.id.P1).performClick()
        // Tapping P1 reports the message id through onCardImageClick.
        assertEquals(listOf("image:m1"), listener.events)

        row.findViewById<View>(R.id.B1).performClick()
        // idle() runs only work that is already due, without moving the clock, so here the picker
        // opens with no delay.
        shadowOf(Looper.getMainLooper()).idle()
        pickSlot()
    }

    @Test
    fun actionCardsWithoutAnInputCardOfferTheDefaultLabel() {
        val bare = Message(id = "m2", content = "When?", isLastMessage = true)
        val (viewRow, viewLayout) = inflateRow(R.layout.card_action, activity)
        // With no meta at all, each holder still shows its own default: f2 here, T1 for
        // ActionCardHolder and o2 for ActionButtonViewHolder.
        ActionCardViewHolder(viewRow, viewLayout, listener, listener).bind(chat(2), bare)
        assertEquals(activity.getString(R.string.f2), viewRow.findViewById<TextView>(R.id.D1).text.toString())
        val (cardRow, cardLayout) = inflateRow(R.layout.card_action, activity)
        // Meta() is an empty meta with no input card, a second path to the same fallback.
        ActionCardHolder(cardRow, cardLayout, listener, listener).bind(chat(5), bare.copy(meta = Meta()))
        assertEquals(activity.getString(R.string.T1), cardRow.findViewById<TextView>(R.id.D1).text.toString())
        val (buttonRow, buttonLayout) = inflateRow(R.layout.card_action_button_view, activity)
        ActionButtonViewHolder(buttonRow, buttonLayout, listener, listener).bind(chat(6), bare)
        assertEquals(activity.getString(R.string.o2), buttonRow.findViewById<TextView>(R.id.D1).text.toString())
    }
}
