/*
 * Base for Robolectric tests that run the app against a local chat server. Before each test it
 * sets up the content providers, starts the server on a system-chosen port and points the app's
 * URLs at it. It then stores a screen name, app id and visitor name, posts default chat-allowed
 * settings and has the app fetch them, and records local "receivelivechat" broadcasts. After each
 * test it closes the push connection and stops the server. Helpers post to the server, add chat
 * rows, start a conversation as the app and chat screen do, and pump the main looper until a value
 * appears.
 */
package chatserver

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonObject
import com.zoho.livechat.android.VisitorChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.SalesIQContract
import com.zoho.livechat.android.provider.SalesIQProvider
import connection.WmsConnector
import conversations.ConversationsHelper
import messagesdata.MessagesRepository
import datastore.ChatDataStore
import json.GsonProvider
import network.ApiClient
import network.ServerUrls
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import requests.AppRequestThread
import results.CallbackResult
import settings.PreferenceKey
import java.util.Collections

/**
 * Runs against the chat server stand-in on a free local port, with the app's settings allowing
 * chats, and records the "receivelivechat" broadcasts.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    lateinit var server: ChatServer
    /**
     * Filled by the receiver registered in startServer; tests search it inside await and may clear
     * it so that only later broadcasts match.
     */
    val broadcasts: MutableList<Intent> = Collections.synchronizedList(ArrayList())
    /**
     * Read on each use, so it works only once the init provider has been set up in startServer;
     * before that the !! throws.
     */
    val app get() = MobilistenInitProvider.getApplication()!!

    @Before
    fun startServer() {
        // The providers come first because app is read through the init provider and addChat
        // writes rows through the other one.
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        Robolectric.setupContentProvider(SalesIQProvider::class.java, SalesIQContract.AUTHORITY)
        // Port 0 lets the system pick a free port, so the real address is taken from
        // server.baseUrl rather than assumed.
        server = ChatServer.start(0)
        // From here on, every app request goes to this local server.
        ServerUrls.setBaseUrl(server.baseUrl)
        ChatDataStore.getInstance(app).apply {
            put(PreferenceKey.ScreenName, "shop")
            put(PreferenceKey.AppId, "app1")
            put(PreferenceKey.VisitorName, "Ann")
        }
        // Posts the default settings and fetches them, so each test starts with chats allowed and
        // one department, id "7" named "Sales".
        settings()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: Intent) {
                broadcasts.add(intent)
            }
        }, android.content.IntentFilter("receivelivechat"))
    }

    @After
    fun stopServer() {
        // Closes the push connection before the server, so no test leaves either one running.
        WmsConnector.disconnect()
        server.stop()
    }

    /** Sets the app's settings on the server (chat allowed, plus [changes]) and fetches them. */
    fun settings(vararg changes: Pair<String, Any>) {
        // Kotlin's map plus lets later pairs win, e.g. settings("app_enabled" to false) sends
        // app_enabled=false with the other five defaults unchanged.
        val values = mapOf<String, Any>(
            "embed_allowed" to true, "app_enabled" to true, "chat_enabled" to true, "operators_online" to true,
            "sdk_enabled" to true, "departments" to listOf(mapOf("id" to "7", "name" to "Sales"))
        ) + changes
        post("/operator/settings", values)
        // The fetch follows the post, so the app holds exactly these values; settings() with no
        // arguments restores the defaults.
        AppRequestThread("app1").fetch()
    }

    fun post(path: String, body: Map<String, Any?>): JsonObject = call(Request.Builder().url(server.baseUrl + path).post(ApiClient.jsonBody(body)))

    /**
     * Runs the request synchronously, parses the body as one JSON object and closes the response
     * through use; a response without a body throws at !!.
     */
    fun call(request: Request.Builder): JsonObject = OkHttpClient().newCall(request.build()).execute().use {
        GsonProvider.getGson().fromJson(it.body!!.string(), JsonObject::class.java)
    }

    /**
     * Chat starts need a live activity to open the chat screen from; this builds a bare one and
     * runs it through setup.
     */
    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** A chat row as the chat screen adds it before the conversation starts. */
    fun addChat(acknowledgementKey: String, status: Int = 1) = SalesIQProvider.syncConversation(SalesIQChat().apply {
        // The row's conversation id and chat id are both the acknowledgement key; status defaults
        // to 1.
        convID = acknowledgementKey
        chid = acknowledgementKey
        this.status = status
    })

    /**
     * Starts a chat with a question as the app and the chat screen do (the screen adds the chat
     * and its question, then starts the conversation); gives its acknowledgement key and chat id.
     */
    fun startConversation(question: String = "Hello?"): Pair<String, String> {
        val activity = activity()
        var result: CallbackResult<VisitorChat>? = null
        // The start's result is only captured here; it is awaited at the end, after the screen's
        // part below has run.
        ConversationsHelper.startChat(question, null, null) { result = it }
        // startChat opens the chat screen with an intent, and its acknowledgement_key extra names
        // the new chat.
        val acknowledgementKey = await { shadowOf(activity).nextStartedActivity }.getStringExtra("acknowledgement_key")!!
        addChat(acknowledgementKey)
        // The question's id is "q-" plus the key, e.g. "q-abc" for key "abc".
        val message = Message(chatId = acknowledgementKey, id = "q-$acknowledgementKey", messageType = Message.MessageType.Question, content = question)
        MessagesRepository.getInstance(app).syncMessage(message, true)
        ChatViewModel().startNewConversation(acknowledgementKey, "", 1, question, null, false)
        // Gives the pair (acknowledgement key, chat id reported by the start's callback).
        return acknowledgementKey to await { result }.data!!.chatId!!
    }

    /** Runs the main looper until [value] gives non-null, for at most [millis]. */
    fun <T> await(millis: Long = 10000, value: () -> T?): T {
        val end = System.currentTimeMillis() + millis
        while (true) {
            // Each round idles the main looper so posted work and callbacks run, then checks value
            // and sleeps 20 ms; once millis has passed, check throws IllegalStateException "Timed
            // out". The 10000 ms default allows at most about 500 rounds.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }
}
