package app.timeslots;

import com.zoho.livechat.android.models.SalesIQChat;

/**
 * The conversation list's link to its screen: rows report taps through the Callback.
 */
public class ChatListController {

    public interface Callback {
        void onChatClick(SalesIQChat chat);
    }
}
