package formatting;

import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ColorUtils;
import com.zoho.livechat.android.utils.MessageLinkMovementMethod;

import chat.ui.BaseMessageHolder;

/**
 * Puts a message's text into a row's text view: links made tappable, colours by direction and
 * the bubble behind it.
 */
public class MessageTextBinder {

    /**
     * The text of a card that a widget (a button or an input) follows: its bubble keeps square
     * bottom corners.
     */
    public static void setMessageText(TextView view, String text, Message message, boolean incoming) {
        setMessageText(view, text, message, incoming, false);
    }

    /**
     * Empty text hides the view. The bubble is rounded all round when nothing follows it
     * (notLast: the card's widget shows only on the last message), otherwise only on top.
     */
    public static void setMessageText(TextView view, String text, Message message, boolean incoming, boolean notLast) {
        if (text == null || text.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setTextColor(ColorUtils.getAttrColor(view.getContext(), incoming ? android.R.attr.textColorPrimary : R.attr.a1));
        float r = BaseMessageHolder.getCornerRadius();
        float bottom = notLast ? r : 0;
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(ColorUtils.getAttrColor(view.getContext(), incoming ? R.attr.R0 : R.attr.S0));
        bubble.setCornerRadii(new float[]{r, r, r, r, bottom, bottom, bottom, bottom});
        view.setBackground(bubble);
        bindText(view, text, message, ColorUtils.getAccentColor(view.getContext()));
    }

    /**
     * Web addresses, e-mail addresses and phone numbers in the text become links of the given
     * colour, opened through LiveChatUtil.handleUri.
     */
    public static void bindText(TextView view, String text, Message message, int linkColor) {
        if (text == null) {
            view.setText(null);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        view.setLinkTextColor(linkColor);
        view.setText(spannable);
        view.setMovementMethod(MessageLinkMovementMethod.getInstance());
    }

    /**
     * HTML text (a card element's subtitle, say), coloured by direction, on the message bubble only
     * when asked, with its links tappable when asked.
     */
    public static void bindHtmlText(TextView view, String text, Message message, boolean incoming, boolean withBubble, boolean linksClickable) {
        if (text == null) {
            view.setText(null);
            return;
        }
        view.setTextColor(ColorUtils.getAttrColor(view.getContext(), incoming ? android.R.attr.textColorPrimary : R.attr.a1));
        if (withBubble) {
            GradientDrawable bubble = new GradientDrawable();
            bubble.setColor(ColorUtils.getAttrColor(view.getContext(), incoming ? R.attr.R0 : R.attr.S0));
            bubble.setCornerRadius(BaseMessageHolder.getCornerRadius());
            view.setBackground(bubble);
        }
        view.setLinkTextColor(ColorUtils.getAccentColor(view.getContext()));
        view.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        if (linksClickable) {
            view.setMovementMethod(MessageLinkMovementMethod.getInstance());
        }
    }
}
