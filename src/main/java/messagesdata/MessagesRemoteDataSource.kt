/*
 * Builds request bodies and calls the message endpoints of MessageApi. Each call goes through
 * ApiClient.call, which turns the Retrofit response into a SalesIQResponse. body supplies the JSON
 * or multipart body that postMessage and replyToMessage send. For file uploads it wraps the file
 * part so that each chunk written reports a percentage to the caller.
 */
package messagesdata

import chat.api.MessageApi
import chat.api.MessageApiDefaults
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQRestResponse
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import java.io.File
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import network.ApiClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import retrofit2.Response

/**
 * The server's message endpoints (MessageApi).
 */
class MessagesRemoteDataSource {
    /**
     * Evaluated on every access, so each call asks ApiClient.create for the api.
     */
    private val api: MessageApi get() = ApiClient.create(MessageApi::class.java)


    /**
     * The message's fields as the body; with a file, a multipart body of the fields ("message")
     * and the file ("file"), whose upload reports its progress in percent.
     */
    fun body(fields: Map<String, Any?>, file: File?, mimeType: String?, onProgress: (Int) -> Unit): RequestBody {
        // The JSON of the fields is always built; without a file it is the whole body.
        val json = ApiClient.jsonBody(fields)
        file ?: return json
        // A missing mime type falls back to a generic binary type.
        val content = file.asRequestBody((mimeType ?: "application/octet-stream").toMediaType())
        // Delegates the type and length to the file body, and counts the bytes as they are
        // written.
        val counted = object : RequestBody() {
            override fun contentType() = content.contentType()
            override fun contentLength() = content.contentLength()
            override fun writeTo(sink: BufferedSink) {
                // Reset on each writeTo, so a body written a second time reports again from 0.
                var written = 0L
                val counting = object : ForwardingSink(sink) {
                    override fun write(source: okio.Buffer, byteCount: Long) {
                        super.write(source, byteCount)
                        written += byteCount
                        // The percentage of the declared length written so far, reported on the
                        // thread writing the request. For example, after 500 of 2000 bytes it
                        // reports 500*100/2000 = 25. coerceAtLeast(1) keeps a zero length from
                        // dividing by zero.
                        onProgress((written * 100 / contentLength().coerceAtLeast(1)).toInt())
                    }
                }.buffer()
                // The counting sink is buffered, so the flush is needed to push the last bytes
                // through write and into the count.
                content.writeTo(counting)
                counting.flush()
            }
        }
        // A form-data body with two parts: the JSON as "message", with no file name, and the
        // counted file as "file", under the file's own name.
        return MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("message", null, json)
            .addFormDataPart("file", file.name, counted)
            .build()
    }

    /**
     * Sends the body built by body() as a new message of the conversation.
     */
    suspend fun postMessage(screenName: String, conversationId: String, body: RequestBody): SalesIQResponse<Unit> =
        ApiClient.call { api.postMessage(screenName, conversationId, body) }

    suspend fun replyToMessage(screenName: String, conversationId: String, messageUid: String, body: RequestBody): SalesIQResponse<Unit> =
        ApiClient.call { api.replyToMessage(screenName, conversationId, messageUid, body) }

    suspend fun markMessageRead(screenName: String, conversationId: String, messageUid: String): SalesIQResponse<Unit> =
        ApiClient.call { api.markMessageRead(screenName, conversationId, messageUid) }

    /**
     * The new text is sent as a JSON object with one "text" field.
     */
    suspend fun editMessage(screenName: String, conversationId: String, messageUid: String, text: String?): SalesIQResponse<Unit> =
        ApiClient.call { api.editMessage(screenName, conversationId, messageUid, ApiClient.jsonBody(mapOf("text" to text))) }

    suspend fun deleteMessage(screenName: String, conversationId: String, messageUid: String): SalesIQResponse<Unit> =
        ApiClient.call { api.deleteMessage(screenName, conversationId, messageUid) }

    suspend fun getConversationMessages(
        screenName: String,
        conversationId: String,
        messageId: String? = null,
        from: String? = null,
        fromTime: Long? = null,
        toTime: Long? = null,
        limit: Int? = null,
        beforeLimit: Int? = null,
        afterLimit: Int? = null,
        syncTime: Long? = null
    ): SalesIQResponse<List<MessageResponse>> = ApiClient.call {
        // The optional paging and sync arguments are passed through unchanged, in the endpoint's
        // order.
        api.getConversationMessages(screenName, conversationId, messageId, from, fromTime, toTime, limit, beforeLimit, afterLimit, syncTime)
    }

    /**
     * The visitor's latest messages over all conversations, with the endpoint's defaults (the 50
     * newest, from the bottom).
     */
    suspend fun getVisitorMessages(screenName: String, visitorWmsId: String): SalesIQResponse<List<MessageResponse>> = ApiClient.call {
        // The defaults helper takes the continuation as an argument, so the raw continuation of
        // this suspend call is handed to it. Its result, or its suspension marker, is returned as
        // it is.
        suspendCoroutineUninterceptedOrReturn<Response<SalesIQRestResponse<List<MessageResponse>>>> {
            MessageApiDefaults.getVisitorMessages(api, screenName, visitorWmsId, 0, null, it, 12, null)
        }
    }
}
