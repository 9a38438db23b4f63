package chat.ui;

import android.graphics.PorterDuff;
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

import com.zoho.livechat.android.j_2;
import com.zoho.livechat.android.m_2;
import com.zoho.livechat.android.n_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.q_2;
import com.zoho.livechat.android.utils.n0_2;

import app.livechat.state.ChatUtils;

import chat.forms.FormStorage;
import chat.images.ImageLoader;
import chat.listeners.ChatActionListener;
import chat.listeners.WidgetActionListener;

import java.util.Hashtable;

/**
 * View holder for a free-text input widget. It also watches the field so a draft survives rebinds
 * through FormStorage.
 */
public class TextInputViewHolder extends BaseMessageHolder implements TextWatcher {
	private WidgetActionListener actionListener;
	private ConstraintLayout layoutInput;
	private EditText etValue;
	private LinearLayout llSend,llValueHolder;
	private TextView tvSend;
	private RelativeLayout rlHideValue;
	private ImageView ivCard,ivHideValue;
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
		this.layoutInput = (ConstraintLayout)view.findViewById(n_2.a3);
		this.ivCard = (ImageView)view.findViewById(n_2.P1);
		this.llValueHolder = (LinearLayout)view.findViewById(n_2.c2);
		this.etValue = (EditText)view.findViewById(n_2.b2);
		int color = n0_2.e(this.etValue.getContext(), j_2.J);
		this.etValue.setBackground(n0_2.d(0,color, ChatUtils.dpToPx(4f),0,0));
		this.etValue.setTypeface(ChatUtils.getRegularTypeface());
		this.llSend = (LinearLayout)view.findViewById(n_2.B1);
		this.llSend.getBackground().setColorFilter(n0_2.e(this.llSend.getContext(), j_2.J), PorterDuff.Mode.SRC_ATOP);
		this.tvSend = (TextView)view.findViewById(n_2.D1);
		this.tvSend.setTextColor(n0_2.e(this.llSend.getContext(), j_2.a));
		this.tvSend.setTypeface(ChatUtils.getBoldTypeface());
		this.rlHideValue = (RelativeLayout)view.findViewById(n_2.e2);
		this.ivHideValue = (ImageView)view.findViewById(n_2.d2);
		this.ivHideValue.setColorFilter(n0_2.e(this.ivHideValue.getContext(), j_2.e1), PorterDuff.Mode.SRC_ATOP);
		this.tvError = (TextView)view.findViewById(n_2.Y1);
		this.tvError.setTypeface(ChatUtils.getRegularTypeface());
		this.tvFooter = (TextView)view.findViewById(n_2.j5);
		this.tvFooter.setTypeface(ChatUtils.getRegularTypeface());
	}
	
	/**
	 * Call this before bind. Otherwise setText during bind fires onTextChanged and overwrites the
	 * stored draft.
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
		boolean isCardImageAbsent;
		
		setLayoutBackground(this.layoutInput, j_2.R0);
		
		FormStorage.setMessageText(getMessageTextView(), message.getContent(), message, isIncomingMessage(), !message.isLastMessage());
		
		if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
			this.ivCard.setVisibility(View.VISIBLE);
			ImageLoader.loadImage(this.ivCard, message.getMeta().getDisplayCard().getImage(), 10f);
			isCardImageAbsent = false;
		} else {
			this.ivCard.setVisibility(View.GONE);
			isCardImageAbsent = true;
		}
		
		this.ivCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cardListener.onCardImageClick(message);
			}
		});
		
		// Input UI appears only for the last message of a chat in status 2, 5 or 6 that has an
		// input card.
		if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta() != null && message.getMeta().getInputCard() != null) {
			isCardImageAbsent = false;
			this.llValueHolder.setVisibility(View.VISIBLE);
			this.etValue.setHint(message.getMeta().getInputCard().getPlaceholder());
			this.llSend.setVisibility(View.VISIBLE);
			this.tvError.setVisibility(View.GONE);
			String value = null;
			Hashtable<String, String> content = this.inputStore.getInputValues();
			// Restores the draft under key "value" and puts the cursor at the end.
			if (content != null) {
				value = content.get("value");
			}
			
			if (value != null && value.length() > 0) {
				etValue.setText(value);
				etValue.setSelection(etValue.getText().toString().length());
			} else {
				etValue.setText(null);
			}
			
			this.rlHideValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A null transformation means the text is visible, so the tap masks it; a
					// second tap shows it again.
					if (etValue.getTransformationMethod() == null) {
						etValue.setTransformationMethod(PasswordTransformationMethod.getInstance());
						// Changing the transformation resets the cursor, so it is moved back to
						// the end.
						etValue.setSelection(etValue.getText().length());
						ivHideValue.setImageDrawable(ivHideValue.getContext().getResources().getDrawable(m_2.q3));
					} else {
						etValue.setTransformationMethod(null);
						etValue.setSelection(etValue.getText().length());
						ivHideValue.setImageDrawable(ivHideValue.getContext().getResources().getDrawable(m_2.r3));
					}
					ivHideValue.setColorFilter(n0_2.e(ivHideValue.getContext(), j_2.e1), PorterDuff.Mode.SRC_ATOP);
				}
			});
			
			this.llSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// An empty value is not sent; an error is shown instead. After a send the
					// stored draft is cleared.
					if (etValue != null && etValue.getText() != null && etValue.getText().length() > 0) {
						actionListener.onWidgetAction("********", Message.g_2.WidgetInputName,etValue.getText().toString(), null);
						inputStore.setInputValues(null);
					} else {
						tvError.setVisibility(View.VISIBLE);
						tvError.setText(q_2.a2);
					}
				}
			});
		} else {
			this.llValueHolder.setVisibility(View.GONE);
			this.llSend.setVisibility(View.GONE);
		}
		updateFooter(message, isCardImageAbsent, tvFooter);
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
		Hashtable<String, String> content = new Hashtable<>();
		content.put("value", s.toString());
		this.inputStore.setInputValues(content);
	}
}
