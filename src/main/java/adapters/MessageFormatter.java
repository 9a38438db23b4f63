package adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * Text of the chat's system rows.
 */
public class MessageFormatter {

    public static class InfoMessageFormatter {

        /**
         * The row's text for an info message: a missed chat gets its sentence; any other mode is
         * a sentence of its own and is shown as it is. With linkify, its web and e-mail addresses
         * become links. No mode gives null.
         */
        public static Spannable format(Context context, int chatStatus, Message.InfoMessage infoMessage, boolean linkify) {
            String mode = infoMessage.getMode();
            if (mode == null || mode.isEmpty()) {
                return null;
            }
            String text = "MISSED_CHAT".equals(mode) ? context.getString(R.string.info_missed_chat) : mode;
            SpannableString spannable = new SpannableString(text);
            if (linkify) {
                Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            }
            return spannable;
        }
    }
}
