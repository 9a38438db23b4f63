/*
 * Binds a chat message that carries a slider card: the message text, an optional image and, for
 * the last message of a chat in status 2, 5 or 6, either a single slider or a two-thumb range
 * slider, chosen by the message type given to the constructor. Both sliders run over positions 0
 * to n-1 of the input card's values list in steps of 1. A slider position is therefore an index
 * into that list, not the value itself. The static singleSliderChanged and rangeSliderChanged
 * forward to private handlers that only refresh the value label. The Send button turns the current
 * positions back into list entries and hands them to the widget action listener. The labels and
 * Send look up the list through getMessage(), so they act on the message from the latest bind.
 */
package chat.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.domain.entities.Message.MessageType;
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.state.ChatUtils;

import images.ImageLoader;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import adapters.FormStorage;
import formatting.MessageTextBinder;
import listeners.ChatActionListener;
import listeners.WidgetActionListener;
import helpers.ListUtils;
import drawing.ViewUtils;
import core.GsonUtil;

public class SliderHolder extends BaseMessageHolder {
    private ChatActionListener cardClickListener;
    /**
     * Set at construction: WidgetSlider selects the single slider, and any other type selects the
     * range slider.
     */
    private MessageType messageType;
    private ConstraintLayout cardLayout;
    private ImageView imageView;
    private Slider singleSlider;
    private RangeSlider rangeSlider;
    private RelativeLayout sliderLayout;
    private TextView valueText;
    private TextView minText;
    private TextView maxText;
    private TextView sendButtonText;
    private TextView statusText;
    private LinearLayout sendButton;
    private LinearLayout sliderContainer;

    /**
     * Forwards a single-slider change to the given holder's private handler.
     */
    public static void singleSliderChanged(SliderHolder holder, Slider slider, float value, boolean fromUser) {
        holder.onSingleValueChanged(slider, value, fromUser);
    }

    /**
     * Forwards a range-slider change to the given holder's private handler.
     */
    public  static void rangeSliderChanged(SliderHolder holder, RangeSlider rangeSlider, float value, boolean fromUser) {
        holder.onRangeValuesChanged(rangeSlider, value, fromUser);
    }

    public SliderHolder(View view, ConstraintLayout mainCl, WidgetActionListener actionListener, MessageType msgType, ChatActionListener chatActionListener) {
        super(view);
        setMessageLayout(mainCl);
        super.setWidgetActionListener(actionListener);
        messageType = msgType;
        this.cardClickListener= chatActionListener;
        cardLayout = view.findViewById(R.id.sliderCardLayout);
        cardLayout.setOnClickListener(null); // The card itself takes no clicks; the image handles them
        imageView = view.findViewById(R.id.cardImage);
        sliderContainer = view.findViewById(R.id.sliderContainer);
        sendButton = view.findViewById(R.id.sendButton);
        sendButtonText = view.findViewById(R.id.sendButtonText);
        // SRC_ATOP tints the button's existing background with the theme's inputColor and keeps
        // its shape.
        sendButton.getBackground().setColorFilter(ColorUtils.getAttrColor(sendButton.getContext(), R.attr.inputColor), PorterDuff.Mode.SRC_ATOP);
        sendButtonText.setTypeface(ChatUtils.getMediumTypeface());
        sendButtonText.setText(R.string.sendLabel);
        sendButtonText.setTextColor(ColorUtils.getTextColor(sendButtonText.getContext()));
        singleSlider = view.findViewById(R.id.singleSlider);
        rangeSlider = view.findViewById(R.id.rangeSlider);
        sliderLayout = view.findViewById(R.id.sliderValueLayout);
        // The value label area gets a fill in the theme's sliderBackgroundColor with 4 dp rounded
        // corners.
        ViewCompat.setBackground(sliderLayout, createTrackBackground());
        valueText = view.findViewById(R.id.sliderValueText);
        valueText.setTypeface(ChatUtils.getRegularFont());
        minText =  view.findViewById(R.id.sliderMinText);
        minText.setTypeface(ChatUtils.getRegularFont());
        maxText = view.findViewById(R.id.sliderMaxText);
        maxText.setTypeface(ChatUtils.getRegularFont());
        statusText = view.findViewById(R.id.sliderStatusText);
        statusText.setTypeface(ChatUtils.getRegularFont());
        // The listeners are added once here rather than in bind, so rebinding the holder does not
        // stack them.
        singleSlider.addOnChangeListener(new SingleSliderChangeListener(this));
        rangeSlider.addOnChangeListener(new RangeSliderChangeListener(this));
        // Send and image clicks use the listeners passed to the constructor, and read the message
        // through getMessage() at click time.
        sendButton.setOnClickListener(v -> sendSelection(actionListener, msgType, v));
        imageView.setOnClickListener(v -> onImageClick(chatActionListener, v));
    }

    /**
     * Ticks get a 2 dp radius, the track is 4 dp high, and the thumb has an 8 dp radius with an 18
     * dp halo; the thumb takes the active track color.
     */
    private void styleRangeSlider(int activeTickColor, int inactiveTickColor, int inactiveTrackColor, int activeTrackColor) {
        rangeSlider.setTickActiveTintList(ColorStateList.valueOf(activeTickColor));
        rangeSlider.setTickInactiveTintList(ColorStateList.valueOf(inactiveTickColor));
        rangeSlider.setTickTintList(ColorStateList.valueOf(activeTickColor));
        rangeSlider.setTickActiveRadius(ChatUtils.dpToPx(2));
        rangeSlider.setTickInactiveRadius(ChatUtils.dpToPx(2));
        rangeSlider.setTrackTintList(ColorStateList.valueOf(inactiveTrackColor));
        rangeSlider.setTrackActiveTintList(ColorStateList.valueOf(activeTrackColor));
        rangeSlider.setTrackHeight(ChatUtils.dpToPx(4));
        rangeSlider.setThumbTintList(ColorStateList.valueOf(activeTrackColor));
        rangeSlider.setThumbRadius(ChatUtils.dpToPx(8));
        rangeSlider.setHaloRadius(ChatUtils.dpToPx(18));
        // The value label is never shown (LABEL_GONE). styleSlider below
        // uses the same settings.
        rangeSlider.setLabelBehavior(LabelFormatter.LABEL_GONE);
    }

    private void styleSlider(int activeTickColor, int inactiveTickColor, int inactiveTrackColor, int activeTrackColor) {
        singleSlider.setTickActiveTintList(ColorStateList.valueOf(activeTickColor));
        singleSlider.setTickInactiveTintList(ColorStateList.valueOf(inactiveTickColor));
        singleSlider.setTickTintList(ColorStateList.valueOf(activeTickColor));
        singleSlider.setTickActiveRadius(ChatUtils.dpToPx(2));
        singleSlider.setTickInactiveRadius(ChatUtils.dpToPx(2));
        singleSlider.setTrackTintList(ColorStateList.valueOf(inactiveTrackColor));
        singleSlider.setTrackActiveTintList(ColorStateList.valueOf(activeTrackColor));
        singleSlider.setTrackHeight(ChatUtils.dpToPx(4));
        singleSlider.setThumbTintList(ColorStateList.valueOf(activeTrackColor));
        singleSlider.setThumbRadius(ChatUtils.dpToPx(8));
        singleSlider.setHaloRadius(ChatUtils.dpToPx(18));
        singleSlider.setLabelBehavior(LabelFormatter.LABEL_GONE);
    }

    private GradientDrawable createTrackBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(ChatUtils.dpToPx(4));
        background.setColor(ColorUtils.getAttrColor(itemView.getContext(), R.attr.sliderBackgroundColor));
        return background;
    }

    /**
     * Returns the card's values, or a new empty list when there is no input card; the meta itself
     * must be non-null.
     */
    private static List<Object> getOptionValues(Message message) {
        return message.getMeta().getInputCard() != null ? message.getMeta().getInputCard().getValues() : new ArrayList<>();
    }

    private void onSingleValueChanged(Slider slider, float value, boolean fromUser) {
        // The slider sits only on whole steps, so truncating the float gives the list index; for
        // example, 3.0 becomes 3.
        int valueIndex = (int) value;
        updateSingleLabel(valueIndex);
    }

    private void onRangeValuesChanged(RangeSlider slider, float value, boolean fromUser) {
        // The label reads both thumbs from the slider, so the single changed value is not needed.
        updateRangeLabel(slider);
    }

    /**
     * Truncates toward zero; because stops are whole numbers, nothing is lost.
     */
    private static Integer floatToInt(Float aFloat){
        return aFloat.intValue();
    }

    /**
     * Turns a stop such as 2.0 into "2", the form used in the range value JSON.
     */
    private static String formatFloat(Float aFloat) {
        return String.valueOf(aFloat.intValue());
    }

    private void sendSelection(WidgetActionListener actionListener, MessageType messageType, View view) {
        List<Object> values = getOptionValues(getMessage());
        // Nothing is sent when the list is empty or there is no listener.
        if (!values.isEmpty() && actionListener != null) {
            String displayMessage = null;
            MessageType type;
            String value = null;
            if (messageType == MessageType.WidgetSlider) {
                // With values ["S","M","L"] and the thumb at 1.0, "M" is sent as both the display
                // text and the value.
                int valueIndex = (int) singleSlider.getValue();
                type = MessageType.WidgetSlider;
                value = displayMessage = (String) values.get(valueIndex);
            } else {
                // The thumb positions become list indices; the lower thumb comes first.
                List<Integer> valueIndexList = ListUtils.map(rangeSlider.getValues(), SliderHolder::floatToInt);
                if (valueIndexList.size() > 1) {
                    List<Object> optionValues = getOptionValues(getMessage());
                    NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
                    // With values ["1000","5000","10000"] and thumbs at 0 and 2, the display text
                    // is "1,000 - 10,000" in an English locale; the entries must be integer
                    // strings, or parseInt throws.
                    String lowerStr = numberFormat.format(Integer.parseInt((String) optionValues.get(valueIndexList.get(0))));
                    String upperStr = numberFormat.format(Integer.parseInt((String) optionValues.get(valueIndexList.get(1))));
                    displayMessage = lowerStr + " - " + upperStr;
                    // The value is a JSON array of the thumb indices as strings, for example
                    // ["0","2"], not of the list entries.
                    value = GsonUtil.getGson().toJson(ListUtils.map(rangeSlider.getValues(), SliderHolder::formatFloat));
                }
                // The type is set to range even when fewer than two thumbs left displayMessage
                // null; the check below then sends nothing.
                type = MessageType.WidgetRangeSlider;
            }
            // An action goes out only when there is a non-empty display text.
            if (displayMessage != null && !TextUtils.isEmpty(displayMessage)) {
                actionListener.onWidgetAction(displayMessage, type, value, null);
            }
        }
    }

    private void onImageClick(ChatActionListener chatActionListener, View view) {
        chatActionListener.onCardImageClick(getMessage());
    }

    private void updateSingleLabel(int valueIndex) {
        List<Object> values = getOptionValues(getMessage());
        // Only the single-slider type writes the label here; range labels come from
        // updateRangeLabel.
        if (!values.isEmpty() && messageType == MessageType.WidgetSlider)
            valueText.setText((String) values.get(valueIndex));
    }

    private static Integer floatToIndex(Float aFloat) {
        return aFloat.intValue();
    }

    private void updateRangeLabel(RangeSlider slider) {
        // Same index and locale formatting as the range branch of sendSelection, with both entries
        // parsed as integers.
        List<Integer> indices = ListUtils.map(slider.getValues(), SliderHolder::floatToIndex);
        if (indices.size() > 1) {
            List<Object> optionValues = getOptionValues(getMessage());
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
            String lowerStr = numberFormat.format(Integer.parseInt((String) optionValues.get(indices.get(0))));
            String upperStr = numberFormat.format(Integer.parseInt((String) optionValues.get(indices.get(1))));
            valueText.setText(lowerStr + " - " + upperStr);
        }
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        applyBackgroundColor(cardLayout, R.attr.cardBackgroundColor);
        MessageTextBinder.setMessageText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());
        boolean imageHidden;
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.load(imageView, message.getMeta().getDisplayCard().getImage(), 10.0f);
            imageHidden = false;
        } else {
            imageView.setVisibility(View.GONE);
            imageHidden = true;
        }
        boolean cardHidden;
        // Unlike the text inputs, this check does not require an input card; getOptionValues then
        // falls back to an empty list.
        if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            cardHidden = false;
            sliderContainer.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            Context context = itemView.getContext();
            // The active track and the thumb use the accent color as it is; the inactive track
            // uses it with alpha 14, inactive ticks with alpha 54, and active ticks are white with
            // alpha 54.
            int accentColor = ColorUtils.getAttrColor(context, R.attr.sliderAccentColor);
            int alpha = 54;
            int inactiveTrackColor = ColorUtils.withAlpha(accentColor, 14);
            int inactiveTickColor = ColorUtils.withAlpha(accentColor, alpha);
            int activeTickColor = ColorUtils.withAlpha(Color.WHITE, alpha);
            List values = getOptionValues(message);
            if (messageType == MessageType.WidgetSlider) {
                ViewUtils.hide(rangeSlider);
                ViewUtils.show(singleSlider);
                styleSlider(activeTickColor, inactiveTickColor, inactiveTrackColor, accentColor);
                // Stops run from 0 to size-1 in whole steps; for example, five values give stops 0
                // to 4.
                singleSlider.setStepSize(1.0f);
                singleSlider.setValueFrom(0.0f);
                singleSlider.setValueTo(values.size() - 1);
                int defaultIndex;
                // The thumb starts at the index of the card's default value when the list contains
                // it, and otherwise at 0; default "M" in ["S","M","L"] gives 1.
                if (message.getMeta() != null && message.getMeta().getInputCard() != null && message.getMeta().getInputCard().getDefaultValue() != null && (defaultIndex = ListUtils.indexOf(values, message.getMeta().getInputCard().getDefaultValue())) > -1) {
                    singleSlider.setValue(defaultIndex);
                } else {
                    singleSlider.setValue(0f);
                }
                // The label is written directly here rather than left to the change listener.
                updateSingleLabel((int) singleSlider.getValue());
            } else {
                ViewUtils.hide(singleSlider);
                ViewUtils.show(rangeSlider);
                styleRangeSlider(activeTickColor, inactiveTickColor, inactiveTrackColor, accentColor);
                rangeSlider.setStepSize(1.0f);
                rangeSlider.setValueFrom(0.0f);
                rangeSlider.setValueTo(values.size() - 1);
                // Two thumbs need at least two stops, and they start on the first two entries.
                if (values.size() > 1) {
                    rangeSlider.setValues(0.0f, 1.0f);
                    // Thumbs already on these stops fire no change, so the label is set here.
                    updateRangeLabel(rangeSlider);
                }
                // A minimum separation of 1 keeps the two thumbs from sharing a stop.
                rangeSlider.setMinSeparationValue(1.0f);
            }
            // The end labels show the first and last entries as raw text, without the number
            // formatting used in the range label.
            minText.setText(values.get(0).toString());
            maxText.setText(values.get(values.size() - 1).toString());
        } else {
            cardHidden = true;
            sendButton.setVisibility(View.GONE);
            sliderContainer.setVisibility(View.GONE);
        }
        // Non-short-circuit &; the footer gets true only when both the image and the slider block
        // are hidden.
        updateFooter(message, cardHidden & imageHidden, statusText);
    }
}
