package chat.ui;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * A plain text message (also the visitor's question): the text in a bubble on its side, and the
 * time under it.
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
        contentView.setText(message.getContent());
        updateFooter(message, true, footerView);
    }
}
