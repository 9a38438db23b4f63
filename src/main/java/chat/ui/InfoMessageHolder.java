/*
 * Shows a chat's info message as formatted text in a single TextView whose links can be tapped.
 */
package chat.ui;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;

import adapters.MessageFormatter;

public class InfoMessageHolder extends BaseMessageHolder {
    public TextView infoText;

    public InfoMessageHolder(View view) {
        super(view);
        this.infoText = view.findViewById(R.id.infoText);
        // LinkMovementMethod makes the link spans in the formatted text respond to taps.
        this.infoText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void bindInfo(SalesIQChat chat, Message message) {
        // Clearing first keeps a recycled holder from showing an earlier message when there is no
        // info message or the formatter returns null.
        infoText.setText(null);
        Message.InfoMessage infoMessage = message.getInfoMessage();
        if (infoMessage != null) {
            // The formatter also uses the chat's status, so chat must be non-null on this path.
            Spannable formatted = MessageFormatter.InfoMessageFormatter.format(infoText.getContext(), chat.getStatus(), infoMessage, true);
            if (formatted != null)
                infoText.setText(formatted);
        }
    }
}
