/*
 * Robolectric tests of how the open chat screen reacts to events, built on ChatScreenTest. Each
 * test opens a conversation, sometimes with given settings, then drives one event: losing and
 * regaining the network, the waiting time running out, the operator's end-chat timer, a
 * translation request, a transcript mail result or a broadcast to close the chat UI. It then
 * checks the views, rows, dialogs, toasts or server routes that should follow.
 */
package app.chat.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class ChatEventsTest : ChatScreenTest() {

    @Test
    fun showsTheNetworkBannerWhileOffline() {
        open()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connected = manager.activeNetworkInfo
        // Clearing the active network and calling onLost on every registered callback covers both
        // listeners that read the network state and listeners that are called back.
        shadowOf(manager).setActiveNetworkInfo(null)
        shadowOf(manager).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        until { shown(views.cardLayout) }
        shadowOf(manager).setActiveNetworkInfo(connected)
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        until { !shown(views.cardLayout) }
    }

    @Test
    fun countsDownTheWaitingTimeThenLeavesTheChatMissed() {
        // A 3000 ms waiting time keeps the test short while still showing the queue first.
        settings("waiting_time" to 3000)
        val conversation = open()
        until { shown(views.queueLayout) }
        // The chat's waiting start is on the wall clock: by the leave, its time has run out there too
        Thread.sleep(3000)
        // Four looper seconds pass the three-second wait, so the countdown's finish runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(shown(views.queueLayout))
        await { conversation.leftMessage }
        assertEquals("No operator could take the chat", await { views.statusView.text.toString().takeIf { it.startsWith("No") } })
        // Left once: a second leave would add a second missed row
        await { rows().takeIf { row -> row.any { it.startsWith("No one was available") } } }
        // Five more simulated seconds, each with a pause for background work, give a repeated
        // leave time to add a row before the count.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(200) }
        assertEquals(1, rows().count { it.startsWith("No one was available") })
    }

    @Test
    fun showsTheEndChatTimerUntilItIsStoppedAndTheChatEnds() {
        val conversation = open()
        operator(conversation, "timer", mapOf("seconds" to 90))
        until { shown(views.containerLayout) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // With 90 seconds and 2 seconds elapsed the timer reads 01:28; the "01:2" prefix accepts
        // any value from 01:20 to 01:29.
        assertTrue(views.containerLayout.findViewById<TextView>(R.id.time_view).text.startsWith("01:2"))
        // A timer of zero seconds removes the timer view.
        operator(conversation, "timer", mapOf("seconds" to 0))
        until { !shown(views.containerLayout) }
        operator(conversation, "end", emptyMap())
        until { views.statusView.text.toString() == "The chat has ended" }
        // Once the chat has ended, the bottom layout is hidden.
        assertFalse(shown(views.bottomLayout))
    }

    @Test
    fun asksForTranslationConsentAndSendsTheAnswer() {
        settings("translation_consent_config" to 2)
        val conversation = open()
        operator(conversation, "translation", mapOf("language" to "fr"))
        assertEquals("Messages in this chat can be translated by a translation service.", await { dialog() }.let { dialogText() })
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // The positive answer is sent to the server along with the requested language.
        val consent = await { routes.consents.firstOrNull() }
        assertEquals("fr", consent.get("language").asString)
        assertTrue(consent.get("allowed").asBoolean)
    }

    @Test
    fun toastsTheTranscriptMailOutcome() {
        val conversation = open()
        operator(conversation, "transcript", mapOf("sent" to false))
        assertEquals("The chat transcript could not be mailed.", await { ShadowToast.getTextOfLatestToast() })
    }

    @Test
    fun closesWhenTheChatsUiIsClosed() {
        open()
        // A local broadcast with action "receivelivechat" and message "closeui" should finish the
        // chat screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("receivelivechat").putExtra("message", "closeui"))
        until { screen.get().isFinishing }
    }
}
