/*
 * Covers the message card, with its articles and actions, and the typing pulse. The activity field
 * installs the init provider and the theme so rows inflate against a real context. messageCard
 * registers the pay client action, binds a card with three actions and lays the row out so its
 * RecyclerViews create children. Each test sets its own client-action handler, and @After drops
 * it. For the pulse, the Choreographer is paused so animation frames advance only when frames()
 * moves the clock.
 */
package chat.ui

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.internal.LinkedTreeMap
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.Message.Meta
import com.zoho.livechat.android.modules.messages.domain.entities.Message.Meta.DisplayCard
import com.zoho.livechat.android.provider.MobilistenInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MessageCardsTest {
    private val listener = RecordingListener()
    private val handled = mutableListOf<String?>()
    /**
     * The provider is installed and the theme applied inside also, before setup() creates the
     * activity.
     */
    private val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).also {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        it.get().setTheme(R.style.Theme_LiveChat)
    }.setup().get()

    @After
    fun dropHandler() = ZohoLiveChat.ClientActions.setHandler(null)

    private fun messageCard(): View {
        // Only pay is registered, so the third action points at an unknown client action.
        ZohoLiveChat.ClientActions.register("pay")
        val article = LinkedTreeMap<String, Any>().apply { put("42", "How to pay") }
        // The &amp; entity is expected to be decoded for display, which gives Plans & prices.
        val card = DisplayCard(description = "Plans &amp; prices", articles = listOf(article), actions = mutableListOf(
            DisplayCard.Action(type = "url", label = "Site", link = "https://example.com"),
            DisplayCard.Action(type = "client_action", name = "pay", label = "Pay", clientActionName = "pay"),
            DisplayCard.Action(type = "client_action", name = "x", label = "Other", clientActionName = "unregistered")))
        val (row, layout) = inflateRow(R.layout.card_message, activity)
        MessageCardHolder(row, layout, listener).bind(chat(2), Message(id = "m1", content = "Our plans", meta = Meta(displayCard = card)))
        // Without a layout pass the RecyclerViews have no children, and getChildAt would return
        // null.
        layOut(row)
        return row
    }

    /**
     * Indexes laid-out children, so i counts only the shown actions. Index 1 is Pay, because the
     * unregistered action is dropped.
     */
    private fun View.actionRow(i: Int) = findViewById<RecyclerView>(R.id.K2).getChildAt(i)
    private fun View.action(i: Int) = actionRow(i).findViewById<TextView>(R.id.r1)

    @Test
    fun messageCardOpensItsArticleAndRunsTheAppsClientAction() {
        // This handler answers at once, so the action ends in its success state showing the
        // returned text.
        ZohoLiveChat.ClientActions.setHandler { action, result -> handled += action.clientActionName; result.onSuccess("Paid") }
        val row = messageCard()
        assertEquals("Our plans", row.findViewById<TextView>(R.id.U2).text.toString())
        assertEquals("Plans & prices", row.findViewById<TextView>(R.id.E1).text.toString())

        row.findViewById<RecyclerView>(R.id.y1).getChildAt(0).findViewById<View>(R.id.w1).performClick()
        // Robolectric records the started activity instead of launching it.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.zoho.livechat.android.ui.activities.ArticlesActivity", intent.component!!.className)
        assertEquals("42", intent.getStringExtra("article_id"))

        row.actionRow(1).findViewById<View>(R.id.v1).performClick()
        // A second layout pass picks up the action row rebound with the result.
        layOut(row)
        assertEquals(listOf<String?>("pay"), handled)
        assertEquals("Paid", row.action(1).text.toString())
        assertEquals(Color.GREEN, row.action(1).currentTextColor)
    }

    @Test
    fun messageCardHidesUnregisteredActionsAndTimesOutAnUnansweredOne() {
        ZohoLiveChat.ClientActions.setHandler { action, _ -> handled += action.clientActionName }
        val row = messageCard()
        // Three actions are given and two are shown, the url one and pay. The one naming an
        // unregistered client action is hidden.
        assertEquals(2, row.findViewById<RecyclerView>(R.id.K2).adapter!!.itemCount)

        // This handler never calls its result, so the action stays pending.
        row.actionRow(1).findViewById<View>(R.id.v1).performClick()
        layOut(row)
        assertEquals(View.VISIBLE, row.actionRow(1).findViewById<View>(R.id.s1).visibility)
        // 31 seconds of main-looper time passes the action's timeout. After that the row is
        // expected to show the u0 string in Color.RED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        layOut(row)
        assertEquals(row.context.getString(R.string.u0), row.action(1).text.toString())
        assertEquals(Color.RED, row.action(1).currentTextColor)
    }

    @Test
    fun messageCardKeepsAnAnswerThatCameWhileItsRowWasRebound() {
        var answer: SalesIQCustomActionListener? = null
        ZohoLiveChat.ClientActions.setHandler { _, result -> answer = result }
        val row = messageCard()
        row.actionRow(1).findViewById<View>(R.id.v1).performClick()
        layOut(row)
        // Every action row is rebound while the request is still pending, and the answer must
        // still reach the rebound row.
        row.findViewById<RecyclerView>(R.id.K2).adapter!!.notifyDataSetChanged()
        layOut(row)
        // The answer comes before the timeout, with no redraw until after it.
        answer!!.onSuccess("Paid")
        // Idling past the timeout must not overwrite an answer that has already arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        layOut(row)
        assertEquals("Paid", row.action(1).text.toString())
    }

    private fun pulse(): Pair<View, PulseViewHolder> {
        // The pulse never ends: frames must wait for the clock, or idling would follow it forever.
        ShadowChoreographer.setPaused(true)
        val (row, layout) = inflateRow(R.layout.card_pulse)
        val holder = PulseViewHolder(row, layout)
        holder.bind(chat(2), Message(id = "p1"))
        return row to holder
    }

    // Frame by frame, as the screen would draw them
    private fun frames(ms: Int) = repeat(ms / 16) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    @Test
    fun pulseShowsTheTypingTitleAndSwellsItsDots() {
        val (row, _) = pulse()
        assertEquals("Typing", row.findViewById<TextView>(R.id.C8).text.toString())
        frames(250)
        // Any scale other than 1 shows that the animation moved during the 240 ms.
        assertNotEquals(1f, row.findViewById<View>(R.id.z8).scaleX)
    }

    @Test
    fun pulseStaysStoppedAfterAResetEvenOnceRebound() {
        val (row, holder) = pulse()
        frames(100)
        holder.bind(chat(2), Message(id = "p1"))
        // The reset comes after the rebind, and the 240 ms of frames that follow must leave both
        // views at scale 1.
        holder.resetScale()
        frames(250)
        assertEquals(1f, row.findViewById<View>(R.id.z8).scaleX)
        assertEquals(1f, row.findViewById<View>(R.id.B8).scaleX)
    }
}
