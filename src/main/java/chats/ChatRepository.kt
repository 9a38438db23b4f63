/*
 * Deletes a chat on the server through a Retrofit DELETE and returns a SalesIQResponse instead of
 * throwing. deleteChat reads the screen name from VisitorInfo first; without one it fails at once
 * and sends nothing.
 */
package chats

import android.app.Application
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQRestResponse
import network.ApiClient
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Path
import visitor.VisitorInfo

/**
 * Chats on the server: deletes a visitor's chat there (the visitor id is not needed to find it).
 */
class ChatRepository private constructor(private val application: Application) {

    interface ChatsApi {
        @DELETE("visitor/v2/{screen_name}/chats/{chat_id}")
        suspend fun delete(@Path("screen_name") screenName: String, @Path("chat_id") chatId: String): Response<SalesIQRestResponse<Unit>>
    }

    suspend fun deleteChat(chatId: String, visitorId: String?): SalesIQResponse<Unit> {
        // A missing screen name gives a failed response whose error holds only the exception, with
        // no server body or HTTP code.
        val screenName = VisitorInfo.getInstance(application).getScreenName()
            ?: return SalesIQResponse(false, null, SalesIQResponse.Error(IllegalStateException("No screen name"), null, null))
        return ApiClient.call { ApiClient.create(ChatsApi::class.java).delete(screenName, chatId) }
    }

    companion object {
        private var instance: ChatRepository? = null

        /**
         * Synchronized so that concurrent first calls build one instance; later calls return that
         * instance whatever application they pass.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(application: Application): ChatRepository = instance ?: ChatRepository(application).also { instance = it }
    }
}
