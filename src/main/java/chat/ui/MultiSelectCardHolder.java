/*
 * Renders a chat message whose metadata can carry a display image and a dropdown input card, and
 * lets the user pick one or several options in a dialog before sending them. bind decides whether
 * the image and the dropdown show, and reads the card's options, selection limits and any option
 * flagged as selected. Tapping the dropdown opens showSelectionDialog. The dialog, its
 * OptionsAdapter rows, the selected-value chips and the search box share the holder's
 * selectedValues list and preselectedValue field, and every change goes through one
 * SelectionListener that redraws the chips. Submitting checks the minimum count and hands the
 * joined labels and a JSON copy of the values to the WidgetActionListener.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.ui.customviews.FlowLayout;
import com.zoho.livechat.android.utils.ColorUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;

import app.livechat.state.ChatUtils;

import dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import listeners.ChatActionListener;
import listeners.WidgetActionListener;

import images.ImageLoader;
import formatting.MessageTextBinder;
import core.GsonUtil;

public class MultiSelectCardHolder extends BaseMessageHolder {

    private ImageView displayImage;
    private LinearLayout inputContainer;
    private TextView footerView,placeholderView;
    private RelativeLayout selectContainer;
    /**
     * Options of the current input card; reassigned in bind and left null when the card has none,
     * a case filterOptions and getItemCount both accept.
     */
    private JsonArray options = new JsonArray();
    /**
     * Working selection shared by the dialog, the adapter rows and the chips; emptied when a
     * dialog opens, on submit and on cancel, so it never outlives one dialog.
     */
    private ArrayList<Message.RespondedMessage.Value> selectedValues = new ArrayList<>();
    private WidgetActionListener submitListener;
    /**
     * Recreated for every dialog; notifyOptionsChanged and the row handlers use whichever adapter
     * was created last.
     */
    OptionsAdapter optionsAdapter = null;
    private String selectLabel;
    /**
     * When false the rows act as a single choice: picking one replaces any earlier pick.
     */
    boolean multiple = true;
    /**
     * Zero means no upper limit; otherwise adding stops once the list holds exactly this many
     * values.
     */
    int maxSelection = 0;
    /**
     * Checked only on submit, where a list with at least one but fewer than this many values is
     * refused with a toast.
     */
    int minSelection = 0;
    private ImageView arrowIcon;
    private ChatActionListener actionListener;
    /**
     * Option flagged as selected in the card data; while it is non-null the selection listener
     * adds it back to the list, so each deselect path sets it to null first.
     */
    Message.RespondedMessage.Value preselectedValue = null;

    /**
     * Looks up the child views once and applies fixed styling, a rounded 4dp placeholder
     * background and an arrow tint, so bind only has to set content.
     */
    public MultiSelectCardHolder(View view, ConstraintLayout container, WidgetActionListener submitListener, ChatActionListener actionListener) {
        super(view);
        setMessageLayout(container);
        this.actionListener = actionListener;
        this.submitListener = submitListener;
        displayImage = view.findViewById(R.id.card_image);
        placeholderView = view.findViewById(R.id.dropdown_placeholder);
        placeholderView.setBackground(ColorUtils.createDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(placeholderView.getContext(), R.attr.placeholder_background), ChatUtils.dpToPx(4), 0, 0));
        placeholderView.setTypeface(ChatUtils.getRegularFont());
        inputContainer = view.findViewById(R.id.dropdown_container);
        selectContainer = view.findViewById(R.id.dropdown_select_container);
        arrowIcon = view.findViewById(R.id.dropdown_arrow);
        arrowIcon.setColorFilter(ColorUtils.getAttrColor(arrowIcon.getContext(), R.attr.dropdown_arrow_color), PorterDuff.Mode.SRC_ATOP);
        footerView = view.findViewById(R.id.footer_text);
        footerView.setTypeface(ChatUtils.getRegularFont());
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        // The footer flag starts true; showing the image or the dropdown turns it off before
        // updateFooter reads it.
        boolean isFooterVisible = true;
        MessageTextBinder.setMessageText(getMessageTextView(), message.getContent(), message, true, !message.isLastMessage());
        // The image shows only when meta, its display card and the image are all present.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            displayImage.setVisibility(View.VISIBLE);
            ImageLoader.load(displayImage, message.getMeta().getDisplayCard().getImage(), 10);
            isFooterVisible = false;
        } else {
            displayImage.setVisibility(View.GONE);
        }
        // A gone view receives no taps, so this listener only matters when the image is visible.
        displayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onCardImageClick(message);
            }
        });


        // The dropdown is offered only on the chat's last message, when the card exists and the
        // chat status is 2, 5 or 6; older cards in the list show no dropdown.
        boolean showInput = message.isLastMessage() && message.getMeta() != null && message.getMeta().getInputCard() != null && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5);
        if (showInput) {
            inputContainer.setVisibility(View.VISIBLE);
            placeholderView.setText(message.getMeta().getInputCard().getPlaceholder());
            // A card without options leaves options null, and the dialog then lists no rows.
            options = message.getMeta().getInputCard() != null && message.getMeta().getInputCard().getOptions() != null ? message.getMeta().getInputCard().getOptions().getAsJsonArray() : null;
            // A reused holder must not carry the previous card's preselection.
            preselectedValue = null;
            if (options != null) {
                for (int i = 0; i < options.size(); i++) {
                    JsonElement jsonElement = options.get(i);
                    if (jsonElement.isJsonObject()) {
                        JsonObject obj = jsonElement.getAsJsonObject();
                        // A preselected option becomes preselectedValue. If several are flagged, the
                        // last one in array order wins.
                        if (obj.has("selected") && Boolean.TRUE.equals(obj.get("selected").getAsBoolean())) {
                            preselectedValue = parseRespondedValue(obj);
                        }
                    }
                }
            }
            // A null isMultiple counts as single choice.
            multiple = message.getMeta().getInputCard().isMultiple() != null && Boolean.TRUE.equals(message.getMeta().getInputCard().isMultiple());
            maxSelection = message.getMeta().getInputCard().getMaximumSelection();
            minSelection = message.getMeta().getInputCard().getMinimumSelection();
            selectLabel = message.getMeta().getInputCard().getSelectLabel();
            // The dialog gets the value as it was at bind time, not later changes to the
            // preselectedValue field.
            Message.RespondedMessage.Value preselected = preselectedValue;
            View.OnClickListener onClickListener = view -> showSelectionDialog(preselected, view);
            inputContainer.setOnClickListener(onClickListener);
            selectContainer.setOnClickListener(onClickListener);
            // While the dropdown input is shown the footer is bound as if an image were present
            isFooterVisible = false;
        } else {
            inputContainer.setVisibility(View.GONE);
        }
        updateFooter(message, isFooterVisible, footerView);
    }

    /**
     * Builds a Value from an option's value and label; both keys are expected, and a JSON null
     * label becomes a null label.
     */
    private Message.RespondedMessage.Value parseRespondedValue(JsonObject selectedObject) {
        return new Message.RespondedMessage.Value(selectedObject.get("value").getAsString(), selectedObject.get("label").isJsonNull() ? null : selectedObject.get("label").getAsString());
    }

    /**
     * Opens a dialog over the current options, seeded with the bind-time preselection when its
     * label is non-empty.
     */
    private void showSelectionDialog(Message.RespondedMessage.Value preselectedValue, View view) {
        // Starts from an empty selection, dropping anything left by an earlier dialog.
        selectedValues.clear();
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(view.getContext());
        // The cast requires the holder's view to live in an AppCompatActivity.
        android.view.LayoutInflater inflater = ((AppCompatActivity) view.getContext()).getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dropdown_dialog, null);
        builder.setView(dialogView);
        final View selectContainer = dialogView.findViewById(R.id.select_hint_container);
        final FlowLayout valueContainer = dialogView.findViewById(R.id.selected_values_layout);
        final TextView submitButton = dialogView.findViewById(R.id.submit_button);
        // A null or empty label keeps the button's layout text.
        if (selectLabel != null && selectLabel.length() > 0) {
            submitButton.setText(selectLabel);
        }
        submitButton.setTypeface(ChatUtils.getMediumTypeface());
        // The tertiary color marks the submit button as idle until the listener finds at least one
        // value and switches it to the accent color.
        submitButton.setTextColor(ColorUtils.getAttrColor(submitButton.getContext(), android.R.attr.textColorTertiary));
        final TextView cancelButton = dialogView.findViewById(R.id.cancel_button);
        cancelButton.setTypeface(ChatUtils.getMediumTypeface());
        cancelButton.setTextColor(ColorUtils.getAttrColor(cancelButton.getContext(), android.R.attr.textColorTertiary));
        cancelButton.setPadding(BaseMessageHolder.getHorizontalPadding(), BaseMessageHolder.getVerticalPadding(), BaseMessageHolder.getHorizontalPadding(), BaseMessageHolder.getVerticalPadding());
        submitButton.setPadding(BaseMessageHolder.getHorizontalPadding(), BaseMessageHolder.getVerticalPadding(), BaseMessageHolder.getHorizontalPadding(), BaseMessageHolder.getVerticalPadding());

        LiveChatUtil.applySelectableItemBackground(cancelButton);
        LiveChatUtil.applySelectableItemBackground(submitButton);
        EditText searchView = dialogView.findViewById(R.id.search_edit_text);
        searchView.setTypeface(ChatUtils.getRegularFont());
        RelativeLayout searchBox = dialogView.findViewById(R.id.search_box);
        searchBox.getBackground().setColorFilter(ColorUtils.getAttrColor(searchBox.getContext(), R.attr.input_background), PorterDuff.Mode.SRC_ATOP);
        TextView noMatchResult = dialogView.findViewById(R.id.no_match_text);
        // The no-match text starts hidden and is only shown by the search watcher.
        noMatchResult.setVisibility(View.GONE);
        RecyclerView optionsRecyclerView = dialogView.findViewById(R.id.options_list);
        final AlertDialog alertDialog = builder.create();

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        }
        // The contains check keeps the seed from being added twice.
        if (preselectedValue != null && preselectedValue.getLabel() != null && preselectedValue.getLabel().length() > 0 && !selectedValues.contains(preselectedValue)) {
            selectedValues.add(preselectedValue);
        }
        // Rebuilds the chips of the selected values whenever the selection changes
        optionsAdapter = new OptionsAdapter(options, (selectedValues, listener) -> {
            // Each call starts from the empty state, with the hint shown, the chips hidden, the
            // submit idle and no chips, and then redraws from the list, so repeated calls never
            // stack chips.
            selectContainer.setVisibility(View.VISIBLE);
            valueContainer.setVisibility(View.GONE);
            submitButton.setTextColor(ColorUtils.getAttrColor(submitButton.getContext(), android.R.attr.textColorTertiary));
            valueContainer.removeAllViews();
            // Reads the field, not the bind-time copy, so a preselection cleared by a deselect
            // stays out of the list.
            Message.RespondedMessage.Value currentPreselectedValue = this.preselectedValue;
            // A preselection that is still set but missing from the list is put back before any
            // chip is drawn.
            if (currentPreselectedValue != null && currentPreselectedValue.getLabel() != null && currentPreselectedValue.getLabel().length() > 0 && !selectedValues.contains(currentPreselectedValue)) {
                selectedValues.add(currentPreselectedValue);
                submitButton.setTextColor(ColorUtils.getAttrColor(submitButton.getContext(), R.attr.accent_color));
                // This chip is cleared again by the removeAllViews at the start of the nested call
                // below, so the chips built in the loop are the ones left on screen.
                View selectedView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.selected_value_chip, null);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout selectedContainer = selectedView.findViewById(R.id.chip_container);
                selectedContainer.setLayoutParams(layoutParams);
                selectedContainer.setBackground(ColorUtils.createDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(selectedContainer.getContext(), R.attr.input_background), ChatUtils.dpToPx(20), ChatUtils.dpToPx(1.5f), ColorUtils.getAttrColor(selectedContainer.getContext(), R.attr.chip_stroke_color)));
                ImageView removeValue = selectedView.findViewById(R.id.chip_remove);
                removeValue.setColorFilter(ColorUtils.getAttrColor(removeValue.getContext(), R.attr.chip_remove_icon_color));
                TextView valueTextView = selectedView.findViewById(R.id.chip_text);
                valueTextView.setTextColor(ColorUtils.getAttrColor(valueTextView.getContext(), android.R.attr.textColorPrimary));
                valueTextView.setTypeface(ChatUtils.getRegularFont());
                valueTextView.setText(currentPreselectedValue.getLabel());
                selectContainer.setVisibility(View.INVISIBLE);
                valueContainer.setVisibility(View.VISIBLE);
                valueContainer.addView(selectedView);

                removeValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifyOptionsChanged();
                        if (!selectedValues.contains(currentPreselectedValue)) {
                            selectedValues.add(currentPreselectedValue);
                        } else {
                            selectedValues.remove(currentPreselectedValue);
                        }
                        if (selectedValues.isEmpty()) {
                            MultiSelectCardHolder.this.preselectedValue = null;
                        }
                    }
                });
                listener.onSelectionChanged(selectedValues, listener);
                // The nested call has built every chip, the restored one included.
                return;
            }
            // Draws one chip per selected value, in list order; any value present turns the submit
            // button to the accent color.
            for (int i = 0; i < selectedValues.size(); i++) {
                submitButton.setTextColor(ColorUtils.getAttrColor(submitButton.getContext(), R.attr.accent_color));
                View selectedView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.selected_value_chip, null);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout selectedContainer = selectedView.findViewById(R.id.chip_container);
                selectedContainer.setLayoutParams(layoutParams);
                selectedContainer.setBackground(ColorUtils.createDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(selectedContainer.getContext(), R.attr.input_background), ChatUtils.dpToPx(20), ChatUtils.dpToPx(1.5f), ColorUtils.getAttrColor(selectedContainer.getContext(), R.attr.chip_stroke_color)));
                ImageView removeValue = selectedView.findViewById(R.id.chip_remove);
                removeValue.setColorFilter(ColorUtils.getAttrColor(removeValue.getContext(), R.attr.chip_remove_icon_color));
                TextView valueTextView = selectedView.findViewById(R.id.chip_text);
                valueTextView.setTextColor(ColorUtils.getAttrColor(valueTextView.getContext(), android.R.attr.textColorPrimary));
                valueTextView.setTypeface(ChatUtils.getRegularFont());
                valueTextView.setText(selectedValues.get(i).getLabel());
                selectContainer.setVisibility(View.INVISIBLE);
                valueContainer.setVisibility(View.VISIBLE);
                valueContainer.addView(selectedView);
                // The chip keeps its list index; chips are rebuilt after every change, so the
                // index still matches the list when the chip is tapped.
                int chipIndex = i;
                removeValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // notifyDataSetChanged only schedules a rebind, so the rows redraw on a
                        // later layout pass and see the list after the removal below.
                        notifyOptionsChanged();
                        Message.RespondedMessage.Value chipValue = selectedValues.get(chipIndex);
                        // The value was read from the list, so this takes the remove branch;
                        // removing the preselected value or the last value also clears
                        // preselectedValue so the listener does not add it back.
                        if (!selectedValues.contains(chipValue)) {
                            selectedValues.add(chipValue);
                        } else {
                            selectedValues.remove(chipValue);
                        }
                        if (selectedValues.isEmpty() || chipValue.equals(MultiSelectCardHolder.this.preselectedValue)) {
                            MultiSelectCardHolder.this.preselectedValue = null;
                        }
                        // Redraws the chips from the shortened list.
                        listener.onSelectionChanged(selectedValues, listener);
                    }
                });
            }
        });
        optionsRecyclerView.setAdapter(optionsAdapter);
        optionsRecyclerView.setHasFixedSize(true);
        optionsRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input counts as empty and restores the full list; otherwise the
                // rows become the case-insensitive matches and the no-match text shows when there
                // are none.
                if (s.toString().trim().length() > 0) {
                    noMatchResult.setVisibility((filterOptions(s, options).size() == 0) ? View.VISIBLE : View.GONE);
                    optionsAdapter.updateOptions(filterOptions(s, options));
                } else {
                    optionsAdapter.updateOptions(options);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty list goes to notifyMinimumSelection; a non-empty one below minSelection
                // gets a toast, e.g. with minSelection 2 and one value picked the dialog stays
                // open.
                if (selectedValues.size() > 0) {
                    if (selectedValues.size() < minSelection) {
                        Toast.makeText(MultiSelectCardHolder.this.itemView.getContext(), itemView.getContext().getString(R.string.min_selection_message, minSelection), Toast.LENGTH_SHORT).show();
                    } else {
                        alertDialog.dismiss();
                        // Sends the labels joined by a comma and a space, e.g. Red and Blue become
                        // "Red, Blue", with the Gson JSON of the selected values as the widget
                        // response.
                        submitListener.onWidgetAction(TextUtils.join(", ", Message.RespondedMessage.Value.getLabels(selectedValues)), Message.MessageType.WidgetInputDropdown, GsonUtil.getGson().toJson(selectedValues), null);
                        selectedValues.clear();
                    }
                } else {
                    notifyMinimumSelection(minSelection);
                }
            }
        });

        // Cancelling discards the picks, but changes to preselectedValue made while the dialog was
        // open stay in place.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedValues.clear();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();

        // Sized after show to the screen width and height, each less 50dp.
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setLayout(ChatUtils.getScreenWidth() - ChatUtils.dpToPx(50), ChatUtils.getScreenHeight() - ChatUtils.dpToPx(50));
    }

    /**
     * Needs an adapter from an earlier showSelectionDialog call; only chip remove handlers, which
     * exist only inside a dialog, call it.
     */
    private void notifyOptionsChanged() {
        optionsAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the object options whose non-null label contains the search text, ignoring case;
     * Pattern.quote makes the text literal, so "a.b" matches "A.B" but not "axb". Non-object
     * elements and options without a label are dropped, and a null array gives an empty result.
     */
    public JsonArray filterOptions(CharSequence searchValue, JsonArray options) {
        JsonArray filteredOptions = new JsonArray();
        if (options == null) return filteredOptions;
        for (int i = 0; i < options.size(); i++) {
            JsonElement jsonElement = options.get(i);
            if (jsonElement.isJsonObject()) {
                JsonObject obj = jsonElement.getAsJsonObject();
                if (obj.get("label") != null && !obj.get("label").isJsonNull() && Pattern.compile(Pattern.quote(searchValue.toString()), Pattern.CASE_INSENSITIVE).matcher(obj.get("label").getAsString()).find()) {
                    filteredOptions.add(obj);
                }
            }
        }
        return filteredOptions;
    }

    /**
     * Receives the current selection and the listener itself, so a handler can pass the same
     * listener on and trigger a redraw again from inside a redraw.
     */
    interface SelectionListener {

        void onSelectionChanged(ArrayList<Message.RespondedMessage.Value> values, SelectionListener listener);

    }

    /**
     * Shows one checkbox row per option; a row's checked state is worked out from selectedValues
     * on each bind and is not stored in the adapter.
     */
    class OptionsAdapter extends RecyclerView.Adapter<MultiSelectCardHolder.OptionsAdapter.OptionViewHolder> {

        /**
         * Either the full options array or a filtered copy set through updateOptions.
         */
        JsonArray options;
        SelectionListener listener;

        OptionsAdapter(JsonArray options, SelectionListener listener) {
            this.options = options;
            this.listener = listener;
        }

        @Override
        public MultiSelectCardHolder.OptionsAdapter.OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dropdown_option_item, parent, false);
            return new MultiSelectCardHolder.OptionsAdapter.OptionViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(MultiSelectCardHolder.OptionsAdapter.OptionViewHolder holder, int position) {
            // Only object elements are bound; the label key must exist, and a JSON null label
            // shows as empty text.
            JsonElement jsonElement = options.get(position);
            if (jsonElement.isJsonObject()) {
                JsonObject obj = jsonElement.getAsJsonObject();
                String label = !obj.get("label").isJsonNull() ? obj.get("label").getAsString() : null;
                Message.RespondedMessage.Value optionValue = parseRespondedValue(obj);
                holder.labelView.setText(label);
                // A checked row also fires the listener, so binding a selected row, such as the
                // seeded preselection, draws the chips when the dialog first lays out its rows.
                if (!selectedValues.contains(optionValue)) {
                    holder.checkBox.setChecked(false);
                } else {
                    holder.checkBox.setChecked(true);
                    listener.onSelectionChanged(selectedValues, listener);
                }
                // Row taps and checkbox taps follow the same rules; the checkbox version differs
                // only because the checkbox has already toggled itself before its listener runs.
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In multiple mode a tap toggles this value alone; with maxSelection 3 and
                        // three values chosen, a fourth tap only shows the limit toast.
                        if (multiple) {
                            if (!selectedValues.contains(optionValue)) {
                                if (maxSelection != 0 && selectedValues.size() == maxSelection) {
                                    Toast.makeText(holder.container.getContext(), R.string.max_selection_reached, Toast.LENGTH_SHORT).show();
                                } else {
                                    holder.checkBox.setChecked(true);
                                    selectedValues.add(optionValue);
                                }
                            } else {
                                holder.checkBox.setChecked(false);
                                selectedValues.remove(optionValue);
                                // Clearing a preselection whose label matches, ignoring case,
                                // stops the listener from adding back the value just removed.
                                if (MultiSelectCardHolder.this.preselectedValue != null && MultiSelectCardHolder.this.preselectedValue.getLabel() != null && MultiSelectCardHolder.this.preselectedValue.getLabel().equalsIgnoreCase(label)) {
                                    MultiSelectCardHolder.this.preselectedValue = null;
                                }
                            }
                        } else {
                            // Single choice: the preselection is dropped, then the tapped value
                            // replaces the whole selection, or empties it if it was the chosen
                            // one; the full refresh unchecks the row that lost its pick.
                            MultiSelectCardHolder.this.preselectedValue = null;
                            if (!selectedValues.contains(optionValue)) {
                                selectedValues.clear();
                                selectedValues.add(optionValue);
                                holder.checkBox.setChecked(true);
                            } else {
                                selectedValues.clear();
                                holder.checkBox.setChecked(false);
                            }
                            optionsAdapter.notifyDataSetChanged();
                        }
                        // Redraws the chips after every tap, including one refused by the limit.
                        listener.onSelectionChanged(selectedValues, listener);
                    }
                });
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (multiple) {
                            if (!selectedValues.contains(optionValue)) {
                                if (maxSelection != 0 && selectedValues.size() == maxSelection) {
                                    Toast.makeText(holder.container.getContext(), R.string.max_selection_reached, Toast.LENGTH_SHORT).show();
                                    // The checkbox turned itself on when tapped, so a refused add
                                    // must uncheck it again.
                                    holder.checkBox.setChecked(false);
                                } else {
                                    holder.checkBox.setChecked(true);
                                    selectedValues.add(optionValue);
                                }
                            } else {
                                holder.checkBox.setChecked(false);
                                selectedValues.remove(optionValue);
                                if (MultiSelectCardHolder.this.preselectedValue != null && MultiSelectCardHolder.this.preselectedValue.getLabel() != null && MultiSelectCardHolder.this.preselectedValue.getLabel().equalsIgnoreCase(label)) {
                                    MultiSelectCardHolder.this.preselectedValue = null;
                                }
                            }
                        } else {
                            MultiSelectCardHolder.this.preselectedValue = null;
                            if (!selectedValues.contains(optionValue)) {
                                selectedValues.clear();
                                selectedValues.add(optionValue);
                                holder.checkBox.setChecked(true);
                            } else {
                                selectedValues.clear();
                                holder.checkBox.setChecked(false);
                                if (MultiSelectCardHolder.this.preselectedValue != null && MultiSelectCardHolder.this.preselectedValue.getLabel() != null && MultiSelectCardHolder.this.preselectedValue.getLabel().equalsIgnoreCase(label)) {
                                    MultiSelectCardHolder.this.preselectedValue = null;
                                }
                            }
                            optionsAdapter.notifyDataSetChanged();
                        }
                        listener.onSelectionChanged(selectedValues, listener);
                    }
                });
            }
        }

        /**
         * Swaps the backing array without touching selectedValues, so picks hidden by a search
         * stay selected and keep their chips.
         */
        public void updateOptions(JsonArray updatedOptions) {
            options = updatedOptions;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null options array shows an empty list.
            return options == null ? 0 : options.size();
        }

        /**
         * Holds a row's views and gives the label its font and color once per created row.
         */
        public class OptionViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout container;
            TextView labelView;
            AppCompatCheckBox checkBox;

            public OptionViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.option_container);
                checkBox = view.findViewById(R.id.option_checkbox);
                labelView = view.findViewById(R.id.option_label);
                labelView.setTypeface(ChatUtils.getRegularFont());
                labelView.setTextColor(ColorUtils.getAttrColor(labelView.getContext(), R.attr.option_text_color));
            }
        }

    }

}
