package chat.ui;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * A plain text message (also the visitor's question): the text in a bubble on its side, and the
 * time under it, with a word when it was not sent.
 */
public class TextMessageHolder extends BaseMessageHolder {
    private final TextView contentView;
    private final TextView footerView;

    public TextMessageHolder(View view) {
        super(view);
        ConstraintLayout bubble = view.findViewById(R.id.chat_text_bubble);
        setMessageLayout(bubble);
        applyRoundedBackground(bubble, (int) getCornerRadius(), isIncoming() ? R.attr.R0 : R.attr.S0);
        contentView = view.findViewById(R.id.chat_text_content);
        footerView = view.findViewById(R.id.chat_text_footer);
        applyTextStyle(contentView);
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        String text = message.getContent();
        // A file row whose own holder is not in the build shows the file's name
        if (text == null && message.getAttachment() != null) {
            text = message.getAttachment().getFileName();
        }
        contentView.setText(message.isDeleted() ? getContext().getString(R.string.chat_message_deleted) : text);
        updateFooter(message, true, footerView);
        if (Message.MessageStatus.isFailed(message.getStatus())) {
            footerView.append(" · " + getContext().getString(R.string.chat_message_not_sent));
        }
    }
}
