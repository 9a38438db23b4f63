/*
 * Sends the visitor's answer to the translation consent dialog to the server without blocking the
 * caller. send starts a coroutine on the app scope, builds a JSON body from the visitor id,
 * language and choice, and posts it through the Retrofit Api interface; a failure is only logged.
 */
package app.livechat.requests

import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQRestResponse
import com.zoho.livechat.android.utils.LiveChatUtil
import coroutines.AppCoroutines
import kotlinx.coroutines.launch
import network.ApiClient
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The visitor's answer to the translation consent dialog, sent to the server in the background.
 */
class TranslationConsentRequest(
    private val visitorId: String?,
    private val language: String?,
    private val isAllowed: Boolean,
) {
    interface Api {
        @POST("visitor/v2/{screen_name}/translation/consent")
        suspend fun send(@Path("screen_name") screenName: String, @Body body: RequestBody): Response<SalesIQRestResponse<Unit>>
    }

    fun send() {
        AppCoroutines.getScope().launch {
            // The request path needs the screen name, so without one nothing is sent.
            val screenName = LiveChatUtil.getScreenName() ?: return@launch
            val body = ApiClient.jsonBody(mapOf("visitor_id" to visitorId, "language" to language, "allowed" to isAllowed))
            val response = ApiClient.call { ApiClient.create(Api::class.java).send(screenName, body) }
            if (!response.isSuccess) {
                // send returns before the post finishes, so its caller is never told of the
                // failure.
                LiveChatUtil.log("Translation consent not sent: " + response.error)
            }
        }
    }
}
