/*
 * Bridges Kotlin default arguments for getVisitorMessages into a plain Java call.
 */
package chat.api;

import kotlin.coroutines.Continuation;

public final class MessageApiDefaults {
   // Applies Kotlin default arguments: mask bit 4 selects the default limit, bit 8 the default "from".
   public static Object getVisitorMessages(
           MessageApi api,
           String screenName,
           String zldt,
           int limit,
           String from,
           Continuation continuation,
           int defaultsMask,
           Object superHandler) {
      // A non-null super handler is rejected. Otherwise mask 12 sends limit 50 and "bottom", mask
      // 4 sends only the default limit, and mask 0 sends the given values.
      if (superHandler != null) {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getProactiveMessages");
      } else {
         return api.getVisitorMessages(
                 screenName,
                 zldt,
                 (defaultsMask & 4) != 0 ? 50 : limit,
                 (defaultsMask & 8) != 0 ? "bottom" : from,
                 continuation
         );
      }
   }
}
