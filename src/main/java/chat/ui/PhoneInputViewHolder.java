/*
 * Shows a chat message that carries a phone-number input card and collects a number together with
 * a country dialing code. bind either hides the input or fills it in one of three ways: from the
 * draft kept in the shared FormStorage under the keys "value" and "ccode", from the card's own
 * value and code, or as an empty field with a code detected from the network or the locale. While
 * attached, the holder's TextWatcher copies each edit into that storage, and the submit button
 * reads the storage rather than the field. A valid number is sent as "code number" and the draft
 * is cleared. The country code box opens a searchable dialog whose CountryAdapter writes the
 * chosen code back to both the label and the storage.
 */
package chat.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.CountryUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.state.ChatUtils;
import dialogs.DialogUtils;
import images.ImageLoader;
import listeners.ChatActionListener;
import listeners.WidgetActionListener;
import adapters.FormStorage;
import formatting.MessageTextBinder;
import countries.CountryInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

public class PhoneInputViewHolder extends BaseMessageHolder implements TextWatcher {
    private ImageView cardImage;
    private TextView timeText;
    private LinearLayout inputContainer;
    private LinearLayout countryLayout;
    private ImageView dropdownIcon;
    private TextView countryCodeText;
    private EditText inputField;
    private RelativeLayout submitLayout;
    private TextView errorText;
    /**
     * Receives the finished "code number" string when a valid submission is made.
     */
    private WidgetActionListener messageSender;
    /**
     * Draft shared across rebinds, holding the typed number under "value" and the dialing code
     * under "ccode"; it outlives this holder's views.
     */
    private FormStorage inputState;
    private ChatActionListener cardListener;

    /**
     * Looks up every child view once and applies the chat typeface and the themed 4dp input
     * border, so bind only has to set content and listeners.
     */
    public PhoneInputViewHolder(@NonNull View itemView, ConstraintLayout layout, WidgetActionListener messageSender, FormStorage formStorage, ChatActionListener listener) {
        super(itemView);
        super.setMessageLayout(layout);
        this.messageSender = messageSender;
        this.inputState = formStorage;
        this.cardListener = listener;

        cardImage = itemView.findViewById(R.id.cardImage);

        countryLayout = itemView.findViewById(R.id.countryCodeLayout);
        countryCodeText = itemView.findViewById(R.id.countryCodeText);
        countryCodeText.setTypeface(ChatUtils.typeface());
        dropdownIcon = itemView.findViewById(R.id.countryDropdownIcon);

        inputField = itemView.findViewById(R.id.phoneInput);
        inputField.setBackground(ColorUtils.createDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(inputField.getContext(), R.attr.inputBorderColor), ChatUtils.dpToPx(4), 0, 0));
        inputField.setTypeface(ChatUtils.typeface());
        inputContainer = itemView.findViewById(R.id.phoneInputContainer);
        submitLayout = itemView.findViewById(R.id.phoneSubmitButton);

        errorText = itemView.findViewById(R.id.phoneErrorText);
        errorText.setTypeface(ChatUtils.typeface());
        timeText = itemView.findViewById(R.id.timeText);
        timeText.setTypeface(ChatUtils.typeface());
    }

    /**
     * Tries the network country first, then the device locale, and turns the resulting ISO code
     * into a dialing code. Any exception is logged and leaves iso as it was, possibly null, before
     * the lookup.
     */
    private String detectCountryCode() {
        String iso = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) inputField.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
                iso = telephonyManager.getNetworkCountryIso();
            // getNetworkCountryIso gives an empty string rather than null when there is no network.
            if (iso == null || iso.isEmpty())
                iso = inputField.getContext().getResources().getConfiguration().locale.getCountry();
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return CountryUtils.getDialCode(iso);
    }

    /**
     * When show is true, prefers the first server-supplied error message on the input card and
     * falls back to the generic phone error string. The text is left untouched when the card is
     * absent.
     */
    private void updateError(boolean show, Message.Meta meta) {
        if (show) {
            errorText.setVisibility(View.VISIBLE);
            if (meta.getInputCard() != null) {
                List<String> errors = meta.getInputCard().getError();
                if (errors != null && errors.size() > 0) {
                    errorText.setText(String.valueOf(errors.get(0)));
                } else {
                    errorText.setText(R.string.phoneInputError);
                }
            }
        } else
            errorText.setVisibility(View.GONE);
    }

    /**
     * Detaching the watcher before the field is rebound or recycled keeps programmatic setText
     * calls from overwriting the stored draft.
     */
    public void unbindTextWatcher() {
        inputField.removeTextChangedListener(this);
    }

    public void bindTextWatcher() {
        inputField.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Every edit rewrites both keys, pairing the number with whatever code label is currently
     * shown. A missing table is created here, so the first keystroke starts a fresh draft.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Hashtable<String, String> values = inputState.getFormValues();
        if (values == null) {
            values = new Hashtable<>();
        }
        values.put("value", s.toString());
        values.put("ccode", countryCodeText.getText().toString());
        inputState.setFormValues(values);

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the error; it reappears only on the next bind check or failed submit.
        errorText.setVisibility(View.GONE);
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);

        MessageTextBinder.setMessageText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());

        dropdownIcon.setColorFilter(ColorUtils.getAttrColor(dropdownIcon.getContext(), R.attr.dropdownIconColor));

        // Tracks whether the card image is absent so the early-return footer can lay out for a
        // message with no image.
        boolean cardImageNotPresent = true;
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.load(cardImage, message.getMeta().getDisplayCard().getImage(), 10.0f);
            cardImageNotPresent = false;
        } else {
            cardImage.setVisibility(View.GONE);
        }

        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardListener.onCardImageClick(message);
            }
        });

        // The input appears only for the last message, in a chat whose status is 2, 5 or 6, and
        // only when the meta and input card exist. Every other case hides the input and stops
        // here, with no submit or country listeners set.
        if (!message.isLastMessage() || chat == null || (chat.getStatus() != 2 && chat.getStatus() != 6 && chat.getStatus() != 5) || message.getMeta() == null || message.getMeta().getInputCard() == null) {
            inputContainer.setVisibility(View.GONE);
            updateFooter(message, cardImageNotPresent, timeText);
            return;
        }

        inputContainer.setVisibility(View.VISIBLE);
        inputField.setHint(message.getMeta().getInputCard().getPlaceholder());
        String text = null;
        String code = null;
        // A stored draft with a non-empty number wins over the card's prefill, so text typed
        // before a rebind survives scrolling.
        Hashtable<String, String> storedValues = inputState.getFormValues();
        if (storedValues != null) {
            text = storedValues.get("value");
            code = storedValues.get("ccode");
        }
        // Taken once here as the dialog's initial list; searching replaces it inside the adapter.
        ArrayList<CountryInfo> countryItems = CountryUtils.getCountries();
        if (text != null && text.length() > 0) {
            inputField.setText(text);
            inputField.setSelection(inputField.getText().toString().length());
            countryCodeText.setText(code);
        } else if (message.getMeta() != null && message.getMeta().getInputCard() != null && (message.getMeta().getInputCard().getValue() != null || message.getMeta().getInputCard().getCountryCode() != null)) {
            Hashtable<String, String> userData = new Hashtable<>();
            String value = message.getMeta().getInputCard().getValue();
            // Example: a value "+91 98765 43210" with country code "+91" becomes " 98765 43210".
            // Only the first occurrence of the code is removed.
            if (value != null) {
                // the stored number must not repeat the country code
                if (message.getMeta().getInputCard().getCountryCode() != null && value.contains(message.getMeta().getInputCard().getCountryCode())) {
                    value = value.replaceFirst(Pattern.quote(message.getMeta().getInputCard().getCountryCode()), "");
                }
                userData.put("value", value);
            }
            // In the card-prefill branch, both keys are written to storage before the field is
            // set, so submit works even if the user never types.
            String countryCode;
            if (message.getMeta().getInputCard().getCountryCode() != null) {
                userData.put("ccode", message.getMeta().getInputCard().getCountryCode());
                countryCode = message.getMeta().getInputCard().getCountryCode();
            } else {
                // Without a card code the detected code is stored, so the prefilled number can be
                // submitted as it is.
                countryCode = detectCountryCode();
                userData.put("ccode", countryCode);
            }
            inputState.setFormValues(userData);
            inputField.setText(value);
            inputField.setSelection(inputField.getText().toString().length());
            countryCodeText.setText(countryCode);
        } else {
            inputField.setText(null);
            countryCodeText.setText(detectCountryCode());
        }
        // Posted so that focus and the keyboard are requested after the view is attached and laid
        // out, not during binding.
        inputField.post(new Runnable() {
            @Override
            public void run() {
                inputField.requestFocus();
                LiveChatUtil.showKeyboard(inputField);
            }
        });
        // Checks only the number shown in the field, without the code, so a restored or prefilled
        // value that does not look like a phone number is flagged at once. An empty field yields
        // no error.
        String number = inputField.getText().toString().trim();
        boolean hasError = number.length() > 0;
        if (hasError) {
            // Accepts an optional prefix of "+" and one to three digits, then either a 3-3-4/5
            // grouping with optional separators, parentheses and an " x123" extension, or a plain
            // run of 8 to 11 digits. For example, "98765" fails both forms.
            Pattern pattern = Pattern.compile("((?:\\+?\\d{1,3}[-. ]*)?(?:[(]?\\d{3}[-. )]*\\d{3}[-. ]*\\d{4,5}(?: *x\\d+)?|\\d{8,11}))");
            hasError = !pattern.matcher(number).matches();
        }
        updateError(hasError, message.getMeta());
        // The backgrounds are reapplied on every bind with a 3dp radius and themed colours,
        // replacing the border set in the constructor.
        applyRoundedBackground(submitLayout, ChatUtils.dpToPx(3), R.attr.submitBackgroundColor);
        applyRoundedBackground(inputField, ChatUtils.dpToPx(3), R.attr.inputBorderColor);
        applyRoundedBackground(countryLayout, ChatUtils.dpToPx(3), R.attr.inputBorderColor);
        // Reads the draft from storage rather than the EditText, so the code and number validated
        // are the ones the watcher and the country picker recorded.
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = null;
                String code = null;
                Hashtable<String, String> storedValues = inputState.getFormValues();
                if (storedValues != null) {
                    text = storedValues.get("value");
                    code = storedValues.get("ccode");
                }
                // Validates code and number joined without a space. For example, "+91" and
                // "9876543210" become "+919876543210": "+91" matches the prefix and the ten digits
                // match the 3-3-4 grouping. A missing code or a blank number fails outright.
                if (text == null || text.trim().length() <= 0 || code == null
                        || !Pattern.compile("((?:\\+?\\d{1,3}[-. ]*)?(?:[(]?\\d{3}[-. )]*\\d{3}[-. ]*\\d{4,5}(?: *x\\d+)?|\\d{8,11}))").matcher(code.trim() + text.trim()).matches()) {
                    updateError(true, message.getMeta());
                } else {
                    // For example, "+91 9876543210" is passed both as the displayed text and as
                    // the widget value.
                    String content = code.trim() + " " + text.trim();

                    messageSender.onWidgetAction(content, Message.MessageType.WidgetInputTelephone, content, null);

                    // Clearing the draft means the next bind starts again from the card or from
                    // detection instead of the submitted number.
                    inputState.setFormValues(null);
                }
            }
        });
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts the view's context to AppCompatActivity, so this holder must be hosted
                // directly in such an activity or the click throws a ClassCastException.
                AlertDialog.Builder builder = DialogUtils.createDialogBuilder((AppCompatActivity) v.getContext());

                View rootView = ((AppCompatActivity) v.getContext()).getLayoutInflater().inflate(R.layout.countryPickerDialog, null);
                builder.setView(rootView);

                EditText search = rootView.findViewById(R.id.countrySearchInput);
                search.setTypeface(ChatUtils.typeface());
                search.requestFocus();
                RecyclerView countryList = rootView.findViewById(R.id.countryList);

                AlertDialog dialog = builder.create();
                // The dialog is created before the adapter so the selection callback can capture
                // and dismiss it. Selection updates only the code, leaving any stored number in
                // place.
                final CountryAdapter adapter = new CountryAdapter(countryItems, new OnCountrySelectedListener() {
                    @Override
                    public void onCountrySelected(CountryInfo country) {
                        countryCodeText.setText(country.getDialCode());
                        Hashtable<String, String> storedValues = inputState.getFormValues();
                        if (storedValues == null) {
                            storedValues = new Hashtable<>();
                        }
                        // A missing draft is created so that a code chosen before any typing is
                        // still recorded.
                        storedValues.put("ccode", country.getDialCode());
                        inputState.setFormValues(storedValues);
                        dialog.dismiss();
                    }
                });
                countryList.setAdapter(adapter);
                countryList.setHasFixedSize(true);
                countryList.setLayoutManager(new LinearLayoutManager(v.getContext()));
                // Re-filters on every change of the search text.
                search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Blank or whitespace-only input restores the full country list; otherwise
                        // the trimmed query is searched.
                        if (s.toString().trim().length() > 0) {
                            adapter.setItems(CountryUtils.searchCountries(s.toString().trim()));
                        } else {
                            adapter.setItems(CountryUtils.getCountries());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // Anchors the dialog window to the top of the screen; the attributes are set
                // before show so the first display already uses them.
                WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
                windowParams.gravity = Gravity.TOP;
                dialog.getWindow().setAttributes(windowParams);
                dialog.show();
                // Forces the soft keyboard open after the dialog is shown, so the search field,
                // which asked for focus earlier, can be typed into at once.
                InputMethodManager inputMethodManager = (InputMethodManager) countryCodeText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        updateFooter(message, false, timeText);
    }

    /**
     * Callback from a tapped country row back to the picker logic in bind.
     */
    interface OnCountrySelectedListener {
        void onCountrySelected(CountryInfo country);
    }

    /**
     * Inner, non-static adapter holding the country list currently shown in the picker, either the
     * full list or the last search result.
     */
    class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

        ArrayList<CountryInfo> items;
        OnCountrySelectedListener listener;

        CountryAdapter(ArrayList<CountryInfo> items, OnCountrySelectedListener listener) {
            this.items = items;
            this.listener = listener;
        }


        @Override
        public void onBindViewHolder(@NonNull final CountryViewHolder holder, int position) {
            final CountryInfo item = items.get(position);
            // Rows read as "Name (dialCode)", and tapping a row hands its CountryInfo to the
            // listener.
            holder.nameText.setText(item.getName() + " (" + item.getDialCode() + ")");
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCountrySelected(item);
                }
            });
        }

        @NonNull
        @Override
        public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CountryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.countryListItem, parent, false));
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so a search that yields null shows no rows instead of
            // crashing.
            return items == null ? 0 : items.size();
        }

        /**
         * Swaps in a new list and redraws every row.
         */
        public void setItems(ArrayList<CountryInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Applies the typeface and the themed list text colour once, when the row is created, so
         * binding only sets the label and the click listener.
         */
        public class CountryViewHolder extends RecyclerView.ViewHolder {

            LinearLayout container;
            TextView nameText;

            public CountryViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.countryItemLayout);
                nameText = itemView.findViewById(R.id.countryItemName);
                nameText.setTypeface(ChatUtils.typeface());
                nameText.setTextColor(ColorUtils.getAttrColor(nameText.getContext(), R.attr.listItemTextColor));
            }
        }
    }
}
