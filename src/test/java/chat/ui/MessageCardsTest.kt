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
    private val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).also {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        it.get().setTheme(R.style.Theme_LiveChat)
    }.setup().get()

    @After
    fun dropHandler() = ZohoLiveChat.a_2.setHandler(null)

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
        assertNotEquals(1f, row.findViewById<View>(R.id.z8).scaleX)
    }

    @Test
    fun pulseStaysStoppedAfterAResetEvenOnceRebound() {
        val (row, holder) = pulse()
        frames(100)
        holder.bind(chat(2), Message(id = "p1"))
        holder.resetScale()
        frames(250)
        assertEquals(1f, row.findViewById<View>(R.id.z8).scaleX)
        assertEquals(1f, row.findViewById<View>(R.id.B8).scaleX)
    }
}
