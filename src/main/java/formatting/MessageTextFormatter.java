package formatting;

import android.text.Spannable;
import android.text.SpannableString;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.LiveChatUtil;

/**
 * Turns names and texts from the server into what the screens show: HTML entities decoded.
 */
public class MessageTextFormatter {
    private static final MessageTextFormatter instance = new MessageTextFormatter();

    public static MessageTextFormatter getInstance() {
        return instance;
    }

    // An empty text for null
    public CharSequence format(String text) {
        return text == null ? "" : LiveChatUtil.unescapeHtml(text);
    }

    public Spannable formatSender(Message.Sender sender) {
        return new SpannableString(format(sender.getName().toString()));
    }
}
