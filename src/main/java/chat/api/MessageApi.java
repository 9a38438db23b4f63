package chat.api;

import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQRestResponse;
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse;

import hi.t_2;

import java.util.List;

import ji.f_2;
import ji.o_2;
import ji.p_2;
import ji.s_2;

import of.y_2;

import rh.c0_2;

import sf.d_2;

/**
 * Remote message endpoints for a visitor. Each method takes a continuation last and returns
 * Object, the shape Kotlin gives suspend functions.
 */
public interface MessageApi {

   @o_2("visitor/v2/{screen_name}/conversations/{conversation_id}/messages")
   Object postMessage(@s_2("screen_name") String screenName, @s_2("conversation_id") String conversationId, @ji.a_2 c0_2 messageBody, d_2<? super t_2<SalesIQRestResponse<y_2>>> continuation);

   @o_2("visitor/v2/{screen_name}/conversations/{conversation_id}/messages/{message_uid}/reply")
   Object replyToMessage(@s_2("screen_name") String screenName, @s_2("conversation_id") String conversationId, @s_2("message_uid") String messageUid, @ji.a_2 c0_2 body, d_2<? super t_2<SalesIQRestResponse<y_2>>> continuation);

   /**
    * The Java parameter is named messageId but is bound to the message_uid placeholder, as it is
    * in edit and delete.
    */
   @p_2("visitor/v2/{screen_name}/conversations/{conversation_id}/messages/{message_uid}/read")
   Object markMessageRead(@s_2("screen_name") String screenName, @s_2("conversation_id") String conversationId, @s_2("message_uid") String messageId, d_2<? super t_2<SalesIQRestResponse<y_2>>> continuation);

   @p_2("visitor/v2/{screen_name}/conversations/{conversation_id}/messages/{message_uid}")
   Object editMessage(@s_2("screen_name") String screenName, @s_2("conversation_id") String conversationId, @s_2("message_uid") String messageId, @ji.a_2 c0_2 body, d_2<? super t_2<SalesIQRestResponse<y_2>>> continuation);

   @ji.b_2("visitor/v2/{screen_name}/conversations/{conversation_id}/messages/{message_uid}")
   Object deleteMessage(@s_2("screen_name") String screenName, @s_2("conversation_id") String conversationId, @s_2("message_uid") String messageId, d_2<? super t_2<SalesIQRestResponse<y_2>>> continuation);

   /**
    * Every filter is a boxed type, so any of them may be passed as null. The path values are plain
    * strings.
    */
   @f_2("visitor/v2/{screen_name}/conversations/{conversation_id}/messages")
   Object getConversationMessages(@s_2("screen_name") String screenName, @s_2("conversation_id") String conversationId, @ji.t_2("message_id") String messageId, @ji.t_2("from") String from, @ji.t_2("from_time") Long fromTime, @ji.t_2("to_time") Long toTime, @ji.t_2("limit") Integer limit, @ji.t_2("before_limit") Integer beforeLimit, @ji.t_2("after_limit") Integer afterLimit, @ji.t_2("sync_time") Long syncTime, d_2<? super t_2<SalesIQRestResponse<List<MessageResponse>>>> continuation);

   /**
    * limit is a primitive int and can never be null. MessageApiDefaults supplies 50 and "bottom"
    * when the caller leaves limit and from out.
    */
   @f_2("visitor/v2/{screen_name}/visitors/{zldt}/messages")
   Object getVisitorMessages(@s_2("screen_name") String screenName, @s_2("zldt") String zldt, @ji.t_2("limit") int limit, @ji.t_2("from") String from, d_2<? super t_2<SalesIQRestResponse<List<MessageResponse>>>> continuation);
}
