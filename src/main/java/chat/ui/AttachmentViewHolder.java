/*
 * Displays a file attachment message in a chat list row and drives its download and open actions.
 * The constructor looks up the views and wires the download button once. bind fills in the name,
 * size and extension, lays out the comment area and colors the views by direction. It then picks
 * one state: a local file ready to open, a download available or running, or an upload in progress
 * or failed. bind also saves currentChat, which the download button and the media-action callback
 * read, so both act on the last bound chat. Progress arrives separately through
 * updateUploadProgress, and status changes through updateMessageStatus.
 */
package chat.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ColorUtils;
import com.zoho.livechat.android.utils.FileNameUtils;
import com.zoho.livechat.android.utils.FileDownloader;

import app.livechat.state.ChatUtils;

import java.io.File;
import java.net.URLEncoder;

import listeners.ChatActionListener;

import helpers.FileSizeFormatter;
import drawing.ViewUtils;

import network.ServerUrls;

import kotlin.Unit;

/**
 * Every view field is assigned only in the constructor and reused across binds as the row is
 * recycled; bind and the state helpers only change visibility, drawables, colors and listeners on
 * them.
 */
public class AttachmentViewHolder extends BaseMessageHolder {
    private ConstraintLayout contentLayout;
    private ImageView typeIcon, statusIcon;
    private TextView fileNameText, fileSizeText, extensionText;
    private RelativeLayout loadedLayout, downloadButton;
    private CircularProgressView progressView;
    private View attachmentView, borderView;
    public AppCompatImageView commentIcon;
    private ConstraintLayout commentLayout;
    private ChatActionListener attachmentListener;
    /**
     * Null until the first bind; read by the download button handler and by onMediaActionResult.
     */
    private SalesIQChat currentChat;
    private MobilistenTextView primaryTextView, secondaryTextView;

    public AttachmentViewHolder(View row, ConstraintLayout layout, ChatActionListener listener) {
        super(row, listener);
        setMessageLayout(layout);
        layout.setMinWidth(getMinimumBubbleWidth());
        attachmentListener = listener;
        contentLayout = row.findViewById(R.id.b6);
        commentLayout = row.findViewById(R.id.E0);
        primaryTextView = row.findViewById(R.id.F0);
        secondaryTextView = row.findViewById(R.id.L0);
        typeIcon = row.findViewById(R.id.y0);
        fileNameText = row.findViewById(R.id.A0);
        fileNameText.setTypeface(ChatUtils.getTitleTypeface());
        fileSizeText = row.findViewById(R.id.C0);
        fileSizeText.setTypeface(ChatUtils.getBodyTypeface());
        downloadButton = row.findViewById(R.id.v0);
        loadedLayout = row.findViewById(R.id.z0);
        statusIcon = row.findViewById(R.id.u0);
        progressView = row.findViewById(R.id.B0);
        attachmentView = row.findViewById(R.id.M4);
        attachmentView.setOnLongClickListener(getLongClickListener());
        extensionText = row.findViewById(R.id.x0);
        extensionText.setTypeface(ChatUtils.getBodyTypeface());
        borderView = row.findViewById(R.id.w0);
        commentIcon = row.findViewById(R.id.D0);
        // Direction is fixed for the holder, so the bubble background and hiding the read status
        // for incoming rows are done once here rather than on every bind.
        if (isIncoming()) {
            applyBackgroundColor(contentLayout, R.attr.R0);
            getReadStatusView().setVisibility(View.GONE);
        } else {
            applyBackgroundColor(contentLayout, R.attr.S0);
        }

        // The handler reads currentChat and getMessage() at click time, so it acts on whatever was
        // bound last, not on values known at construction.
        downloadButton.setOnClickListener(v -> onDownloadClicked(listener, v));
    }

    // Falls back to a generic label when the name has no usable extension
    private String getFileExtension(Context context, String fileName) {
        String extension = null;
        try {
            // Names without a dot or starting with one are excluded: "report.pdf" gives "pdf",
            // while ".env" and "notes" fall back. A trailing dot, as in "file.", yields an empty
            // string and also falls back. A null name throws inside the try, is logged and falls
            // back too.
            if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
                extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        if (TextUtils.isEmpty(extension)) {
            extension = context.getString(R.string.I0);
        }
        return extension;
    }

    private String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String downloadUrl = "";
        try {
            // The base URL plus a path holding the screen name and visitor id comes first, then
            // the query parameters, with the file name URL-encoded as UTF-8. If a step throws, the
            // error is logged and the string built so far is returned, which is empty when the
            // first step fails.
            downloadUrl = ServerUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            downloadUrl += "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
            downloadUrl += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return downloadUrl;
    }

    /**
     * Callback for handleMediaAction; it returns Unit.INSTANCE to fit a Kotlin function type. The
     * message is stored either way, but the row is rebound only on success, so a failure leaves
     * the current views as they are.
     */
    private Unit onMediaActionResult(Boolean isSuccess, Message message) {
        setMessage(message);
        if (isSuccess) {
            bind(currentChat, message);
        }
        return Unit.INSTANCE;
    }

    private void onDownloadClicked(ChatActionListener listener, View v){
        handleMediaAction(currentChat, getMessage(), statusIcon, listener, this::onMediaActionResult);
    }

    private void onOpenFileClicked(File file, View v){
        // Does nothing when the holder was built with a null listener.
        if (attachmentListener != null) {
            attachmentListener.openFile(file);
        }
    }

    private void startDownload(Message message, String downloadUrl, Message.Attachment attachment, SalesIQChat chat, View view){
        // Registers the download with FileDownloader, keyed by chat and message id, saving it
        // under a name derived from the attachment name and the numeric message id. The rebind
        // right after makes bind see isDownloading as true, so the spinner shows and the tap
        // listener is cleared.
        FileDownloader.getInstance().start(
                message.getChatId(),
                message.getId(),
                downloadUrl, FileNameUtils.INSTANCE.getFileName(attachment.getFileName(), LiveChatUtil.getLong(message.getId())),
                attachment.getSize());
        statusIcon.setImageResource(R.drawable.d3);
        bind(chat, message);
    }

    /**
     * Used for failed messages: hides the comment icon and the progress ring and sets the status
     * drawable; the download button keeps whatever visibility bind gave it.
     */
    private void showIdleState(){
        commentIcon.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.t1);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Used while uploading: shows an indeterminate spinner until updateUploadProgress receives a
     * first real value, and hides the loaded indicator.
     */
    private void showProgressState(){
        statusIcon.setImageResource(R.drawable.d3);
        progressView.setVisibility(View.VISIBLE);
        loadedLayout.setVisibility(View.GONE);
        if (!progressView.isIndeterminate()) {
            progressView.setIndeterminate(true);
        }
    }

    /**
     * Updates apply only when the bound message is still the one with this id. The status must be
     * Uploading or the id must be tracked as an active download, and its position must not be -1,
     * which guards against recycled views showing another message's progress. Negative progress values
     * are ignored.
     */
    public void updateUploadProgress(String id, int progress) {
        if ((getMessage().getStatus() == Message.MessageStatus.Uploading ||
                FileDownloader.getInstance().isDownloading(id))
                && getMessage().getId().equals(id)
                && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
            // The first non-negative value resets the spinner and makes it determinate; later
            // values only move it. For example, 0 then 40 gives a reset to determinate at 0, then
            // 40.
            if (progress > -1) {
                if (progressView.isIndeterminate()) {
                    progressView.resetSpinner();
                    progressView.setIndeterminate(false);
                }
                progressView.setProgress(progress);
            }
        }
    }

    @Override
    public void updateMessageStatus(Message message, boolean isUpdated, ImageView statusView) {
        if (canShowStatus()) {
            // The base class gets commentIcon as the status view only when the bound message has
            // no comment, and null otherwise.
            super.updateMessageStatus(message, isUpdated, getMessage().getComment() == null ? this.commentIcon : null);
            // A failed status is checked before Uploading; any other status leaves the attachment
            // views untouched here.
            if (Message.MessageStatus.isFailed(message.getStatus())) {
                showIdleState();
            } else if (message.getStatus() == Message.MessageStatus.Uploading) {
                showProgressState();
            }
        }
    }

    @Override
    public MobilistenTextView getSecondaryTextView() {
        return secondaryTextView;
    }

    @Override
    public MobilistenTextView getPrimaryTextView() {
        return primaryTextView;
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        // super.bind runs first so the base state, such as getMessage() and the comment views, is
        // in place; currentChat is then saved for the click handlers.
        super.bind(chat, message);
        this.currentChat = chat;
        Message.Attachment attachment = message.getAttachment();
        bindCommonViews(message);
        // With no attachment, only the base and common views are updated, and the attachment views
        // keep what the previous bind left.
        if (attachment != null) {
            fileNameText.setText(attachment.getFileName());
            fileSizeText.setText(FileSizeFormatter.format(attachment.getSize()));
            extensionText.setText(getFileExtension(extensionText.getContext(), attachment.getFileName()));

            // The margin is edited on the existing params and applied once after both branches, so
            // each branch only sets topMargin.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) commentLayout.getLayoutParams();


            // With a comment, the comment layout is hidden and the comment view and status view,
            // for outgoing messages, take its place. updateReadStatus can run twice on this path for
            // outgoing messages.
            if (message.getHasComment()) {
                commentLayout.setVisibility(View.GONE);
                layoutParams.topMargin = BaseMessageHolder.getCommentTopMargin();
                if (isIncoming()) {
                    getCommentTextView().setTextColor(ColorUtils.getAttrColor(getContext(), android.R.attr.textColorPrimary));
                } else {
                    getCommentTextView().setTextColor(ColorUtils.getAttrColor(getContext(), R.attr.a1));
                    getReadStatusView().setVisibility(View.VISIBLE);
                    updateReadStatus(message);
                }
                commentIcon.setVisibility(View.GONE);
                getCommentView().setVisibility(View.VISIBLE);
                if (isIncoming()) {
                    getReadStatusView().setVisibility(View.GONE);
                } else {
                    getReadStatusView().setVisibility(View.VISIBLE);
                    updateReadStatus(message);
                }

                // Rounded corners only when the message is not a reply
                float radii[] = null;
                if (message.getReplyTo() == null) {
                    radii = getCornerRadii();
                }
                ViewUtils.applyCornerRadii(attachmentView, radii, null, ColorUtils
                        .getAttrColor(contentLayout.getContext(), R.attr.Y1));
            } else {
                // Without a comment, the comment layout stays visible and the attachment area gets
                // a flat background matching the bubble; for outgoing messages commentIcon then
                // carries the status.
                commentLayout.setVisibility(View.VISIBLE);
                if (isIncoming()) {
                    commentLayout.setBackgroundColor(ColorUtils.getAttrColor(commentLayout.getContext(), R.attr.R0));
                    attachmentView.setBackgroundColor(ColorUtils
                            .getAttrColor(attachmentView.getContext(), R.attr.R0));
                } else {
                    commentLayout.setBackgroundColor(ColorUtils.getAttrColor(commentLayout.getContext(), R.attr.S0));
                    attachmentView.setBackgroundColor(ColorUtils.getAttrColor(attachmentView.getContext(), R.attr.S0));
                }
                layoutParams.topMargin = 0;

                getReadStatusView().setVisibility(View.GONE);
                getCommentView().setVisibility(View.GONE);

                if (isIncoming()) {
                    commentIcon.setVisibility(View.GONE);
                } else {
                    commentIcon.setVisibility(View.VISIBLE);
                    // This goes through the override above, so a failed or uploading status
                    // already switches the progress views here; the status checks further down
                    // apply the same state again.
                    updateMessageStatus(message, false, commentIcon);
                }
            }
            commentLayout.setLayoutParams(layoutParams);

            // Each view gets its color from one of two theme attribute sets, chosen by direction;
            // this repeats on every bind.
            if (isIncoming()) {
                primaryTextView.setTextColor(ColorUtils.getAttrColor(fileNameText.getContext(), R.attr.b1));
                statusIcon.setColorFilter(ColorUtils.getAttrColor(statusIcon.getContext(), R.attr.p0));
                fileNameText.setTextColor(ColorUtils.getAttrColor(fileNameText.getContext(), R.attr.t0));
                fileSizeText.setTextColor(ColorUtils.getAttrColor(fileNameText.getContext(), R.attr.v0));
                borderView.setBackground(ColorUtils.createDrawable(GradientDrawable.OVAL,
                        ColorUtils.getAttrColor(fileNameText.getContext(),
                                R.attr.r0)));
                extensionText.setTextColor(ColorUtils.getAttrColor(fileNameText.getContext(), R.attr.x0));
                loadedLayout.setBackground(ColorUtils.createDrawable(GradientDrawable.OVAL, ColorUtils.getAttrColor(loadedLayout.getContext(),
                        R.attr.n0)));
                downloadButton.setBackground(ColorUtils.createDrawable(GradientDrawable.OVAL, ColorUtils.getAttrColor(downloadButton.getContext(), R.attr.n0)));
                progressView.setColor(ColorUtils.getAttrColor(progressView.getContext(),
                        R.attr.p0));
                typeIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(
                        getContext(),
                        R.drawable.w,
                        ColorUtils.getAttrColor(
                                typeIcon.getContext(),
                                R.attr.p0)));
            } else {
                primaryTextView.setTextColor(ColorUtils.getAttrColor(fileNameText.getContext(), R.attr.c1));
                statusIcon.setColorFilter(ColorUtils.getAttrColor(statusIcon.getContext(), R.attr.q0));
                fileNameText.setTextColor(ColorUtils.getAttrColor(fileNameText.getContext(), R.attr.u0));
                fileSizeText.setTextColor(ColorUtils.getAttrColor(fileNameText.getContext(), R.attr.w0));
                borderView.setBackground(ColorUtils.createDrawable(GradientDrawable.OVAL,
                        ColorUtils.getAttrColor(fileNameText.getContext(), R.attr.s0)));
                extensionText.setTextColor(ColorUtils.getAttrColor(fileNameText.getContext(), R.attr.y0));
                loadedLayout.setBackground(ColorUtils.createDrawable(GradientDrawable.OVAL, ColorUtils.getAttrColor(loadedLayout.getContext(),
                        R.attr.o0)));
                downloadButton.setBackground(ColorUtils.createDrawable(GradientDrawable.OVAL, ColorUtils.getAttrColor(downloadButton.getContext(), R.attr.o0)));
                progressView.setColor(ColorUtils.getAttrColor(getContext(),
                        R.attr.q0));
                typeIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(getContext(), R.drawable.w, ColorUtils.getAttrColor(getContext(), R.attr.q0)));
            }

            // Only a Sent message offers download or open; any other status shows the upload view,
            // idle if failed and a spinner otherwise.
            if (message.getStatus() == Message.MessageStatus.Sent) {
                File file = null;
                // file stays null when extras or the path are missing, which leads to the download
                // path. A partial file also does: with a size of 2048 and a local size of 1024,
                // the file is downloaded again.
                if (message.getExtras() != null && message.getExtras().getLocalFilePath() != null)
                    file = new File(message.getExtras().getLocalFilePath());
                // A local copy is used only when it is complete
                if (file != null && file.exists() && message.getExtras().getLocalFileSize() >= attachment.getSize()) {
                    downloadButton.setVisibility(View.GONE);
                    loadedLayout.setVisibility(View.VISIBLE);
                    // Copied into an effectively final local so the lambda can capture it.
                    File localFile = file;
                    attachmentView.setOnClickListener(v -> onOpenFileClicked(localFile, v));
                } else {
                    // Built at bind time from currentChat, which was just set above, and captured
                    // by the tap listener.
                    String downloadUrl = buildDownloadUrl(currentChat, attachment);

                    downloadButton.setVisibility(View.VISIBLE);
                    loadedLayout.setVisibility(View.GONE);
                    // While a download for this message is active, the tap listener is removed so
                    // a second tap cannot start another one; progress values come through
                    // updateUploadProgress.
                    if (FileDownloader.getInstance().isDownloading(message.getId())) {
                        statusIcon.setImageResource(R.drawable.d3);
                        progressView.setVisibility(View.VISIBLE);
                        if (!progressView.isIndeterminate()) {
                            progressView.setIndeterminate(true);
                        }
                        attachmentView.setOnClickListener(null);
                    } else {
                        statusIcon.setImageResource(R.drawable.y0);
                        progressView.setVisibility(View.GONE);
                        // A tap starts the download for the message and chat captured at this
                        // bind.
                        attachmentView.setOnClickListener(v -> startDownload(message, downloadUrl, attachment, chat, v));
                    }
                }
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                loadedLayout.setVisibility(View.GONE);
                if (Message.MessageStatus.isFailed(message.getStatus())) {
                    showIdleState();
                } else {
                    showProgressState();
                }
            }
        }
    }

    @Override
    public void updateCommentVisibility(Message message) {
        super.updateCommentVisibility(message);
        // Keeps commentLayout visible only when the message has no comment, matching what bind
        // does.
        if (message.getHasComment()) {
            commentLayout.setVisibility(View.GONE);
        } else {
            commentLayout.setVisibility(View.VISIBLE);
        }
    }
}
