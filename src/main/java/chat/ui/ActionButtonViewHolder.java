/*
 * Renders a chat message that may carry a card image and, on the chat's latest message, an action
 * button that opens a time-slot picker. The constructor looks up and styles the views once. bind
 * fills them for each message and stores the message in currentMessage. onClick later reads that
 * field to pass the message meta, as JSON, to the picker. A slot chosen in the picker is forwarded
 * to the widget action listener, when that listener is non-null, and taps on the card image go to
 * the chat action listener with the bound message.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.state.ChatUtils;

import app.timeslots.TimeSlotFragment;

import core.GsonUtil;
import formatting.MessageTextBinder;
import images.ImageLoader;
import listeners.ChatActionListener;
import listeners.SlotSelectListener;
import listeners.WidgetActionListener;
import drawing.ViewUtils;

public class ActionButtonViewHolder extends BaseMessageHolder implements View.OnClickListener {
	private WidgetActionListener actionListener;
	private ImageView imgCard;
	/**
	 * Set on every bind and read by the delayed click handler, so the picker gets the meta of the
	 * message most recently bound to this reused holder.
	 */
	private Message currentMessage;
	private View btnAction;
	private TextView tvLabel;
	private ChatActionListener cardListener;
	
	public ActionButtonViewHolder(View v, ConstraintLayout layoutRoot, WidgetActionListener actionListener, ChatActionListener cardListener) {
		super(v);
		super.setMessageLayout(layoutRoot);
		super.setWidgetActionListener(actionListener);
		this.actionListener = actionListener;
		this.cardListener = cardListener;
		this.imgCard = v.findViewById(R.id.P1);
		ViewUtils.applyCornerRadius(this.imgCard, null, (int) getCardImageRadius());
		this.btnAction = v.findViewById(R.id.h8);
		// The button background is tinted with a theme attribute color, drawn over the existing
		// background with SRC_ATOP.
		this.btnAction.getBackground().setColorFilter(ColorUtils.getAttrColor(this.btnAction.getContext(), R.attr.J), PorterDuff.Mode.SRC_ATOP);
		this.tvLabel = v.findViewById(R.id.D1);
		this.tvLabel.setTypeface(ChatUtils.getBoldTypeface());
	}
	
	@Override
	public void bind(SalesIQChat chat, Message message) {
		super.bind(chat, message);
		this.currentMessage = message;
		MessageTextBinder.setMessageText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());
		
		// The image shows only when meta, display card and image are all non-null; otherwise the
		// view is set to GONE, so a reused holder does not keep an earlier message's image.
		if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
			this.imgCard.setVisibility(View.VISIBLE);
			ImageLoader.load(this.imgCard, message.getMeta().getDisplayCard().getImage(), 10f);
		} else {
			this.imgCard.setVisibility(View.GONE);
		}
		
		// The listener is attached even when the image is hidden, and it reports the message
		// captured by this bind.
		this.imgCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cardListener.onCardImageClick(message);
			}
		});
		
		// The button is shown only on the last message in status 2, 5 or 6. Without a meta or
		// input card there is no label, and the default text shows.
		if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
			this.btnAction.setVisibility(View.VISIBLE);
			String label = message.getMeta() != null && message.getMeta().getInputCard() != null ? message.getMeta().getInputCard().getLabel() : null;
			if (label == null) {
				tvLabel.setText(R.string.o2);
			} else {
				tvLabel.setText(label);
			}
			this.btnAction.setOnClickListener(this);
			
		} else {
			this.btnAction.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onClick(View view) {
		// The holder itself is the button's listener, so the id check limits the action to that
		// button.
		if (view.getId() == this.btnAction.getId()) {
			// The picker opens 200 ms after the tap, on a Handler created on the clicking thread;
			// the view's context must be an AppCompatActivity for the cast below to succeed.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					FragmentManager fragmentManager = ((androidx.appcompat.app.AppCompatActivity) btnAction.getContext()).getSupportFragmentManager();
					TimeSlotFragment fragment = new TimeSlotFragment();
					fragment.setListener(new SlotSelectListener() {
						@Override
						public void onSlotSelected(String label, Message.MessageType type, String json, String formName) {
							if (actionListener != null) {
								actionListener.onWidgetAction(label, type, json, formName);
							}
						}
					});
					Bundle bundle = new Bundle();
					bundle.putString("data", GsonUtil.getGson().toJson(currentMessage.getMeta()));
					fragment.setArguments(bundle);
					// The fragment is added over the activity's content view and put on the back
					// stack, so Back removes it.
					fragmentManager.beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
				}
			}, 200);
		}
	}
}
