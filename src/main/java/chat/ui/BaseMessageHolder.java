package chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ColorUtils;
import com.zoho.livechat.android.utils.FileNameUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.FileDownloader;

import java.io.File;
import java.net.URLEncoder;

import app.livechat.state.ChatUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import listeners.ChatActionListener;
import listeners.WidgetActionListener;
import network.ServerUrls;

/**
 * Base of the chat's message rows. It finds the parts every row may have (message text, time,
 * read status, comment, card list), binds the message's common state and gives the rows their
 * shared sizes and styling.
 *
 * A row is incoming (operator, bot, cards) unless its view is tagged "outgoing" before the holder
 * is made: the messages adapter does so for the visitor's own files and voice notes.
 */
public class BaseMessageHolder extends RecyclerView.ViewHolder {
    public static final String OUTGOING = "outgoing";

    private final boolean incoming;
    private final TextView messageTextView;
    private final MobilistenTextView commentTimeView;
    private final ImageView readStatusView;
    private final View commentView;
    private final TextView commentTextView;
    private final RecyclerView recyclerView;
    private ViewGroup messageLayout;
    private WidgetActionListener widgetActionListener;
    private Function1<Boolean, Unit> touchStateCallback;
    private SalesIQChat chat;
    private Message message;

    public BaseMessageHolder(View itemView) {
        this(itemView, null);
    }

    public BaseMessageHolder(View itemView, ChatActionListener listener) {
        super(itemView);
        this.incoming = !OUTGOING.equals(itemView.getTag());
        messageTextView = itemView.findViewById(R.id.message_text);
        commentTimeView = itemView.findViewById(R.id.comment_time);
        readStatusView = itemView.findViewById(R.id.message_status);
        commentView = itemView.findViewById(R.id.comment_layout);
        commentTextView = itemView.findViewById(R.id.comment_text);
        recyclerView = itemView.findViewById(R.id.card_list);
        if (messageTextView != null) {
            messageTextView.setTypeface(ChatUtils.getRegularFont());
        }
    }

    /**
     * Keeps the chat and message for the row's handlers and shows the message's plain text (a row
     * that formats it does so after this).
     */
    public void bind(SalesIQChat chat, Message message) {
        this.chat = chat;
        this.message = message;
        if (messageTextView != null) {
            messageTextView.setText(message.getContent());
        }
    }

    /**
     * The bubble layout of the row: placed at the start for incoming rows, at the end for
     * outgoing ones.
     */
    public void setMessageLayout(ViewGroup layout) {
        this.messageLayout = layout;
        if (layout == null) {
            return;
        }
        int gravity = incoming ? Gravity.START : Gravity.END;
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = gravity;
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        }
        layout.setLayoutParams(params);
    }

    public View getMessageLayout() {
        return messageLayout;
    }

    public void setWidgetActionListener(WidgetActionListener listener) {
        this.widgetActionListener = listener;
    }

    public TextView getMessageTextView() {
        return messageTextView;
    }

    public boolean isIncoming() {
        return incoming;
    }

    // The side flag the card text is bound with
    public boolean getMessageTextOption() {
        return isIncoming();
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public Context getContext() {
        return itemView.getContext();
    }

    public Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // The acknowledgement key of the bound chat
    public String getChatKey() {
        return chat != null ? chat.getConvID() : null;
    }

    /**
     * The footer under a card shows the message time. It is visible only when the caller says so
     * (each card works out when its image and widget leave room for it).
     */
    public void updateFooter(Message message, boolean isFooterVisible, TextView footer) {
        if (footer == null) {
            return;
        }
        footer.setText(message.getFormattedClientTime());
        footer.setTextColor(ColorUtils.getAttrColor(getContext(), isIncoming() ? R.attr.b1 : R.attr.c1));
        footer.setVisibility(isFooterVisible ? View.VISIBLE : View.GONE);
    }

    public void applyRoundedBackground(View view, int radiusPx, int colorAttr) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ColorUtils.getAttrColor(view.getContext(), colorAttr));
        drawable.setCornerRadius(radiusPx);
        view.setBackground(drawable);
    }

    public void applyBackgroundColor(View view, int colorAttr) {
        view.setBackgroundColor(ColorUtils.getAttrColor(view.getContext(), colorAttr));
    }

    public void notifyMinimumSelection(int minimum) {
        Toast.makeText(getContext(), getContext().getString(R.string.min_selection_message, minimum), Toast.LENGTH_SHORT).show();
    }

    public int getLinkColor() {
        return ColorUtils.getAccentColor(getContext());
    }

    public void applyTextStyle(TextView view) {
        view.setTypeface(ChatUtils.getRegularFont());
        view.setTextColor(ColorUtils.getAttrColor(view.getContext(), isIncoming() ? android.R.attr.textColorPrimary : R.attr.a1));
    }

    /**
     * The download/open button of a file row. A sent file with a complete local copy opens; one
     * without starts downloading from the server (callback told true, so the row rebinds into its
     * progress state); a running download, an upload or a failed one is left as it is (callback
     * told false).
     */
    public void handleMediaAction(SalesIQChat chat, Message message, ImageView stateIcon, ChatActionListener listener, Function2<Boolean, Message, Unit> callback) {
        Message.Attachment attachment = message.getAttachment();
        if (attachment == null || message.getStatus() != Message.MessageStatus.Sent || FileDownloader.getInstance().isDownloading(message.getId())) {
            callback.invoke(false, message);
            return;
        }
        Message.Extras extras = message.getExtras();
        File file = extras != null && extras.getLocalFilePath() != null ? new File(extras.getLocalFilePath()) : null;
        if (file != null && file.exists() && extras.getLocalFileSize() >= attachment.getSize()) {
            if (listener != null) {
                listener.openFile(file);
            }
            callback.invoke(false, message);
            return;
        }
        String url = "";
        try {
            url = ServerUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid())
                    + "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize()
                    + "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        FileDownloader.getInstance().start(message.getChatId(), message.getId(), url,
                FileNameUtils.getFileName(attachment.getFileName(), LiveChatUtil.getLong(message.getId())), attachment.getSize());
        stateIcon.setImageResource(R.drawable.d3);
        callback.invoke(true, message);
    }

    // Only the visitor's own messages show a delivery status.
    public boolean canShowStatus() {
        return !isIncoming();
    }

    /**
     * Shows the delivery state (uploading, sent, read, failed) in the given view, or in the row's
     * read status view when none is given.
     */
    public void updateMessageStatus(Message message, boolean isUpdated, ImageView statusView) {
        ImageView view = statusView != null ? statusView : readStatusView;
        if (view == null) {
            return;
        }
        if (Message.MessageStatus.isFailed(message.getStatus())) {
            view.setImageResource(R.drawable.status_failed);
        } else if (message.getStatus() == Message.MessageStatus.Uploading) {
            view.setImageResource(R.drawable.status_pending);
        } else if (Boolean.TRUE.equals(message.isRead())) {
            view.setImageResource(R.drawable.status_read);
        } else {
            view.setImageResource(R.drawable.status_sent);
        }
    }

    public View getReadStatusView() {
        return readStatusView;
    }

    public void updateReadStatus(Message message) {
        updateMessageStatus(message, false, readStatusView);
    }

    /**
     * Time, comment and delivery status of a file row.
     */
    public void bindCommonViews(Message message) {
        if (getPrimaryTextView() != null) {
            getPrimaryTextView().setText(message.getFormattedClientTime());
        }
        if (getSecondaryTextView() != null) {
            getSecondaryTextView().setText(message.getFormattedClientTime());
        }
        bindComment(message);
        if (canShowStatus()) {
            updateReadStatus(message);
        }
    }

    /**
     * The caption under a file, with its own time row.
     */
    public void bindComment(Message message) {
        updateCommentVisibility(message);
        if (commentTextView != null) {
            commentTextView.setText(message.getComment());
        }
        if (commentTimeView != null) {
            commentTimeView.setText(message.getFormattedClientTime());
        }
    }

    public TextView getCommentTextView() {
        return commentTextView;
    }

    public View getCommentView() {
        return commentView;
    }

    public void updateCommentVisibility(Message message) {
        if (commentView != null) {
            commentView.setVisibility(message.getHasComment() ? View.VISIBLE : View.GONE);
        }
    }

    // The message time inside a file row's bubble; rows that have one give it
    public MobilistenTextView getPrimaryTextView() {
        return null;
    }

    // The time in the comment row
    public MobilistenTextView getSecondaryTextView() {
        return commentTimeView;
    }

    public static float getCornerRadius() {
        return ChatUtils.dpToPx(12f);
    }

    public float[] getCornerRadii() {
        float r = getCornerRadius();
        return new float[]{r, r, r, r, r, r, r, r};
    }

    public float getCardImageRadius() {
        return ChatUtils.dpToPx(10f);
    }

    public static int getCommentTopMargin() {
        return ChatUtils.dpToPx(6f);
    }

    public static int getBubblePadding() {
        return ChatUtils.dpToPx(8f);
    }

    public static int getHorizontalPadding() {
        return ChatUtils.dpToPx(16f);
    }

    public static int getVerticalPadding() {
        return ChatUtils.dpToPx(8f);
    }

    public int getHorizontalMargin() {
        return ChatUtils.dpToPx(12f);
    }

    public int getVerticalMargin() {
        return ChatUtils.dpToPx(8f);
    }

    public int getBottomPadding() {
        return ChatUtils.dpToPx(8f);
    }

    public int getStarMargin() {
        return ChatUtils.dpToPx(4f);
    }

    public int getStarSize() {
        return ChatUtils.dpToPx(28f);
    }

    // Space before an incoming bubble when no operator image is shown
    public int getMessageStartSpace() {
        return ChatUtils.dpToPx(16f);
    }

    // Width a row's content may take: the screen width
    public int getContentWidth() {
        return ChatUtils.getScreenWidth();
    }

    public int getMinimumBubbleWidth() {
        return ChatUtils.dpToPx(220f);
    }

    // The list of a card row (the carousel's elements)
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * A long press on a part of the row counts as a long press on the row, whose listener the
     * messages adapter sets.
     */
    public View.OnLongClickListener getLongClickListener() {
        return v -> itemView.performLongClick();
    }

    // Told false when a drag inside the row starts and true when it ends
    public void setTouchStateCallback(Function1<Boolean, Unit> callback) {
        this.touchStateCallback = callback;
    }

    public Function1<Boolean, Unit> getTouchStateCallback() {
        return touchStateCallback;
    }

    /**
     * The download icon, tinted as the play and pause icons are: by direction and whether a
     * comment shares the bubble.
     */
    public Drawable getDownloadIcon(boolean incoming, boolean hasComment) {
        int attr;
        if (incoming) {
            attr = hasComment ? R.attr.r : R.attr.v;
        } else {
            attr = hasComment ? R.attr.s : R.attr.w;
        }
        return LiveChatUtil.changeDrawableColor(getContext(), R.drawable.y0, ColorUtils.getAttrColor(getContext(), attr));
    }
}
