/*
 * Renders a chat message with a tappable text below it that asks the chat action listener to hide
 * the input. The constructor styles that text once, and bind decides for each message whether the
 * text is shown and wired to onHideInputClick.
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

import formatting.MessageTextBinder;
import listeners.ChatActionListener;
import drawing.ViewUtils;

public class HideInputViewHolder extends BaseMessageHolder {
	private TextView hideInputText;
	private ChatActionListener cardListener;

	public HideInputViewHolder(View itemView, ConstraintLayout actionLayout, ChatActionListener listener) {
		super(itemView);
		super.setMessageLayout(actionLayout);
		this.cardListener = listener;
		this.hideInputText = itemView.findViewById(R.id.J5);
		this.hideInputText.setTypeface(ChatUtils.getBoldTypeface());

		// only the bottom corners are rounded
		float cornerRadius = getCornerRadius();
		float[] radii = new float[] {0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
		ViewUtils.applyCornerRadii(this.hideInputText, ColorUtils.getAttrColor(this.hideInputText.getContext(), R.attr.Q0), radii);
	}

	private void onHideInputClick(View view) {
		// With a null listener the tap does nothing.
		if (this.cardListener != null) {
			this.cardListener.onHideInputSelected();
		}
	}

	@Override
	public void bind(SalesIQChat chat, Message message) {
		super.bind(chat, message);

		MessageTextBinder.setMessageText(getMessageTextView(), message.getContent(), message, isIncoming());

		// The text is reset on every bind, whether or not it ends up visible.
		this.hideInputText.setText(R.string.h1);

		// The text shows only on the latest message, when meta marks hideInput as exactly TRUE (a
		// null flag counts as false) and the chat status is 1, 5, 6 or 7. The GONE branch keeps a
		// reused holder from showing a stale control.
		if (message.isLastMessage() && message.getMeta() != null && Boolean.TRUE.equals(message.getMeta().getHideInput())
				&& (chat.getStatus() == 1 || chat.getStatus() == 7 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
			this.hideInputText.setVisibility(View.VISIBLE);
			this.hideInputText.setOnClickListener(this::onHideInputClick);
		} else {
			this.hideInputText.setVisibility(View.GONE);
		}
	}
}
