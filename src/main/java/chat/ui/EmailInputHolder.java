/*
 * Binds a chat message that asks for an email address: the message text, an optional card image
 * and, under the conditions in bind, a text field with a submit button. The TextWatcher callbacks
 * copy the field's text into the shared FormStorage under the key "value". Both bind and the
 * submit click read the draft back from storage rather than from the field. addWatcher and
 * removeWatcher attach and detach the holder as the field's watcher; while it is attached, every
 * setText in bind also writes through to storage. A submission goes out only when the trimmed
 * stored text matches Android's email address pattern.
 */
package chat.ui;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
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
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.state.ChatUtils;

import images.ImageLoader;

import java.util.Hashtable;
import java.util.List;

import listeners.ChatActionListener;
import listeners.WidgetActionListener;
import adapters.FormStorage;
import formatting.MessageTextBinder;

public class EmailInputHolder extends BaseMessageHolder implements TextWatcher {
    private WidgetActionListener actionListener;
    private ChatActionListener cardClickListener;
    /**
     * Holds the draft as a map whose "value" entry is the current text; a null map is treated the
     * same as no draft.
     */
    private FormStorage formStorage;
    private ConstraintLayout cardLayout;
    private ImageView imageView;
    private EditText inputField;
    private LinearLayout inputContainer;
    private RelativeLayout submitButton;
    private TextView errorText;
    private TextView statusText;

    public EmailInputHolder(View view, ConstraintLayout layout, WidgetActionListener actionListener, FormStorage formStorage, ChatActionListener chatActionListener) {
        super(view);
        setMessageLayout(layout);
        this.actionListener = actionListener;
        this.formStorage = formStorage;
        this.cardClickListener= chatActionListener;
        cardLayout = view.findViewById(R.id.emailCardLayout);
        imageView = view.findViewById(R.id.cardImage);
        inputField = view.findViewById(R.id.emailInput);
        // Passes the theme's inputColor and 4 dp, converted to pixels, to
        // ColorUtils.createDrawable to build a rectangle background for the field.
        inputField.setBackground(ColorUtils.createDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(inputField.getContext(), R.attr.inputColor), ChatUtils.dpToPx(4f), 0, 0));
        inputField.setTypeface(ChatUtils.getRegularFont());
        inputContainer = view.findViewById(R.id.emailInputContainer);
        submitButton = view.findViewById(R.id.submitButton);
        errorText = view.findViewById(R.id.inputError);
        errorText.setTypeface(ChatUtils.getRegularFont());
        statusText = view.findViewById(R.id.emailStatusText);
        statusText.setTypeface(ChatUtils.getRegularFont());
    }

    /**
     * When show is true the error is shown, using the first server-supplied error if there is one and
     * the built-in invalid-email text otherwise. If the meta has no input card, the view is made
     * visible but its text is left as it was.
     */
    private void showError(boolean show, Message.Meta meta) {
        if (show) {
            errorText.setVisibility(View.VISIBLE);
            if (meta.getInputCard() != null) {
                List<String> errors = meta.getInputCard().getError();
                if (errors != null && errors.size() > 0)
                    errorText.setText(errors.get(0));
                else
                    errorText.setText(R.string.invalidEmailError);
            }
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Once detached, setText calls in bind no longer overwrite the stored draft.
     */
    public void removeWatcher() {
        inputField.removeTextChangedListener(this);
    }

    /**
     * While attached, every change to the field's text, including the setText calls in bind,
     * replaces the stored map through onTextChanged.
     */
    public void addWatcher() {
        inputField.addTextChangedListener(this);
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        applyBackgroundColor(cardLayout, R.attr.cardBackgroundColor);
        MessageTextBinder.setMessageText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());
        // imageHidden and cardHidden together decide the footer, as combined at the end of bind.
        boolean imageHidden;
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.load(imageView, message.getMeta().getDisplayCard().getImage(), 12f);
            imageHidden = false;
        } else {
            imageView.setVisibility(View.GONE);
            imageHidden = true;
        }
        // The listener is set even when the image is hidden, and it reports the message captured
        // by this bind.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardClickListener.onCardImageClick(message);
            }
        });
        boolean cardHidden;
        // The input block is shown only when every one of these holds: the message is the last
        // one, the chat is non-null with status 2, 5 or 6, and the meta has an input card; for
        // example, status 2 on an older message hides it.
        if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta() != null && message.getMeta().getInputCard() != null) {
            cardHidden = false;
            inputContainer.setVisibility(View.VISIBLE);
            inputField.setHint(message.getMeta().getInputCard().getPlaceholder());
            // The field is filled in this order: a non-empty stored draft wins; otherwise a null
            // card value clears the field; otherwise the card's prefilled value is saved as the
            // draft and shown.
            Hashtable<String, String> storedValues = formStorage.getFormValues();
            String entry = storedValues != null ? storedValues.get("value") : null;
            if (entry != null && !entry.isEmpty()) {
                inputField.setText(entry);
                inputField.setSelection(inputField.getText().toString().length());
            } else if (message.getMeta().getInputCard().getValue() == null) {
                inputField.setText(null);
            } else {
                Hashtable<String, String> hashtable = new Hashtable<>();
                hashtable.put("value", message.getMeta().getInputCard().getValue());
                formStorage.setFormValues(hashtable);
                inputField.setText(message.getMeta().getInputCard().getValue());
                inputField.setSelection(inputField.getText().toString().length());
            }
            String entryText = inputField.getText().toString().trim();
            boolean invalidEmail = entryText.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(entryText).matches();
            showError(invalidEmail, message.getMeta());
            applyRoundedBackground(submitButton, ChatUtils.dpToPx(3f), R.attr.buttonColor);
            // A new listener is set on each bind, so the button always acts on the message from
            // the latest bind.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Hashtable<String, String> formValues = formStorage.getFormValues();
                    String formInput = formValues != null ? formValues.get("value") : null;
                    // A valid draft is sent trimmed, as both the display text and the value, and
                    // the draft is then cleared so a later bind does not restore it.
                    if (formInput != null && formInput.trim().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(formInput.trim()).matches()) {
                        actionListener.onWidgetAction(formInput.trim(), MessageType.WidgetInputEmail, formInput.trim(), null);
                        formStorage.setFormValues(null);
                    } else {
                        // A null, blank or badly formed draft shows the error and sends nothing.
                        showError(true, message.getMeta());
                    }
                }
            });
        } else {
            cardHidden = true;
            inputContainer.setVisibility(View.GONE);
        }
        // Non-short-circuit & on two booleans; updateFooter gets true only when both the image and
        // the input block are hidden.
        updateFooter(message, cardHidden & imageHidden, statusText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change replaces the whole stored map with a new one-entry map holding the full
        // current text.
        Hashtable<String, String> hashtable = new Hashtable<>();
        hashtable.put("value", s.toString());
        formStorage.setFormValues(hashtable);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the error; only bind or a failed submit shows it again.
        errorText.setVisibility(View.GONE);
    }
}
