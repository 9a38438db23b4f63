/*
 * Renders an input card that asks the user for a URL. bind shows the message text and an optional
 * image. For the last message of a chat in status 2, 5 or 6 with input-card meta, it also shows an
 * edit field and a submit button; otherwise a footer may appear. The holder is its own
 * TextWatcher, so each edit is copied under the key "value" into the shared FormStorage. bind
 * reads that value back to restore the text, and the submit click reads it to validate and send.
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
import com.zoho.livechat.android.utils.ColorUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;

import app.livechat.state.ChatUtils;

import java.util.Hashtable;
import java.util.List;

import listeners.ChatActionListener;
import listeners.WidgetActionListener;
import adapters.FormStorage;
import formatting.MessageTextBinder;
import images.ImageLoader;

public class InputCardHolder extends BaseMessageHolder implements TextWatcher {
    private LinearLayout inputContainer;
    private RelativeLayout submitContainer;
    private EditText inputField;
    private TextView errorText;
    private TextView footerText;
    private ImageView imageView;
    private ChatActionListener cardListener;
    private WidgetActionListener actionHandler;
    private FormStorage inputStateStore;

    public InputCardHolder(View view, ConstraintLayout layout, WidgetActionListener actionListener, FormStorage formStorage, ChatActionListener cardListener) {
        super(view);
        super.setMessageLayout(layout);
        actionHandler = actionListener;
        inputStateStore = formStorage;
        this.cardListener = cardListener;
        imageView = view.findViewById(R.id.input_card_image);
        inputField = view.findViewById(R.id.input_card_edit_text);
        inputField.setBackground(ColorUtils.createDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(inputField.getContext(), R.attr.input_border_color), ChatUtils.dpToPx(4.0f), 0, 0));
        inputField.setTypeface(ChatUtils.getRegularFont());
        inputContainer = view.findViewById(R.id.input_card_container);
        submitContainer = view.findViewById(R.id.input_card_submit);
        errorText = view.findViewById(R.id.input_card_error);
        errorText.setTypeface(ChatUtils.getRegularFont());
        footerText = view.findViewById(R.id.input_card_footer);
        footerText.setTypeface(ChatUtils.getRegularFont());
    }

    /**
     * With show true, data must be non-null because getInputCard is called on it. The first error
     * string from the card is preferred, falling back to a generic invalid-value message. If the
     * card has no input card, the error view becomes visible but keeps whatever text it already
     * held.
     */
    private void showError(boolean show, Message.Meta data) {
        if (show) {
            errorText.setVisibility(View.VISIBLE);
            if (data.getInputCard() != null) {
                List<String> errorList = data.getInputCard().getError();
                if (errorList != null && errorList.size() > 0) {
                    errorText.setText(String.valueOf(errorList.get(0)));
                } else {
                    errorText.setText(R.string.input_card_invalid_value);
                }
            }
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * bind calls setText on this field, which fires onTextChanged while the watcher is attached
     * and writes that text into the store. The caller uses this pair to decide when edits reach
     * the store.
     */
    public void detachTextWatcher() {
        inputField.removeTextChangedListener(this);
    }

    public void attachTextWatcher() {
        inputField.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change sends a fresh one-entry table holding the whole current text, not just the
        // changed part.
        Hashtable<String, String> table = new Hashtable<>();
        table.put("value", s.toString());
        inputStateStore.setFormValues(table);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the error until the next check, either in bind or on submit.
        errorText.setVisibility(View.GONE);
    }

    @Override
    public void bind(final SalesIQChat chat, final Message message) {
        super.bind(chat, message);
        MessageTextBinder.setMessageText(
                getMessageTextView(),
                message.getContent(),
                message,
                isIncoming(),
                !message.isLastMessage()
        );
        // showFooter stays false whenever the input row is shown.
        boolean showFooter = false;
        boolean noImage = false;

        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.load(imageView, message.getMeta().getDisplayCard().getImage(), 10f);
        } else {
            imageView.setVisibility(View.GONE);
            noImage = true;
        }

        // The click listener is set even when the image is hidden. It calls cardListener without a
        // null check, so a click requires a listener.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardListener.onCardImageClick(message);
            }
        });

        // Only the last message, in a chat whose status is 2, 6 or 5, gets an editable field.
        // Older cards, or chats in any other status, never show one.
        if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta() != null && message.getMeta().getInputCard() != null) {
            inputContainer.setVisibility(View.VISIBLE);
            inputField.setHint(message.getMeta().getInputCard().getPlaceholder());
            String savedValue = null;
            Hashtable<String, String> map = inputStateStore.getFormValues();
            if (map != null) {
                savedValue = map.get("value");
            }
            // A non-empty stored value wins over the card's preset, so text typed before a rebind
            // survives. For example, with "abc" stored and preset "x", the field shows "abc" with
            // the cursor at its end.
            if (savedValue != null && savedValue.length() > 0) {
                inputField.setText(savedValue);
                inputField.setSelection(inputField.getText().toString().length());
            } else {
                // With no stored text and no preset, the field is cleared, since a reused view may
                // still hold text from a previous card.
                if (message.getMeta().getInputCard().getValue() == null) {
                    inputField.setText(null);
                } else {
                    // The preset is also written to the store because the submit click reads only
                    // the store, never the field.
                    Hashtable<String, String> table = new Hashtable<>();
                    table.put("value", message.getMeta().getInputCard().getValue());
                    inputStateStore.setFormValues(table);
                    inputField.setText(message.getMeta().getInputCard().getValue());
                    inputField.setSelection(inputField.getText().toString().length());
                }
            }
            // Focus and keyboard are deferred with post to a later pass of the UI thread's queue,
            // after bind has returned.
            inputField.post(new Runnable() {
                @Override
                public void run() {
                    inputField.requestFocus();
                    LiveChatUtil.showKeyboard(inputField);
                }
            });

            // On bind, an empty or blank field shows no error, while non-empty text that
            // Patterns.WEB_URL rejects shows one. For example, "hello" shows the error.
            String value = inputField.getText().toString().trim();
            boolean showError = false;
            if (value.length() > 0 && !Patterns.WEB_URL.matcher(value).matches()) showError = true;
            showError(showError, message.getMeta());
            applyRoundedBackground(
                    submitContainer,
                    ChatUtils.dpToPx(3f),
                    R.attr.submit_button_color
            );

            submitContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String value = null;
                    Hashtable<String, String> map = inputStateStore.getFormValues();
                    if (map != null) {
                        value = map.get("value");
                    }
                    // The trimmed value is both checked against the pattern and sent.
                    if (value != null && value.trim().length() > 0 && Patterns.WEB_URL.matcher(value.trim()).matches()) {
                        actionHandler.onWidgetAction(value.trim(), Message.MessageType.WidgetInputUrl, value.trim(), null);
                        // Clearing the store after sending means a later rebind finds no saved
                        // text and falls back to the card's preset or an empty field.
                        inputStateStore.setFormValues(null);
                    } else {
                        // A missing, blank or non-URL value shows the error instead of sending,
                        // and the store is left unchanged.
                        showError(true, message.getMeta());
                    }
                }
            });
        } else {
            // The input row is hidden explicitly because a reused holder may have shown it for an
            // earlier last message.
            inputContainer.setVisibility(View.GONE);
            // The footer is shown only when there is neither an input row nor an image.
            showFooter = noImage;
        }
        updateFooter(message, showFooter, footerText);

    }
}
