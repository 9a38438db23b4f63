/*
 * Sends one diagnostic to the server as a JSON POST under the app's screen name. The Retrofit
 * interface declares the endpoint, and report fills it through ApiClient and wraps the reply as a
 * SalesIQResponse.
 */
package telemetry

import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQRestResponse
import diagnostics.Diagnostic
import network.ApiClient
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Reports diagnostics to the server.
 */
class DiagnosticsRemoteDataSource {

    interface DiagnosticsApi {
        @POST("visitor/v2/{screen_name}/diagnostics")
        suspend fun report(@Path("screen_name") screenName: String, @Body body: RequestBody): Response<SalesIQRestResponse<Unit>>
    }

    suspend fun report(screenName: String, diagnostic: Diagnostic): SalesIQResponse<Unit> = ApiClient.call {
        // The type field is the runtime class's simple name, so renaming a Diagnostic subclass
        // changes what the server receives, and an anonymous subclass sends an empty type.
        ApiClient.create(DiagnosticsApi::class.java).report(
            screenName, ApiClient.jsonBody(mapOf("type" to diagnostic.javaClass.simpleName, "message" to diagnostic.message))
        )
    }
}
