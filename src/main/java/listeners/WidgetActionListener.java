package listeners;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * Receives the visitor's answer to an input card: the text to show, the card's type, the value to
 * send and an extra value (may be null).
 */
public interface WidgetActionListener {
    void onWidgetAction(String display, Message.MessageType type, String value, String extra);
}
