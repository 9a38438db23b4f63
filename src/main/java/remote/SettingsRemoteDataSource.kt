/*
 * Fetches the app settings and the chat form configuration with GET calls through ApiClient, which
 * turns HTTP errors and connection failures into a failed SalesIQResponse instead of throwing.
 */
package remote

import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQRestResponse
import config.FormConfiguration
import network.ApiClient
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app's settings and chat form on the server.
 */
class SettingsRemoteDataSource {

    interface SettingsApi {
        /**
         * A null appId leaves the app_id query parameter out of the URL.
         */
        @GET("visitor/v2/{screen_name}/settings")
        suspend fun getSettings(@Path("screen_name") screenName: String, @Query("app_id") appId: String?): Response<SalesIQRestResponse<JsonObject>>

        @GET("visitor/v2/{screen_name}/forms/configuration")
        suspend fun getFormConfiguration(@Path("screen_name") screenName: String): Response<SalesIQRestResponse<FormConfiguration>>
    }

    /**
     * Fetched from ApiClient on every use, so a changed server address applies on the next call.
     */
    private val api: SettingsApi get() = ApiClient.create(SettingsApi::class.java)

    /**
     * The settings come back as raw JSON, left uninterpreted here.
     */
    suspend fun getSettings(screenName: String, appId: String?): SalesIQResponse<JsonObject> = ApiClient.call { api.getSettings(screenName, appId) }

    suspend fun getFormConfiguration(screenName: String): SalesIQResponse<FormConfiguration> = ApiClient.call { api.getFormConfiguration(screenName) }
}
