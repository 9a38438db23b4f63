/*
 * Renders a chat message that, on the chat's latest message with an input card, shows a text field
 * with a show/hide toggle and a send button. The TextWatcher callbacks keep typed text in the
 * shared FormStorage under the key "value", and bind restores it from there, so the draft survives
 * a rebind. Sending passes the text to the widget action listener and clears the store. In this
 * code the watcher is attached and detached only through addTextWatcher and removeTextWatcher, not
 * by bind.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.state.ChatUtils;

import adapters.FormStorage;
import formatting.MessageTextBinder;
import images.ImageLoader;
import listeners.ChatActionListener;
import listeners.WidgetActionListener;

import java.util.Hashtable;

public class TextInputViewHolder extends BaseMessageHolder implements TextWatcher {
	private WidgetActionListener actionListener;
	private ConstraintLayout layoutInput;
	private EditText etValue;
	private LinearLayout llSend,llValueHolder;
	private TextView tvSend;
	private RelativeLayout rlHideValue;
	private ImageView ivCard,ivHideValue;
	/**
	 * Shared draft storage: bind reads it, and each text change replaces its table.
	 */
	private FormStorage inputStore;
	private TextView tvError;
	private TextView tvFooter;
	private ChatActionListener cardListener;
	
	public TextInputViewHolder(View view, ConstraintLayout layoutRoot, WidgetActionListener actionListener, FormStorage store, ChatActionListener cardListener) {
		super(view);
		super.setMessageLayout(layoutRoot);
		this.actionListener = actionListener;
		this.inputStore = store;
		this.cardListener = cardListener;
		this.layoutInput = view.findViewById(R.id.a3);
		this.ivCard = view.findViewById(R.id.P1);
		this.llValueHolder = view.findViewById(R.id.c2);
		this.etValue = view.findViewById(R.id.b2);
		this.etValue.setBackground(ColorUtils.createDrawable(GradientDrawable.RECTANGLE,ColorUtils.getAttrColor(this.etValue.getContext(), R.attr.J), ChatUtils.dpToPx(4f),0,0));
		this.etValue.setTypeface(ChatUtils.getRegularFont());
		this.llSend = view.findViewById(R.id.B1);
		this.llSend.getBackground().setColorFilter(ColorUtils.getAttrColor(this.llSend.getContext(), R.attr.J), PorterDuff.Mode.SRC_ATOP);
		this.tvSend = view.findViewById(R.id.D1);
		this.tvSend.setTextColor(ColorUtils.getAttrColor(this.llSend.getContext(), R.attr.a));
		this.tvSend.setTypeface(ChatUtils.getBoldTypeface());
		this.rlHideValue = view.findViewById(R.id.e2);
		this.ivHideValue = view.findViewById(R.id.d2);
		this.ivHideValue.setColorFilter(ColorUtils.getAttrColor(this.ivHideValue.getContext(), R.attr.e1), PorterDuff.Mode.SRC_ATOP);
		this.tvError = view.findViewById(R.id.Y1);
		this.tvError.setTypeface(ChatUtils.getRegularFont());
		this.tvFooter = view.findViewById(R.id.j5);
		this.tvFooter.setTypeface(ChatUtils.getRegularFont());
	}
	
	/**
	 * While the watcher is attached, the setText calls in bind pass through onTextChanged and
	 * write the restored value back into the store, or an empty string when the text is set to
	 * null; detaching around bind avoids that.
	 */
	public void removeTextWatcher() {
		this.etValue.removeTextChangedListener(this);
	}
	
	public void addTextWatcher() {
		this.etValue.addTextChangedListener(this);
	}
	
	@Override
	public void bind(SalesIQChat chat, Message message) {
		super.bind(chat, message);
		boolean isFooterVisible;
		
		applyBackgroundColor(this.layoutInput, R.attr.R0);
		
		MessageTextBinder.setMessageText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());
		
		if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
			this.ivCard.setVisibility(View.VISIBLE);
			ImageLoader.load(this.ivCard, message.getMeta().getDisplayCard().getImage(), 10f);
			isFooterVisible = false;
		} else {
			this.ivCard.setVisibility(View.GONE);
			isFooterVisible = true;
		}
		
		this.ivCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cardListener.onCardImageClick(message);
			}
		});
		
		// The field appears only on the latest message, in chat status 2, 5 or 6, with a non-null
		// meta and input card; the footer is then hidden.
		if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta() != null && message.getMeta().getInputCard() != null) {
			isFooterVisible = false;
			this.llValueHolder.setVisibility(View.VISIBLE);
			this.etValue.setHint(message.getMeta().getInputCard().getPlaceholder());
			this.llSend.setVisibility(View.VISIBLE);
			this.tvError.setVisibility(View.GONE);
			String value = null;
			Hashtable<String, String> content = this.inputStore.getFormValues();
			if (content != null) {
				value = content.get("value");
			}
			
			// A stored non-empty draft is put back with the cursor at its end; otherwise the field
			// is cleared, so a reused holder does not show another message's text.
			if (value != null && value.length() > 0) {
				etValue.setText(value);
				etValue.setSelection(etValue.getText().toString().length());
			} else {
				etValue.setText(null);
			}
			
			this.rlHideValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A null transformation means the text is shown plainly, so this tap masks it
					// and the next one unmasks it. Each time, the cursor goes back to the end and
					// the icon is swapped, with the tint applied again to the new drawable.
					if (etValue.getTransformationMethod() == null) {
						etValue.setTransformationMethod(PasswordTransformationMethod.getInstance());
						etValue.setSelection(etValue.getText().length());
						ivHideValue.setImageDrawable(ivHideValue.getContext().getResources().getDrawable(R.drawable.q3));
					} else {
						etValue.setTransformationMethod(null);
						etValue.setSelection(etValue.getText().length());
						ivHideValue.setImageDrawable(ivHideValue.getContext().getResources().getDrawable(R.drawable.r3));
					}
					ivHideValue.setColorFilter(ColorUtils.getAttrColor(ivHideValue.getContext(), R.attr.e1), PorterDuff.Mode.SRC_ATOP);
				}
			});
			
			this.llSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Non-empty text is sent with a fixed masked string as the label and the typed
					// text as the value, and the draft is then dropped. Empty text shows an error
					// instead, which afterTextChanged hides again on the next edit.
					if (etValue != null && etValue.getText() != null && etValue.getText().length() > 0) {
						actionListener.onWidgetAction("********", Message.MessageType.WidgetInputName,etValue.getText().toString(), null);
						inputStore.setFormValues(null);
					} else {
						tvError.setVisibility(View.VISIBLE);
						tvError.setText(R.string.a2);
					}
				}
			});
		} else {
			this.llValueHolder.setVisibility(View.GONE);
			this.llSend.setVisibility(View.GONE);
		}
		updateFooter(message, isFooterVisible, tvFooter);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		this.tvError.setVisibility(View.GONE);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each change stores a new table holding only the current full text, so after an edit the
		// store holds just the latest draft, not a history.
		Hashtable<String, String> content = new Hashtable<>();
		content.put("value", s.toString());
		this.inputStore.setFormValues(content);
	}
}
