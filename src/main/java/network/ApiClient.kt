package network

import com.google.gson.JsonParser
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQRestResponse
import json.GsonProvider
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit over OkHttp and Gson, for the server that [ServerUrls] names. The services are built
 * again when the address changes.
 */
object ApiClient {
    private val okHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }
    private var retrofit: Retrofit? = null
    private val services = HashMap<Class<*>, Any>()

    @JvmStatic
    @Synchronized
    fun <T> create(service: Class<T>): T {
        val baseUrl = ServerUrls.getBaseUrl().trimEnd('/') + "/"
        if (retrofit?.baseUrl()?.toString() != baseUrl) {
            services.clear()
            retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(GsonProvider.getGson()))
                .build()
        }
        @Suppress("UNCHECKED_CAST")
        return services.getOrPut(service) { retrofit!!.create(service) as Any } as T
    }

    /**
     * Makes a request body of the given fields as JSON; null fields are left out.
     */
    @JvmStatic
    fun jsonBody(fields: Map<String, Any?>): RequestBody =
        GsonProvider.getGson().toJson(fields.filterValues { it != null }).toRequestBody("application/json; charset=utf-8".toMediaType())

    /**
     * Runs one call and turns its answer, an error body or a failure to connect into a
     * [SalesIQResponse].
     */
    suspend fun <T> call(request: suspend () -> Response<SalesIQRestResponse<T>>): SalesIQResponse<T> = try {
        val response = request()
        if (response.isSuccessful) {
            SalesIQResponse(true, response.body()?.data, null)
        } else {
            val error = runCatching {
                val json = JsonParser.parseString(response.errorBody()?.string().orEmpty()).asJsonObject.getAsJsonObject("error")
                SalesIQResponse.Error.ErrorResponse.Error(json.get("code")?.asNumber, json.get("message")?.asString)
            }.getOrNull()
            SalesIQResponse(false, null, SalesIQResponse.Error(null, SalesIQResponse.Error.ErrorResponse(error), response.code()))
        }
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        SalesIQResponse(false, null, SalesIQResponse.Error(e, null, null))
    }
}
