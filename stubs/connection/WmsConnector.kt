/*
 * Stand-in for the push (WMS) client. connect() registers the visitor's connection with the chat
 * server stand-in (POST /wms/connect: the visitor's WMS id and session id) and long-polls its
 * events (GET /wms/events) on a background thread. Each event reaches the library as the real
 * client's would: a new message is stored through MessagesRepository, and a "receivelivechat"
 * local broadcast tells the chat screen ("refreshchat" with chid for a message, with endchat for
 * an ended chat, plus show_connected_to_banner and attender_name when an operator takes the chat;
 * "ontyping" with chid = the chat's WMS id and typing; "wmsconnect" once connected; the chat
 * screen's "chattimerstart"/"endchattimer", and "refreshchat" with sentmail or istranslated).
 */
package connection

import android.content.ContentValues
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.SalesIQContract
import com.zoho.livechat.android.utils.LiveChatUtil
import datastore.ChatDataStore
import json.GsonProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import messagesdata.MessagesRepository
import network.ApiClient
import network.ServerUrls
import okhttp3.OkHttpClient
import okhttp3.Request
import settings.PreferenceKey
import visitor.VisitorInfo
import wms.WmsConnectionManager
import java.util.concurrent.TimeUnit

object WmsConnector {
    private val client = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

    @Volatile
    private var poller: Thread? = null

    /**
     * Connects unless connected; false when the server cannot be reached.
     */
    suspend fun connect(): Boolean = withContext(Dispatchers.IO) { connectNow() }

    @Synchronized
    private fun connectNow(): Boolean {
        if (WmsConnectionManager.current == WmsConnectionManager.Status.CONNECTED) return true
        val application = MobilistenInitProvider.getApplication() ?: return false
        val visitorInfo = VisitorInfo.getInstance(application)
        WmsConnectionManager.current = WmsConnectionManager.Status.CONNECTING
        val data = runCatching {
            val body = ApiClient.jsonBody(mapOf("wms_id" to visitorInfo.getVisitorWmsId(), "screen_name" to visitorInfo.getScreenName(), "app_id" to visitorInfo.getAppId()))
            client.newCall(Request.Builder().url(ServerUrls.getBaseUrl() + "/wms/connect").post(body).build()).execute().use {
                GsonProvider.getGson().fromJson(it.body!!.string(), JsonObject::class.java).getAsJsonObject("data")
            }
        }.getOrNull()
        if (data == null) {
            WmsConnectionManager.current = WmsConnectionManager.Status.DISCONNECTED
            return false
        }
        val wmsId = data.get("wms_id").asString
        ChatDataStore.getInstance(application).put(PreferenceKey.VisitorWmsId, wmsId)
        ChatDataStore.getInstance(application).put(PreferenceKey.SessionId, data.get("session_id").asString)
        WmsConnectionManager.current = WmsConnectionManager.Status.CONNECTED
        // Set before it starts: the thread polls only while it is the poller
        Thread({ poll(wmsId) }, "wms-poll").apply { isDaemon = true; poller = this }.start()
        broadcast { putExtra("message", "wmsconnect") }
        return true
    }

    /**
     * Stops polling; the next connect() connects again.
     */
    @JvmStatic
    fun disconnect() {
        poller?.interrupt()
        poller = null
        WmsConnectionManager.current = WmsConnectionManager.Status.DISCONNECTED
    }

    private fun poll(wmsId: String) {
        var after = 0L
        while (poller === Thread.currentThread()) {
            val events = runCatching {
                val url = ServerUrls.getBaseUrl() + "/wms/events?wms_id=$wmsId&after=$after&wait=20000"
                client.newCall(Request.Builder().url(url).build()).execute().use {
                    GsonProvider.getGson().fromJson(it.body!!.string(), JsonObject::class.java).getAsJsonArray("data")
                }
            }.getOrNull()
            // A disconnected connection takes no more events
            if (poller !== Thread.currentThread()) return
            if (events == null) {
                disconnect()
                return
            }
            events.forEach { element ->
                val event = element.asJsonObject
                after = event.get("seq").asLong
                runCatching { handle(event) }.onFailure { LiveChatUtil.log(it) }
            }
        }
    }

    private fun handle(event: JsonObject) {
        val application = MobilistenInitProvider.getApplication() ?: return
        val chatId = event.get("chat_id")?.asString
        when (event.get("type").asString) {
            "message" -> {
                val message = GsonProvider.getGson().fromJson(event.get("message"), MessageResponse::class.java)
                MessagesRepository.getInstance(application).saveServerMessages(listOf(message), event.get("acknowledgement_key")?.asString)
                val chat = LiveChatUtil.getChat(chatId)
                val sender = message.sender
                // The first operator message means an operator took the waiting chat
                val taken = chat != null && chat.status == 1 && sender != null && sender.type != "visitor"
                if (taken) {
                    update(application, chatId, ContentValues().apply {
                        put("STATUS", 2)
                        put("ATTENDER_ID", sender!!.id)
                        put("ATTENDER", sender.name)
                        put("ATTENDER_EMAIL", sender.email)
                        put("BOT_ATTENDER", if (sender.type == "bot") 1 else 0)
                    })
                }
                broadcast {
                    putExtra("message", "refreshchat")
                    putExtra("chid", chatId)
                    if (taken) {
                        putExtra("show_connected_to_banner", true)
                        putExtra("attender_name", sender!!.name)
                    }
                }
            }
            "typing" -> broadcast {
                putExtra("message", "ontyping")
                putExtra("chid", event.get("wms_chat_id")?.asString)
                putExtra("typing", event.get("typing").asBoolean)
            }
            // The chat screen's events: the end-chat timer (its start and seconds; 0 stops it),
            // the transcript mail's outcome and the translation turned on
            "endtimer" -> {
                val (start, seconds) = event.get("value").asString.split(" ")
                broadcast {
                    if (seconds == "0") {
                        putExtra("message", "endchattimer")
                        putExtra("chat_id", chatId)
                        putExtra("acknowledgement_key", event.get("acknowledgement_key")?.asString)
                    } else {
                        putExtra("message", "chattimerstart")
                        putExtra("chid", chatId)
                        putExtra("endtimerstart", start)
                        putExtra("endtimertime", seconds)
                    }
                }
            }
            "transcript" -> broadcast {
                putExtra("message", "refreshchat")
                putExtra("chid", chatId)
                putExtra("sentmail", event.get("value").asString.toBoolean())
            }
            "translation" -> broadcast {
                putExtra("message", "refreshchat")
                putExtra("chid", chatId)
                putExtra("istranslated", true)
                putExtra("lang", event.get("value").asString)
            }
            "end" -> {
                update(application, chatId, ContentValues().apply { put("STATUS", 4) })
                broadcast {
                    putExtra("message", "refreshchat")
                    putExtra("chid", chatId)
                    putExtra("endchat", true)
                }
            }
        }
    }

    private fun update(application: android.app.Application, chatId: String?, values: ContentValues) {
        application.contentResolver.update(SalesIQContract.ConversationEntry.CONTENT_URI, values, "CHATID=?", arrayOf(chatId))
    }

    private fun broadcast(extras: Intent.() -> Unit) {
        val application = MobilistenInitProvider.getApplication() ?: return
        LocalBroadcastManager.getInstance(application).sendBroadcast(Intent("receivelivechat").apply(extras))
    }
}
