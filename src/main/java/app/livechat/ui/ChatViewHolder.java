/*
 * Looks up the child views of an inflated chat layout once, applies their fixed styling
 * (typefaces, theme-attribute tints, backgrounds, corner radii and an RTL-aware offset) and hands
 * them out through getters, so callers receive views that are already styled. The only method that
 * writes content is setSenderLabel, which fills the type label with a formatted line ending in the
 * sender's styled, bold name. The view passed to the constructor must contain every id the
 * constructor styles, because each of those lookups is used straight away; theme colors are read
 * from attributes through each view's own context.
 */
package app.livechat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import app.livechat.state.ChatUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ColorUtils;
import com.zoho.livechat.android.utils.MobilistenUtil;

import conversations.ConversationsHelper;

import formatting.MessageTextFormatter;

import drawing.ViewUtils;

public class ChatViewHolder {
    private ConstraintLayout rootLayout;
    private LinearLayout headerLayout;
    private LinearLayout containerLayout;
    private TextView nameView;
    private EditText inputField;
    private RelativeLayout attachmentLayout;
    private ImageView attachmentIcon;
    private RecyclerView messagesList;
    private RelativeLayout bottomLayout;
    private ImageView sendIcon;
    private ProgressBar loadingBar;
    private TextView statusView;
    private RelativeLayout emojiLayout;
    private LinearLayout recordLayout;
    private TextView recordLabel;
    private LinearLayout cameraLayout;
    private TextView cameraLabel;
    private LinearLayout sendLayout;
    private ProgressBar sendProgress;
    private FrameLayout overlayLayout;
    private View dimView;
    private TextView subtitleView;
    private TextView timeView;
    private ImageView iconView;
    private RelativeLayout tooltipLayout;
    private ImageView avatarView;
    private LinearLayout footerLayout;
    private RelativeLayout quoteLayout;
    private TextView unreadView;
    private Group groupView;
    private LinearLayout attachLayout;
    private LinearLayout rightLayout;
    private ConstraintLayout inputContainer;
    private TextView typingView;
    private TextView lastSeenView;
    private ConstraintLayout chipLayout;
    private TextView dateView;
    private TextView emailView;
    private View divider;
    private ConstraintLayout bottomSheetLayout;
    private ConstraintLayout cardLayout;
    private TextView typeLabel;
    private MobilistenTextView nameText;
    private MobilistenTextView messageText;
    private ImageView leadingIcon;
    private ImageView trailingIcon;
    private ImageView closeIcon;
    private FloatingActionButton fab;
    private LinearLayout queueLayout;

    /**
     * Views that are only looked up may be null if the layout lacks them; the ones dereferenced
     * below must exist or construction throws NullPointerException.
     */
    public ChatViewHolder(View v) {
        rootLayout = v.findViewById(R.id.root_layout);
        headerLayout = v.findViewById(R.id.header_layout);
        containerLayout = v.findViewById(R.id.container_layout);
        nameView = v.findViewById(R.id.name_view);
        // Typefaces come from ChatUtils: getTypeface for regular text, getEmphasisTypeface for the
        // camera label, unread badge and typing text.
        nameView.setTypeface(ChatUtils.getTypeface());
        inputField = v.findViewById(R.id.input_field);
        inputField.setTypeface(ChatUtils.getTypeface());
        attachmentLayout = v.findViewById(R.id.attachment_layout);
        attachmentIcon = v.findViewById(R.id.attachment_icon);
        messagesList = v.findViewById(R.id.messages_list);
        // With no item animator, adds, removes and changes in the message list appear at once
        // instead of animating.
        messagesList.setItemAnimator(null);
        bottomLayout = v.findViewById(R.id.bottom_layout);
        sendIcon = v.findViewById(R.id.send_icon);
        loadingBar = v.findViewById(R.id.loading_bar);
        // SRC_ATOP keeps the spinner's own shape and alpha but paints it in the primary color; the
        // send spinner below is painted white the same way.
        loadingBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getPrimaryColor(loadingBar.getContext()), PorterDuff.Mode.SRC_ATOP);
        statusView = v.findViewById(R.id.status_view);
        statusView.setTypeface(ChatUtils.getTypeface());
        emojiLayout = v.findViewById(R.id.emoji_layout);
        recordLayout = v.findViewById(R.id.record_layout);
        recordLabel = v.findViewById(R.id.record_label);
        recordLabel.setTypeface(ChatUtils.getTypeface());
        cameraLayout = v.findViewById(R.id.camera_layout);
        cameraLabel = v.findViewById(R.id.camera_label);
        cameraLabel.setTypeface(ChatUtils.getEmphasisTypeface());
        sendLayout = v.findViewById(R.id.send_layout);
        sendProgress = v.findViewById(R.id.send_progress);
        sendProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        overlayLayout = v.findViewById(R.id.overlay_layout);
        // The overlay starts hidden whatever the layout says; callers show it through
        // getOverlayLayout.
        overlayLayout.setVisibility(View.GONE);
        dimView = v.findViewById(R.id.dim_view);
        // Here and for the tooltip, quote and chip layouts the tint goes onto the existing
        // background drawable, so each of these views needs a background in the layout or
        // getBackground() returns null.
        dimView.getBackground().setColorFilter(ColorUtils.getAttrColor(dimView.getContext(), R.attr.dim_background_color), PorterDuff.Mode.SRC_ATOP);
        subtitleView = v.findViewById(R.id.subtitle_view);
        subtitleView.setTypeface(ChatUtils.getTypeface());
        subtitleView.setTextColor(ColorUtils.getAttrColor(subtitleView.getContext(), R.attr.subtitle_text_color));
        timeView = v.findViewById(R.id.time_view);
        timeView.setTextColor(ColorUtils.getAttrColor(timeView.getContext(), R.attr.time_text_color));
        timeView.setTypeface(ChatUtils.getTypeface());
        iconView = v.findViewById(R.id.icon_view);
        iconView.setColorFilter(ColorUtils.getAttrColor(iconView.getContext(), R.attr.icon_tint_color), PorterDuff.Mode.SRC_ATOP);
        tooltipLayout = v.findViewById(R.id.tooltip_layout);
        tooltipLayout.getBackground().setColorFilter(ColorUtils.getAttrColor(tooltipLayout.getContext(), R.attr.tooltip_background_color), PorterDuff.Mode.SRC_ATOP);
        avatarView = v.findViewById(R.id.avatar_view);
        footerLayout = v.findViewById(R.id.footer_layout);
        quoteLayout = v.findViewById(R.id.quote_layout);
        // The quote tint is the theme color with its alpha set to 64, blended with MULTIPLY, so it
        // multiplies into the background's color and alpha rather than painting over it.
        quoteLayout.getBackground().setColorFilter(ColorUtils.withAlpha(ColorUtils.getAttrColor(quoteLayout.getContext(), R.attr.quote_tint_color), 64), PorterDuff.Mode.MULTIPLY);
        unreadView = v.findViewById(R.id.unread_view);
        groupView = v.findViewById(R.id.group_view);
        // The unread badge background is built in code as a rectangle drawable in the theme's
        // unread color, replacing any background from the layout.
        unreadView.setBackground(ColorUtils.createDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(unreadView.getContext(), R.attr.unread_background_color), ChatUtils.dpToPx(4), 0, 0));
        unreadView.setTypeface(ChatUtils.getEmphasisTypeface());
        attachLayout = v.findViewById(R.id.attach_layout);
        rightLayout = v.findViewById(R.id.right_layout);
        inputContainer = v.findViewById(R.id.input_container);
        typingView = v.findViewById(R.id.typing_view);
        typingView.setTextColor(ColorUtils.getAttrColor(typingView.getContext(), R.attr.typing_text_color));
        typingView.setTypeface(ChatUtils.getEmphasisTypeface());
        lastSeenView = v.findViewById(R.id.last_seen_view);
        // When last seen is hidden the view is only set to GONE and skips its color and typeface,
        // so showing it later needs that styling applied elsewhere.
        if (ConversationsHelper.shouldHideLastSeen()) {
            lastSeenView.setVisibility(View.GONE);
        } else {
            lastSeenView.setTextColor(ColorUtils.getAttrColor(lastSeenView.getContext(), R.attr.last_seen_text_color));
            lastSeenView.setTypeface(ChatUtils.getTypeface());
        }
        chipLayout = v.findViewById(R.id.chip_layout);
        chipLayout.getBackground().setColorFilter(ColorUtils.getAttrColor(chipLayout.getContext(), R.attr.chip_background_color), PorterDuff.Mode.SRC_ATOP);
        dateView = v.findViewById(R.id.date_view);
        dateView.setTextColor(ColorUtils.getAttrColor(dateView.getContext(), R.attr.date_text_color));
        // The date uses the regular typeface with bold requested through setTypeface's style
        // argument rather than the emphasis typeface.
        dateView.setTypeface(ChatUtils.getTypeface(), Typeface.BOLD);
        emailView = v.findViewById(R.id.email_view);
        emailView.setTextColor(ColorUtils.getAttrColor(emailView.getContext(), R.attr.email_text_color));
        emailView.setTypeface(ChatUtils.getTypeface());
        divider = v.findViewById(R.id.divider);
        bottomSheetLayout = v.findViewById(R.id.bottom_sheet_layout);
        cardLayout = v.findViewById(R.id.card_layout);
        // Round only the top corners of the card
        ViewUtils.applyCornerRadii(cardLayout,
                new float[]{
                        ChatUtils.dpToPx(12), ChatUtils.dpToPx(12), ChatUtils.dpToPx(12), ChatUtils.dpToPx(12),
                        0, 0, 0, 0
                },
                null, ColorUtils.getAttrColor(cardLayout.getContext(), R.attr.card_background_color));
        // typeLabel has no getter; it is written only through setSenderLabel.
        typeLabel = v.findViewById(R.id.type_label);
        nameText = v.findViewById(R.id.name_text);
        messageText = v.findViewById(R.id.message_text);
        leadingIcon = v.findViewById(R.id.leading_icon);
        trailingIcon = v.findViewById(R.id.trailing_icon);
        // The trailing icon gets rounded corners of 8 dp, converted to pixels by ChatUtils.dpToPx.
        ViewUtils.applyCornerRadius(trailingIcon, null, ChatUtils.dpToPx(8));
        closeIcon = v.findViewById(R.id.close_icon);
        fab = v.findViewById(R.id.fab);
        queueLayout = v.findViewById(R.id.queue_layout);
        // The chat icon is not kept in a field; it is only positioned here.
        AppCompatImageView chatIcon = v.findViewById(R.id.chat_icon);
        // The icon moves 24 dp toward the start edge: if dpToPx(24) gives 48, translationX is +48
        // in right-to-left mode, where the start is on the right, and -48 otherwise.
        float horizontalOffset = ChatUtils.dpToPx(24);
        chatIcon.setTranslationX(MobilistenUtil.isRtl() ? horizontalOffset : -horizontalOffset);
    }

    public LinearLayout getFooterLayout() {
        return footerLayout;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public TextView getUnreadView() {
        return unreadView;
    }

    public Group getGroupView() {
        return groupView;
    }

    public FloatingActionButton getFab() {
        return fab;
    }

    public ImageView getSendIcon() {
        return sendIcon;
    }

    public RelativeLayout getBottomLayout() {
        return bottomLayout;
    }

    public View getDivider() {
        return divider;
    }

    public MobilistenTextView getMessageText() {
        return messageText;
    }

    public MobilistenTextView getNameText() {
        return nameText;
    }

    public LinearLayout getContainerLayout() {
        return containerLayout;
    }

    public TextView getNameView() {
        return nameView;
    }

    public LinearLayout getSendLayout() {
        return sendLayout;
    }

    /**
     * The string from R.string.sender_label_format must end with the sender's name, because the
     * name range is found by counting back from the end. Example: with a formatted text of ten
     * characters and a four-character name, start is 10 - 4 = 6 and end is 10, so characters 6 to
     * 10 are replaced by the formatter's spannable and made bold.
     */
    public void setSenderLabel(Message.Sender sender) {
        String senderText = String.format(typeLabel.getContext().getString(R.string.sender_label_format), sender.getName());
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Spannable formattedSender = MessageTextFormatter.getInstance().formatSender(sender);
        builder.append(senderText);
        // The sender name sits at the end of the formatted text; swap it for the styled version
        int senderTxtStart = builder.length() - sender.getName().toString().length();
        int senderTxtEnd = builder.length();
        // After the swap the builder carries the formatter's spans; if that spannable's length
        // differs from the raw name, the bold range below still spans the raw name's length from
        // the start index.
        builder.replace(senderTxtStart, senderTxtEnd, formattedSender);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold from spreading to text later inserted at either
        // edge of the name.
        builder.setSpan(
                new StyleSpan(Typeface.BOLD),
                senderTxtStart,
                sender.getName().length() + senderTxtStart,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        typeLabel.setText(builder);
    }

    public ImageView getAttachmentIcon() {
        return attachmentIcon;
    }

    public RelativeLayout getAttachmentLayout() {
        return attachmentLayout;
    }

    public LinearLayout getRightLayout() {
        return rightLayout;
    }

    public LinearLayout getAttachLayout() {
        return attachLayout;
    }

    public LinearLayout getCameraLayout() {
        return cameraLayout;
    }

    public TextView getCameraLabel() {
        return cameraLabel;
    }

    public LinearLayout getRecordLayout() {
        return recordLayout;
    }

    public TextView getRecordLabel() {
        return recordLabel;
    }

    public LinearLayout getHeaderLayout() {
        return headerLayout;
    }

    public RecyclerView getMessagesList() {
        return messagesList;
    }

    public ConstraintLayout getBottomSheetLayout() {
        return bottomSheetLayout;
    }

    public ImageView getTrailingIcon() {
        return trailingIcon;
    }

    public ImageView getLeadingIcon() {
        return leadingIcon;
    }

    public ImageView getCloseIcon() {
        return closeIcon;
    }

    public ConstraintLayout getCardLayout() {
        return cardLayout;
    }

    public RelativeLayout getEmojiLayout() {
        return emojiLayout;
    }

    public ProgressBar getLoadingBar() {
        return loadingBar;
    }

    public EditText getInputField() {
        return inputField;
    }

    public TextView getStatusView() {
        return statusView;
    }

    public ConstraintLayout getRootLayout() {
        return rootLayout;
    }

    public ConstraintLayout getInputContainer() {
        return inputContainer;
    }

    public TextView getDateView() {
        return dateView;
    }

    public TextView getLastSeenView() {
        // Already GONE and unstyled when the constructor found last seen hidden.
        return lastSeenView;
    }

    public RelativeLayout getQuoteLayout() {
        return quoteLayout;
    }

    public FrameLayout getOverlayLayout() {
        // Starts as GONE from the constructor.
        return overlayLayout;
    }

    public ImageView getAvatarView() {
        return avatarView;
    }

    // The waiting (queue) view: its text and the time left
    public LinearLayout getQueueLayout() {
        return queueLayout;
    }
}
