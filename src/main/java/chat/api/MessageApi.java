/*
 * Declares Retrofit endpoints for a visitor's chat messages: sending, replying, marking read,
 * editing, deleting, and fetching by conversation or by visitor. Each method is a Kotlin suspend
 * function seen from Java: it takes a Continuation, returns Object, and resolves to a Retrofit
 * Response wrapping a SalesIQRestResponse. All paths share the visitor/v2/{screen_name} prefix,
 * and per-message calls name the message through the message_uid placeholder.
 */
package chat.api;

import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQRestResponse;
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import okhttp3.RequestBody;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MessageApi {

   /**
    * The message content travels in the request body as given; the response carries no payload
    * beyond the wrapper.
    */
   @POST("visitor/v2/{screen_name}/conversations/{conversation_id}/messages")
   Object postMessage(@Path("screen_name") String screenName, @Path("conversation_id") String conversationId, @Body RequestBody messageBody, Continuation<? super Response<SalesIQRestResponse<Unit>>> continuation);

   @POST("visitor/v2/{screen_name}/conversations/{conversation_id}/messages/{message_uid}/reply")
   Object replyToMessage(@Path("screen_name") String screenName, @Path("conversation_id") String conversationId, @Path("message_uid") String messageUid, @Body RequestBody body, Continuation<? super Response<SalesIQRestResponse<Unit>>> continuation);

   /**
    * The Java parameter is named messageUid and is bound to the message_uid placeholder, as it is
    * in edit and delete.
    */
   @PUT("visitor/v2/{screen_name}/conversations/{conversation_id}/messages/{message_uid}/read")
   Object markMessageRead(@Path("screen_name") String screenName, @Path("conversation_id") String conversationId, @Path("message_uid") String messageUid, Continuation<? super Response<SalesIQRestResponse<Unit>>> continuation);

   @PUT("visitor/v2/{screen_name}/conversations/{conversation_id}/messages/{message_uid}")
   Object editMessage(@Path("screen_name") String screenName, @Path("conversation_id") String conversationId, @Path("message_uid") String messageUid, @Body RequestBody body, Continuation<? super Response<SalesIQRestResponse<Unit>>> continuation);

   @DELETE("visitor/v2/{screen_name}/conversations/{conversation_id}/messages/{message_uid}")
   Object deleteMessage(@Path("screen_name") String screenName, @Path("conversation_id") String conversationId, @Path("message_uid") String messageUid, Continuation<? super Response<SalesIQRestResponse<Unit>>> continuation);

   /**
    * Query parameters are boxed types so callers can pass null, and Retrofit leaves null query
    * values out of the URL. The message id, from, time bounds, limits and sync_time therefore
    * choose which page is fetched.
    */
   @GET("visitor/v2/{screen_name}/conversations/{conversation_id}/messages")
   Object getConversationMessages(@Path("screen_name") String screenName, @Path("conversation_id") String conversationId, @Query("message_id") String messageId, @Query("from") String from, @Query("from_time") Long fromTime, @Query("to_time") Long toTime, @Query("limit") Integer limit, @Query("before_limit") Integer beforeLimit, @Query("after_limit") Integer afterLimit, @Query("sync_time") Long syncTime, Continuation<? super Response<SalesIQRestResponse<List<MessageResponse>>>> continuation);

   /**
    * limit is a primitive int and so is always sent; MessageApiDefaults supplies 50 and "bottom"
    * when defaults are requested.
    */
   @GET("visitor/v2/{screen_name}/visitors/{zldt}/messages")
   Object getVisitorMessages(@Path("screen_name") String screenName, @Path("zldt") String zldt, @Query("limit") int limit, @Query("from") String from, Continuation<? super Response<SalesIQRestResponse<List<MessageResponse>>>> continuation);
}
