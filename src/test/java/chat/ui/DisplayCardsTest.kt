/*
 * Tests the display card and carousel holders: their links, action buttons and client actions, and
 * how reused rows drop earlier state. The init block starts the library's provider and registers a
 * "ship" client action. Its handler records each request and keeps the callback in result, which
 * the tests call to complete the action. layOut() gives each row a width, so its lists create
 * children before the tests reach them by position.
 */
package chat.ui

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.Meta.DisplayCard
import com.zoho.livechat.android.CustomActionRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DisplayCardsTest {
    private val listener = RecordingListener()
    /**
     * Each CustomActionRequest the handler received, in order.
     */
    private val requests = mutableListOf<CustomActionRequest>()
    /**
     * The callback of the latest request; calling it completes the action shown on the card.
     */
    private var result: SalesIQCustomActionListener? = null

    init {
        startLibrary()
        ZohoLiveChat.ClientActions.register("ship")
        ZohoLiveChat.ClientActions.setHandler { action, callback -> requests += action; result = callback }
    }

    /**
     * The handler is set through a static call that outlives this instance, so it is cleared after
     * each test.
     */
    @After
    fun noHandler() = ZohoLiveChat.ClientActions.setHandler(null)

    /**
     * Three actions: a url action, the registered "ship" client action, and one whose client
     * action name is not registered. Each call builds a new list.
     */
    private fun actions() = mutableListOf(
        DisplayCard.Action(type = "url", label = "Open", link = "https://example.com/order"),
        DisplayCard.Action(type = "client_action", name = "shipNow", label = "Ship", clientActionName = "ship"),
        DisplayCard.Action(type = "client_action", name = "x", label = "Unknown", clientActionName = "not-registered"))

    private fun RecyclerView.label(position: Int) = getChildAt(position).findViewById<TextView>(R.id.r1)

    private fun singleCard(): Pair<View, RecyclerView> {
        val (row, layout) = inflateRow(R.layout.card_display)
        val holder = DisplayCardViewHolder(row, layout, listener)
        // The link's text is blank, so the link row shows its URL instead.
        holder.bind(chat(2), Message(id = "m-single", content = "Your order", meta = Message.Meta(displayCard = DisplayCard(
            links = listOf(DisplayCard.Link(text = " ", url = "https://example.com/track")), actions = actions()))))
        // Laying out makes the link and action lists create their rows.
        layOut(row)
        return row to row.findViewById(R.id.K2)
    }

    @Test
    fun singleCardShowsLinksAndRegisteredActionsAndOpensUrls() {
        val (row, actionList) = singleCard()
        assertEquals("Your order", row.findViewById<TextView>(R.id.message_text).text.toString())
        val links = row.findViewById<RecyclerView>(R.id.N2)
        assertEquals("https://example.com/track", links.getChildAt(0).findViewById<TextView>(R.id.J2).text.toString())
        // The unregistered client action is left out, leaving two buttons.
        assertEquals(2, actionList.adapter!!.itemCount)

        actionList.getChildAt(0).findViewById<View>(R.id.v1).performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Tapping a url action starts an ACTION_VIEW intent for its link.
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/order", started.dataString)
    }

    @Test
    fun clientActionWaitsForTheAppAndShowsItsResult() {
        val (row, actionList) = singleCard()
        actionList.getChildAt(1).findViewById<View>(R.id.v1).performClick()
        // The request carries the action's name, label and client action name from actions().
        assertEquals(listOf("shipNow", "Ship", "ship"), requests.single().let { listOf(it.name, it.label, it.clientActionName) })
        layOut(row)
        // While the app has not answered, s1 is visible on that button.
        assertEquals(View.VISIBLE, actionList.getChildAt(1).findViewById<View>(R.id.s1).visibility)

        // A second tap while it waits starts nothing.
        actionList.getChildAt(1).findViewById<View>(R.id.v1).performClick()
        assertEquals(1, requests.size)

        // Completing through the stored callback sets the label to the result text in green.
        result!!.onSuccess("Shipped")
        layOut(row)
        assertEquals("Shipped", actionList.label(1).text.toString())
        assertEquals(Color.GREEN, actionList.label(1).currentTextColor)
    }

    @Test
    fun clientActionWithoutAnAnswerTimesOut() {
        val (row, actionList) = singleCard()
        actionList.getChildAt(1).findViewById<View>(R.id.v1).performClick()
        layOut(row)
        // With no answer after 31 s, the label shows u0 in red.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        layOut(row)
        assertEquals(row.context.getString(R.string.u0), actionList.label(1).text.toString())
        assertEquals(Color.RED, actionList.label(1).currentTextColor)
    }

    @Test
    fun carouselShowsEachElementWithEqualActionListsAndReportsTaps() {
        val (row, layout) = inflateRow(R.layout.card_display_carousel)
        val holder = DisplayCardHolder(row, layout, listener)
        val elements = listOf(
            DisplayCard.Element(id = "e1", title = "Basic", subTitle = "<b>10</b> a month", actions = actions()),
            DisplayCard.Element(id = "e2", title = "Pro", actions = mutableListOf(DisplayCard.Action(type = "url", label = "Buy", link = "https://example.com/pro"))))
        holder.bind(chat(2), Message(id = "m-carousel", content = "Plans", meta = Message.Meta(displayCard = DisplayCard(elements = elements))))
        layOut(row)
        val cards = row.findViewById<RecyclerView>(R.id.card_list)
        assertEquals(2, cards.adapter!!.itemCount)
        val first = cards.getChildAt(0)
        assertEquals("Basic", first.findViewById<TextView>(R.id.W2).text.toString())
        // The subtitle's HTML is rendered, so the bold tags don't appear in the text.
        assertEquals("10 a month", first.findViewById<TextView>(R.id.T2).text.toString())
        // Each card's list is as long as the longest one; shorter ones are padded at the top.
        val second = cards.getChildAt(1).findViewById<RecyclerView>(R.id.u1)
        assertEquals(2, second.adapter!!.itemCount)
        // Pro's single action is padded to two rows, with Buy at position 1.
        assertEquals("Buy", second.label(1).text.toString())

        first.findViewById<View>(R.id.P1).performClick()
        // Tapping P1 on the first card reports element position 0.
        assertEquals(listOf("element:0"), listener.events)
        second.getChildAt(1).findViewById<View>(R.id.v1).performClick()
        assertEquals("https://example.com/pro", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)

        // The row, reused for a card with one action each, no longer pads to the earlier two.
        holder.bind(chat(2), Message(id = "m-next", meta = Message.Meta(displayCard = DisplayCard(elements = listOf(elements[1])))))
        layOut(row)
        // After rebinding with one element, its list has one row and keeps no padding from the
        // earlier bind.
        assertEquals(1, cards.getChildAt(0).findViewById<RecyclerView>(R.id.u1).adapter!!.itemCount)
    }

    @Test
    fun reusedRowsDropTheActionsOfTheirEarlierCard() {
        val (row, layout) = inflateRow(R.layout.card_display)
        val holder = DisplayCardViewHolder(row, layout, listener)
        holder.bind(chat(2), Message(id = "m-a", meta = Message.Meta(displayCard = DisplayCard(actions = actions()))))
        holder.bind(chat(2), Message(id = "m-b", meta = Message.Meta(displayCard = DisplayCard(links = listOf(DisplayCard.Link(text = "Track", url = "https://example.com/track"))))))
        // The second bind has links only, so M2 is hidden instead of keeping the first card's
        // actions.
        assertEquals(View.GONE, row.findViewById<View>(R.id.M2).visibility)

        val (carouselRow, carouselLayout) = inflateRow(R.layout.card_display_carousel)
        // Only the first of ten elements has actions; the other nine have none.
        DisplayCardHolder(carouselRow, carouselLayout, listener).bind(chat(2), Message(id = "m-c", meta = Message.Meta(displayCard = DisplayCard(
            elements = listOf(DisplayCard.Element(id = "e0", title = "With", actions = actions())) + (1..9).map { DisplayCard.Element(id = "e$it", title = "Card $it") }))))
        val cards = carouselRow.findViewById<RecyclerView>(R.id.card_list)
        layOut(carouselRow)
        // Scrolled on, the view that showed the first card's buttons comes back for a card without any.
        for (p in listOf(6, 9)) { cards.scrollToPosition(p); layOut(carouselRow) }
        // After scrolling to 6 and then 9, the views that showed early cards are reused. Each of
        // the four children shows no action rows, and a missing adapter counts as none.
        assertEquals(listOf(0, 0, 0, 0), (0 until cards.childCount).map { cards.getChildAt(it).findViewById<RecyclerView>(R.id.u1).adapter?.itemCount ?: 0 })
    }
}
