package app.livechat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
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
import com.zoho.livechat.android.StringRes;
import com.zoho.livechat.android.ThemeColors;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ColorUtils;
import com.zoho.livechat.android.utils.MobilistenUtil;

import conversations.ConversationsHelper;

import formatting.MessageTextFormatter;

import drawing.SliderUtils;

/**
 * Finds every child view once from the given root and applies typeface and theme tint to it. The
 * getters return these same instances.
 */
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

    /**
     * Precondition: v must contain each id that is styled right after lookup. A missing one yields
     * null, and the next styling call throws NullPointerException.
     */
    public ChatViewHolder(View v) {
        rootLayout = v.findViewById(ViewIds.root_layout);
        headerLayout = v.findViewById(ViewIds.header_layout);
        containerLayout = v.findViewById(ViewIds.container_layout);
        nameView = v.findViewById(ViewIds.name_view);
        nameView.setTypeface(ChatUtils.getTypeface());
        inputField = v.findViewById(ViewIds.input_field);
        inputField.setTypeface(ChatUtils.getTypeface());
        attachmentLayout = v.findViewById(ViewIds.attachment_layout);
        attachmentIcon = v.findViewById(ViewIds.attachment_icon);
        messagesList = v.findViewById(ViewIds.messages_list);
        // With no item animator, list updates are applied without the default change animations.
        messagesList.setItemAnimator(null);
        bottomLayout = v.findViewById(ViewIds.bottom_layout);
        sendIcon = v.findViewById(ViewIds.send_icon);
        loadingBar = v.findViewById(ViewIds.loading_bar);
        // SRC_ATOP recolours the spinner with the primary colour while keeping its shape.
        loadingBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getPrimaryColor(loadingBar.getContext()), PorterDuff.Mode.SRC_ATOP);
        statusView = v.findViewById(ViewIds.status_view);
        statusView.setTypeface(ChatUtils.getTypeface());
        emojiLayout = v.findViewById(ViewIds.emoji_layout);
        recordLayout = v.findViewById(ViewIds.record_layout);
        recordLabel = v.findViewById(ViewIds.record_label);
        recordLabel.setTypeface(ChatUtils.getTypeface());
        cameraLayout = v.findViewById(ViewIds.camera_layout);
        cameraLabel = v.findViewById(ViewIds.camera_label);
        cameraLabel.setTypeface(ChatUtils.getEmphasisTypeface());
        sendLayout = v.findViewById(ViewIds.send_layout);
        sendProgress = v.findViewById(ViewIds.send_progress);
        // The send spinner is tinted white rather than themed.
        sendProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        overlayLayout = v.findViewById(ViewIds.overlay_layout);
        // The overlay starts hidden and is shown only by later code.
        overlayLayout.setVisibility(View.GONE);
        dimView = v.findViewById(ViewIds.dim_view);
        dimView.getBackground().setColorFilter(ColorUtils.getAttributeColor(dimView.getContext(), ThemeColors.dim_background_color), PorterDuff.Mode.SRC_ATOP);
        subtitleView = v.findViewById(ViewIds.subtitle_view);
        subtitleView.setTypeface(ChatUtils.getTypeface());
        subtitleView.setTextColor(ColorUtils.getAttributeColor(subtitleView.getContext(), ThemeColors.subtitle_text_color));
        timeView = v.findViewById(ViewIds.time_view);
        timeView.setTextColor(ColorUtils.getAttributeColor(timeView.getContext(), ThemeColors.time_text_color));
        timeView.setTypeface(ChatUtils.getTypeface());
        iconView = v.findViewById(ViewIds.icon_view);
        iconView.setColorFilter(ColorUtils.getAttributeColor(iconView.getContext(), ThemeColors.icon_tint_color), PorterDuff.Mode.SRC_ATOP);
        tooltipLayout = v.findViewById(ViewIds.tooltip_layout);
        tooltipLayout.getBackground().setColorFilter(ColorUtils.getAttributeColor(tooltipLayout.getContext(), ThemeColors.tooltip_background_color), PorterDuff.Mode.SRC_ATOP);
        avatarView = v.findViewById(ViewIds.avatar_view);
        footerLayout = v.findViewById(ViewIds.footer_layout);
        quoteLayout = v.findViewById(ViewIds.quote_layout);
        // An alpha of 64 out of 255 is about 25% opacity. MULTIPLY blends that tint into the
        // existing background instead of replacing it.
        quoteLayout.getBackground().setColorFilter(ColorUtils.withAlpha(ColorUtils.getAttributeColor(quoteLayout.getContext(), ThemeColors.quote_tint_color), 64), PorterDuff.Mode.MULTIPLY);
        unreadView = v.findViewById(ViewIds.unread_view);
        groupView = v.findViewById(ViewIds.group_view);
        // The unread badge gets a rounded background with a 4dp radius in the theme's unread
        // colour.
        unreadView.setBackground(ColorUtils.createRoundedDrawable(0, ColorUtils.getAttributeColor(unreadView.getContext(), ThemeColors.unread_background_color), ChatUtils.dpToPx(4), 0, 0));
        unreadView.setTypeface(ChatUtils.getEmphasisTypeface());
        attachLayout = v.findViewById(ViewIds.attach_layout);
        rightLayout = v.findViewById(ViewIds.right_layout);
        inputContainer = v.findViewById(ViewIds.input_container);
        typingView = v.findViewById(ViewIds.typing_view);
        typingView.setTextColor(ColorUtils.getAttributeColor(typingView.getContext(), ThemeColors.typing_text_color));
        typingView.setTypeface(ChatUtils.getEmphasisTypeface());
        lastSeenView = v.findViewById(ViewIds.last_seen_view);
        // When last seen is hidden, its colour and typeface are not set.
        if (ConversationsHelper.shouldHideLastSeen()) {
            lastSeenView.setVisibility(View.GONE);
        } else {
            lastSeenView.setTextColor(ColorUtils.getAttributeColor(lastSeenView.getContext(), ThemeColors.last_seen_text_color));
            lastSeenView.setTypeface(ChatUtils.getTypeface());
        }
        chipLayout = v.findViewById(ViewIds.chip_layout);
        chipLayout.getBackground().setColorFilter(ColorUtils.getAttributeColor(chipLayout.getContext(), ThemeColors.chip_background_color), PorterDuff.Mode.SRC_ATOP);
        dateView = v.findViewById(ViewIds.date_view);
        dateView.setTextColor(ColorUtils.getAttributeColor(dateView.getContext(), ThemeColors.date_text_color));
        // Bold is applied on top of the shared typeface, for the date only.
        dateView.setTypeface(ChatUtils.getTypeface(), Typeface.BOLD);
        emailView = v.findViewById(ViewIds.email_view);
        emailView.setTextColor(ColorUtils.getAttributeColor(emailView.getContext(), ThemeColors.email_text_color));
        emailView.setTypeface(ChatUtils.getTypeface());
        divider = v.findViewById(ViewIds.divider);
        bottomSheetLayout = v.findViewById(ViewIds.bottom_sheet_layout);
        cardLayout = v.findViewById(ViewIds.card_layout);
        // Round only the top corners of the card
        SliderUtils.applyCornerRadii(cardLayout,
                new float[]{
                        ChatUtils.dpToPx(12), ChatUtils.dpToPx(12), ChatUtils.dpToPx(12), ChatUtils.dpToPx(12),
                        0, 0, 0, 0
                },
                null, ColorUtils.getAttributeColor(cardLayout.getContext(), ThemeColors.card_background_color));
        typeLabel = v.findViewById(ViewIds.type_label);
        nameText = v.findViewById(ViewIds.name_text);
        messageText = v.findViewById(ViewIds.message_text);
        leadingIcon = v.findViewById(ViewIds.leading_icon);
        trailingIcon = v.findViewById(ViewIds.trailing_icon);
        // The trailing icon is clipped to an 8dp corner radius.
        SliderUtils.applyCornerRadius(trailingIcon, null, ChatUtils.dpToPx(8));
        closeIcon = v.findViewById(ViewIds.close_icon);
        fab = v.findViewById(ViewIds.fab);
        AppCompatImageView chatIcon = v.findViewById(ViewIds.chat_icon);
        // The chat icon is shifted 24dp toward the start edge. That is -24dp on X in left-to-right
        // layouts and +24dp in right-to-left layouts.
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
     * Builds "format(name)" and then swaps the trailing name for the formatted version. This
     * relies on the format string ending with the name. For example, "Sent by Ann" (length 11)
     * with a 3-character name gives a replace range of 8..11.
     */
    public void setSenderLabel(Message.Sender sender) {
        String msgSender = String.format(typeLabel.getContext().getString(StringRes.sender_label_format), sender.getName());
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Spannable spanString = MessageTextFormatter.getInstance().formatSender(sender);
        builder.append(msgSender);
        // The sender name sits at the end of the formatted text; swap it for the styled version
        int senderTxtStart = builder.length() - sender.getName().toString().length();
        int senderTxtEnd = builder.length();
        builder.replace(senderTxtStart, senderTxtEnd, spanString);
        // The bold range uses the plain name's length from the start index. If the formatted text
        // has a different length, bold does not cover exactly the replaced text.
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

    public LinearLayout getLeftLayout() {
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
        return lastSeenView;
    }

    public RelativeLayout getQuoteLayout() {
        return quoteLayout;
    }

    public FrameLayout getOverlayLayout() {
        return overlayLayout;
    }

    public ImageView getAvatarView() {
        return avatarView;
    }
}
