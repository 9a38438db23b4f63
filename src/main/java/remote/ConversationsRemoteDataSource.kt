/*
 * Sends a visitor's conversation requests to the server as JSON POSTs: each public method puts its
 * arguments in a map, ApiClient.jsonBody drops the null entries and serialises the rest, and
 * ApiClient.call runs the request. That call turns a non-2xx answer or a connection failure into a
 * failed SalesIQResponse, so these methods do not throw except on coroutine cancellation. The
 * service is looked up through ApiClient on every access, so it follows changes of the server
 * address.
 */
package remote

import com.google.gson.JsonElement
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQRestResponse
import com.zoho.livechat.android.modules.conversations.data.remote.entities.ConversationResponse
import network.ApiClient
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The server's conversation endpoints: open, join and leave a message.
 */
class ConversationsRemoteDataSource {

    /**
     * Paths are relative, so Retrofit resolves them against the base address, which ApiClient
     * always ends with a slash.
     */
    interface ConversationsApi {
        /**
         * Opening and leaving a message both answer with a ConversationResponse as data.
         */
        @POST("visitor/v2/{screen_name}/conversations")
        suspend fun open(@Path("screen_name") screenName: String, @Body body: RequestBody): Response<SalesIQRestResponse<ConversationResponse>>

        /**
         * The join answer's data is Unit, so only success or the error matters to callers.
         */
        @POST("visitor/v2/{screen_name}/conversations/{conversation_id}/join")
        suspend fun join(@Path("screen_name") screenName: String, @Path("conversation_id") conversationId: String, @Body body: RequestBody): Response<SalesIQRestResponse<Unit>>

        @POST("visitor/v2/{screen_name}/conversations/leavemessage")
        suspend fun leaveMessage(@Path("screen_name") screenName: String, @Body body: RequestBody): Response<SalesIQRestResponse<ConversationResponse>>
    }

    private val api: ConversationsApi get() = ApiClient.create(ConversationsApi::class.java)

    suspend fun joinConversation(screenName: String, conversationId: String, sessionId: String, visitorWmsId: String): SalesIQResponse<Unit> =
        ApiClient.call {
            // Both ids are non-null strings, so the body always holds both fields.
            api.join(screenName, conversationId, ApiClient.jsonBody(mapOf("session_id" to sessionId, "visitor_wms_id" to visitorWmsId)))
        }

    suspend fun leaveMessage(
        screenName: String,
        messageId: String,
        visitorWmsId: String,
        name: String?,
        email: String?,
        phone: String?,
        visitId: String?,
        device: String?,
        leaveMessageType: String?,
        customValues: String?,
        question: String?,
        embeddedMessages: String?,
        acknowledgementKey: String
    ): SalesIQResponse<ConversationResponse> = ApiClient.call {
        // Only the message id, visitor id and acknowledgement key are always sent; each null
        // contact or context field is dropped from the JSON.
        api.leaveMessage(
            screenName, ApiClient.jsonBody(
                mapOf(
                    "message_id" to messageId, "visitor_wms_id" to visitorWmsId, "name" to name, "email" to email,
                    "phone" to phone, "visit_id" to visitId, "device" to device, "leave_message_type" to leaveMessageType,
                    "custom_values" to customValues, "question" to question, "embedded_messages" to embeddedMessages,
                    "acknowledgement_key" to acknowledgementKey
                )
            )
        )
    }

    /**
     * Each parameter becomes one field of the body, under its snake_case name.
     */
    suspend fun startConversation(
        screenName: String,
        appId: String,
        visitorWmsId: String,
        question: String,
        acknowledgementKey: String,
        messageId: String,
        embeddedMessages: String?,
        isLoggerEnabled: Boolean,
        isPreChat: Boolean,
        isLiveChatToBeShown: Boolean,
        sessionId: String?,
        visitId: String?,
        device: String?,
        name: String?,
        email: String?,
        phone: String?,
        attenderId: String?,
        attenderEmail: String?,
        gclid: String?,
        msclkid: String?,
        additionalInfo: String?,
        customValues: String?,
        respondedMessage: JsonElement?,
        startTime: Long?,
        agents: List<String>?
    ): SalesIQResponse<ConversationResponse> = ApiClient.call {
        // The three booleans are always sent; null strings, startTime and agents are dropped,
        // respondedMessage goes in as nested JSON and agents as a JSON array.
        api.open(
            screenName, ApiClient.jsonBody(
                mapOf(
                    "app_id" to appId, "visitor_wms_id" to visitorWmsId, "question" to question,
                    "acknowledgement_key" to acknowledgementKey, "message_id" to messageId,
                    "embedded_messages" to embeddedMessages, "is_logger_enabled" to isLoggerEnabled,
                    "is_pre_chat" to isPreChat, "is_live_chat_to_be_shown" to isLiveChatToBeShown,
                    "session_id" to sessionId, "visit_id" to visitId, "device" to device, "name" to name,
                    "email" to email, "phone" to phone, "attender_id" to attenderId, "attender_email" to attenderEmail,
                    "gclid" to gclid, "msclkid" to msclkid, "additional_info" to additionalInfo,
                    "custom_values" to customValues, "responded_message" to respondedMessage,
                    "start_time" to startTime, "agents" to agents
                )
            )
        )
    }
}
