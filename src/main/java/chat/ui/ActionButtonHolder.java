/*
 * Renders a chat message as an action card. The constructor styles the action button once. bind
 * fills the message text from a fixed string resource and shows the button only when the chat is
 * non-null and its status is 2. A click forwards to the ChatActionListener if one was given.
 */
package chat.ui;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.state.ChatUtils;

import listeners.ChatActionListener;
import drawing.ViewUtils;
import formatting.MessageTextBinder;

public class ActionButtonHolder extends BaseMessageHolder {
    private TextView actionButton;
    private ChatActionListener actionListener;

    public ActionButtonHolder(View view, ConstraintLayout layout, ChatActionListener listener) {
        super(view);
        super.setMessageLayout(layout);
        this.actionListener = listener;
        actionButton = view.findViewById(R.id.action_button);
        float radius = getCornerRadius();
        // The eight values form four pairs: the first two pairs are zero and the last two take the
        // holder's corner radius, so only two of the button's four corners are rounded.
        float corners[] = {0f, 0f, 0f, 0f, radius, radius, radius, radius};
        ViewUtils.applyCornerRadii(actionButton, ColorUtils.getAttrColor(actionButton.getContext(), R.attr.action_button_background), corners);
        actionButton.setTypeface(ChatUtils.getMediumTypeface());
    }

    @Override
    public void bind(final SalesIQChat chat, final Message message){
        super.bind(chat,message);
        MessageTextBinder.setMessageText(
                getMessageTextView(),
                getContext().getString(R.string.action_card_message),
                message, isIncoming());
        // A null chat or any status other than 2 hides the button. Hiding it explicitly matters
        // because a reused holder could otherwise keep the button from an earlier binding visible.
        if (chat != null && chat.getStatus() == 2) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(view -> onButtonClick(view));
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    private void onButtonClick(View view) {
        // The listener is optional, and without one a click does nothing.
        if (actionListener != null) {
            actionListener.onActionClick();
        }
    }
}
