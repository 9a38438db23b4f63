/*
 * Binds a chat message that asks for the visitor's name: the message text, an optional card image
 * and, for the last message of a chat in status 2, 5 or 6 whose meta has an input card, a text
 * field with a submit button. The TextWatcher callbacks store the typed text in FormStorage under
 * "value", and both bind and the submit click read the draft from there. There is no format check,
 * so any text that is not blank after trimming is sent. Each bind that shows the input also moves
 * focus to the field and asks for the keyboard. The error line is hidden on bind and on every
 * edit, and only a failed submit shows it.
 */
package chat.ui;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.state.ChatUtils;

import images.ImageLoader;

import java.util.Hashtable;
import java.util.List;

import listeners.ChatActionListener;
import listeners.WidgetActionListener;
import adapters.FormStorage;
import formatting.MessageTextBinder;

public class NameInputHolder extends BaseMessageHolder implements TextWatcher {
    private WidgetActionListener actionListener;
    private ChatActionListener cardClickListener;
    private FormStorage formStorage;
    private ImageView imageView;
    private EditText inputField;
    private LinearLayout inputContainer;
    private RelativeLayout submitButton;
    private ImageView iconView;
    private TextView errorText;
    private TextView statusText;

    public NameInputHolder(View view, ConstraintLayout layout, WidgetActionListener actionListener, FormStorage formStorage, ChatActionListener chatActionListener) {
        super(view);
        super.setMessageLayout(layout);
        this.actionListener = actionListener;
        this.formStorage = formStorage;
        this.cardClickListener= chatActionListener;
        imageView = view.findViewById(R.id.cardImage);
        inputField = view.findViewById(R.id.nameInput);
        inputField.setBackground(ColorUtils.createDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(inputField.getContext(), R.attr.inputColor), ChatUtils.dpToPx(4.0f), 0, 0));
        inputField.setTypeface(ChatUtils.getRegularFont());
        inputContainer = view.findViewById(R.id.nameInputContainer);
        submitButton = view.findViewById(R.id.submitButton);
        iconView = view.findViewById(R.id.submitIcon);
        // Tints the submit icon with the theme's submitIconColor.
        iconView.setColorFilter(ColorUtils.getAttrColor(iconView.getContext(), R.attr.submitIconColor));
        errorText = view.findViewById(R.id.inputError);
        errorText.setTypeface(ChatUtils.getRegularFont());
        statusText = view.findViewById(R.id.nameStatusText);
        statusText.setTypeface(ChatUtils.getRegularFont());
    }

    /**
     * Once detached, setText calls in bind no longer write into the stored draft.
     */
    public void removeWatcher() {
        inputField.removeTextChangedListener(this);
    }

    /**
     * While attached, each text change, including a setText in bind, replaces the stored map.
     */
    public void addWatcher() {
        inputField.addTextChangedListener(this);
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        MessageTextBinder.setMessageText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());
        boolean imageHidden;
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.load(imageView, message.getMeta().getDisplayCard().getImage(), 10f);
            imageHidden = false;
        } else {
            imageView.setVisibility(View.GONE);
            imageHidden = true;
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardClickListener.onCardImageClick(message);
            }
        });
        boolean cardHidden;
        // The input block needs all of these: the message is last, the chat is non-null with
        // status 2, 5 or 6, and the meta has an input card; otherwise only the text and the image
        // remain.
        if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta() != null && message.getMeta().getInputCard() != null) {
            cardHidden = false;
            inputContainer.setVisibility(View.VISIBLE);
            inputField.setHint(message.getMeta().getInputCard().getPlaceholder());
            // Each bind starts with the error hidden, and the restored text is not checked here.
            errorText.setVisibility(View.GONE);
            // The field is filled in this order: a non-empty stored draft first, then cleared when
            // the card has no value, otherwise the card's value is saved as the draft and shown.
            Hashtable<String, String> hashtable = formStorage.getFormValues();
            String formInput = hashtable != null ? hashtable.get("value") : null;
            if (formInput != null && formInput.length() > 0) {
                inputField.setText(formInput);
                inputField.setSelection(inputField.getText().toString().length());
            } else if (message.getMeta().getInputCard().getValue() == null) {
                inputField.setText(null);
            } else {
                hashtable = new Hashtable<>();
                hashtable.put("value", message.getMeta().getInputCard().getValue());
                formStorage.setFormValues(hashtable);
                inputField.setText(message.getMeta().getInputCard().getValue());
                inputField.setSelection(inputField.getText().toString().length());
            }
            // post queues the focus request and the keyboard call to run after the current bind
            // pass, once the field is part of the laid-out view.
            inputField.post(new Runnable() {
                @Override
                public void run() {
                    inputField.requestFocus();
                    LiveChatUtil.showKeyboard(inputField);
                }
            });
            applyRoundedBackground(submitButton, ChatUtils.dpToPx(3f), R.attr.buttonColor);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Hashtable<String, String> hashtable = formStorage.getFormValues();
                    String formInput = hashtable != null ? hashtable.get("value") : null;
                    // Only blankness is checked; " Ann " is sent as "Ann" for both display and
                    // value, and then the draft is cleared.
                    if (formInput != null && formInput.trim().length() > 0) {
                        actionListener.onWidgetAction(formInput.trim(), MessageType.WidgetInputName, formInput.trim(), null);
                        formStorage.setFormValues(null);
                    } else {
                        // The input card is non-null here because this listener is set only inside
                        // the block that requires it.
                        errorText.setVisibility(View.VISIBLE);
                        List<String> errors = message.getMeta().getInputCard().getError();
                        // The first card error is used when one exists; otherwise the built-in
                        // empty-name text is shown.
                        if (errors != null && errors.size() > 0)
                            errorText.setText(String.valueOf(errors.get(0)));
                        else
                            errorText.setText(R.string.emptyNameError);
                    }
                }
            });
        } else {
            cardHidden = true;
            inputContainer.setVisibility(View.GONE);
        }
        // Non-short-circuit &; the footer gets true only when both the image and the input block
        // are hidden.
        updateFooter(message, cardHidden & imageHidden, statusText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change replaces the whole stored map with a new one-entry map holding the current
        // text.
        Hashtable<String, String> hashtable = new Hashtable<>();
        hashtable.put("value", s.toString());
        formStorage.setFormValues(hashtable);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the error until the next failed submit.
        errorText.setVisibility(View.GONE);
    }
}
