/*
 * Starts a bot conversation for a trigger over REST and records it on the device. initiateTrigger
 * picks a bot, makes sure the WMS connection is up and reads the visitor's screen name, in that
 * order. Only then does it post the trigger. On success it upserts the conversation row through
 * the conversations content URI and broadcasts to the chat screen. One shared instance is kept in
 * the companion.
 */
package com.zoho.livechat.android.modules.uts.data

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQRestResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.toResult
import com.zoho.livechat.android.modules.conversations.data.remote.entities.ConversationResponse
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.SalesIQContract
import com.zoho.salesiqembed.android.tracking.UTSUtil
import connection.WmsConnector
import errors.ErrorCode
import network.ApiClient
import okhttp3.RequestBody
import result.SalesIQResult
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import visitor.VisitorInfo
import waitingchats.WaitingChatStore
import wms.WmsConnectionManager

/**
 * Triggers: opens the conversation a trigger's bot answers.
 */
class UTSRepository private constructor(private val application: Application) {

    /**
     * Retrofit service built through ApiClient.create; the {screen_name} segment is filled with
     * the visitor's screen name.
     */
    interface TriggerApi {
        @POST("visitor/v2/{screen_name}/conversations/trigger")
        suspend fun trigger(@Path("screen_name") screenName: String, @Body body: RequestBody): Response<SalesIQRestResponse<ConversationResponse>>
    }

    /**
     * Opens the conversation with the bot of the trigger (the bot the waiting chat was opened for,
     * else the chat's custom-actions bot or the widget-interaction bot), stores its ids on the
     * conversation of that acknowledgement key (added if not stored yet), tells the chat screen
     * ("triggered_chat") and gives its chat id.
     */
    suspend fun initiateTrigger(acknowledgementKey: String?, chatId: String?, isFromTrigger: Boolean): SalesIQResult<String> {
        // Prefers the provider's current application and falls back to the one this instance was
        // built with.
        val app = MobilistenInitProvider.getApplication() ?: application
        val waitingChat = WaitingChatStore.get(acknowledgementKey)
        // Bot order: the waiting chat's bot when it has a bot id, else the custom_actions bot for
        // this chat, else the widget_interaction bot; if none is found, the call fails with
        // BotUnavailable before any connection or request.
        val bot = waitingChat?.botId?.let { UTSUtil.Bot(it, waitingChat.botName) }
            ?: UTSUtil.getBot("custom_actions", chatId) ?: UTSUtil.getBot("widget_interaction", null)
            ?: return SalesIQResult.failure(SalesIQResult.Error(ErrorCode.BotUnavailable.code))
        // A connect is tried only when the status is not CONNECTED; if that connect returns false,
        // the call stops before the request is sent.
        if (WmsConnectionManager.getStatus() != WmsConnectionManager.Status.CONNECTED && !WmsConnector.connect()) {
            return SalesIQResult.failure(Throwable("WMS connection failed"))
        }
        val visitorInfo = VisitorInfo.getInstance(app)
        // The screen name forms the request path, so without one no request is made.
        val screenName = visitorInfo.getScreenName() ?: return SalesIQResult.failure(Throwable("No screen name"))
        val body = ApiClient.jsonBody(
            mapOf(
                "bot_id" to bot.id, "bot_name" to bot.name, "acknowledgement_key" to acknowledgementKey, "chat_id" to chatId,
                "visitor_wms_id" to visitorInfo.getVisitorWmsId(), "is_from_trigger" to isFromTrigger
            )
        )
        // map runs the block only for a successful result, so a failed request skips both the
        // store write and the broadcast.
        return ApiClient.call { ApiClient.create(TriggerApi::class.java).trigger(screenName, body) }.toResult().map { conversation ->
            val key = acknowledgementKey ?: conversation.acknowledgementKey
            // The row is keyed by the caller's acknowledgement key when given, else by the
            // server's, so a row already stored under the caller's key is the one updated.
            val values = ContentValues().apply {
                put("CONVID", key)
                put("CHATID", conversation.chatId)
                put("VISITORID", conversation.id)
                put("RCHATID", conversation.wmsChatId)
                // STATUS 2 is the contract's connected state, and BOT_ATTENDER 1 records the bot
                // as the attender.
                put("STATUS", 2)
                put("ATTENDER_ID", bot.id)
                put("ATTENDER", bot.name)
                put("BOT_ATTENDER", 1)
            }
            // A chat screen that opened for the trigger has no conversation stored yet
            if (app.contentResolver.update(SalesIQContract.ConversationEntry.CONTENT_URI, values, "CONVID=?", arrayOf(key)) == 0) {
                // Inserts only when the update matched no row, so each key has at most the row
                // this call writes.
                app.contentResolver.insert(SalesIQContract.ConversationEntry.CONTENT_URI, values)
            }
            // The screen waiting for the triggered chat loads it
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("receivelivechat").putExtra("message", "triggered_chat").putExtra("acknowledgement_key", key))
            // A response without a chat id yields an empty string.
            conversation.chatId.orEmpty()
        }
    }

    companion object {
        /**
         * The first application passed in is kept; later calls return this instance and ignore
         * their argument.
         */
        private var instance: UTSRepository? = null

        /**
         * Synchronized so that two threads calling at once cannot each build an instance.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(application: Application): UTSRepository = instance ?: UTSRepository(application).also { instance = it }

        /**
         * Throws NullPointerException when the init provider has not stored an application yet.
         */
        @JvmStatic
        fun getInstance(): UTSRepository = getInstance(MobilistenInitProvider.getApplication()!!)
    }
}
