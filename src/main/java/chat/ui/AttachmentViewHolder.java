package chat.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.j_2;
import com.zoho.livechat.android.n_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.q_2;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.n0_2;
import com.zoho.livechat.android.utils.p_2;
import com.zoho.livechat.android.utils.w_2;

import app.livechat.state.ChatUtils;

import java.io.File;
import java.net.URLEncoder;

import listeners.ChatActionListener;

import helpers.FileSizeFormatter;
import helpers.InputRoundRectshape;

import network.ServerUrls;

import results.ChatResult;

/**
 * Message bubble for a file attachment. It shows name, size and extension, and switches between
 * open, download and in-progress states depending on message status and whether a complete local
 * copy exists.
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
    private SalesIQChat currentChat;
    private MobilistenTextView primaryTextView, secondaryTextView;

    /**
     * The container keeps a minimum bubble width. Incoming bubbles hide the status view and use a
     * different background colour than outgoing ones.
     */
    public AttachmentViewHolder(View row, ConstraintLayout cv, ChatActionListener listener) {
        super(row, listener);
        setContainerLayout(cv);
        cv.setMinWidth(getMinimumBubbleWidth());
        attachmentListener = listener;
        contentLayout = row.findViewById(n_2.b6);
        commentLayout = row.findViewById(n_2.E0);
        primaryTextView = row.findViewById(n_2.F0);
        secondaryTextView = row.findViewById(n_2.L0);
        typeIcon = row.findViewById(n_2.y0);
        fileNameText = row.findViewById(n_2.A0);
        fileNameText.setTypeface(ChatUtils.getTitleTypeface());
        fileSizeText = row.findViewById(n_2.C0);
        fileSizeText.setTypeface(ChatUtils.getBodyTypeface());
        downloadButton = row.findViewById(n_2.v0);
        loadedLayout = row.findViewById(n_2.z0);
        statusIcon = row.findViewById(n_2.u0);
        progressView = row.findViewById(n_2.B0);
        attachmentView = row.findViewById(n_2.M4);
        attachmentView.setOnLongClickListener(getLongClickListener());
        extensionText = row.findViewById(n_2.x0);
        extensionText.setTypeface(ChatUtils.getBodyTypeface());
        borderView = row.findViewById(n_2.w0);
        commentIcon = row.findViewById(n_2.D0);
        if (isIncoming()) {
            applyBackgroundColor(contentLayout, j_2.R0);
            getStatusView().setVisibility(View.GONE);
        } else {
            applyBackgroundColor(contentLayout, j_2.S0);
        }

        // The download button defers to handleMediaAction with the chat and message from the last
        // bind, so it acts on whatever message is currently bound.
        downloadButton.setOnClickListener(v -> onDownloadClicked(listener, v));
    }

    // Falls back to a generic label when the name has no usable extension
    private String getFileExtension(Context context, String filenameArray) {
        String extension = null;
        try {
            if (filenameArray.lastIndexOf(".") != -1 && filenameArray.lastIndexOf(".") != 0)
                extension = filenameArray.substring(filenameArray.lastIndexOf(".") + 1);
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        if (TextUtils.isEmpty(extension)) {
            extension = context.getString(q_2.I0);
        }
        return extension;
    }

    /**
     * Returns an empty string if any step throws, for example when the file name cannot be
     * URL-encoded. The attachment URL and size are appended without encoding; only the file name
     * is encoded.
     */
    private String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String downloadUrl = "";
        try {
            downloadUrl = ServerUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            downloadUrl += "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
            downloadUrl += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return downloadUrl;
    }

    /**
     * The message is stored even on failure, so later clicks and progress updates see the latest
     * state. A full rebind happens only on success.
     */
    private ChatResult onMediaActionResult(Boolean isSuccess, Message message) {
        setMessage(message);
        if (isSuccess) {
            bindMessage(currentChat, message);
        }
        return ChatResult.INSTANCE;
    }

    private void onDownloadClicked(ChatActionListener listener, View v){
        handleMediaAction(currentChat, getMessage(), statusIcon, listener, this::onMediaActionResult);
    }

    private void onOpenFileClicked(File file, View v){
        if (attachmentListener != null) {
            attachmentListener.openFile(file);
        }
    }

    /**
     * Registers the download with the chat id, message id, URL, a file name derived from the
     * attachment name and numeric message id, and the expected size. The rebind then finds the
     * download active and shows the progress state.
     */
    private void startDownload(Message message, String downloadUrl, Message.Attachment attachment, SalesIQChat chat, View attachmentView){
        p_2.b().a(
                message.getChatId(),
                message.getId(),
                downloadUrl, w_2.INSTANCE.getFileName(attachment.getFileName(), LiveChatUtil.getLong(message.getId())),
                attachment.getSize());
        statusIcon.setImageResource(com.zoho.livechat.android.m_2.d3);
        bindMessage(chat, message);
    }

    private void showIdleState(){
        commentIcon.setVisibility(View.GONE);
        statusIcon.setImageResource(com.zoho.livechat.android.m_2.t1);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Progress starts indeterminate and switches to determinate once updateUploadProgress receives
     * a real value.
     */
    private void showProgressState(){
        statusIcon.setImageResource(com.zoho.livechat.android.m_2.d3);
        progressView.setVisibility(View.VISIBLE);
        loadedLayout.setVisibility(View.GONE);
        if (!progressView.h()) {
            progressView.setIndeterminate(true);
        }
    }

    /**
     * Updates apply only when the bound message is still the one with this id. The status must be
     * Uploading or the id must be tracked as an active download, and n() must not be -1, which
     * guards against recycled views showing another message's progress. Negative progress values
     * are ignored.
     */
    public void updateUploadProgress(String id, int progress) {
        if ((getMessage().getStatus() == Message.f_2.Uploading ||
                p_2.b().c(id))
                && getMessage().getId().equals(id)
                && n() != -1) {
            if (progress > -1) {
                // The first real progress value turns off the indeterminate spinner before the
                // value is set.
                if (progressView.h()) {
                    progressView.k();
                    progressView.setIndeterminate(false);
                }
                progressView.setProgress(progress);
            }
        }
    }

    @Override
    public void updateMessageStatus(Message message, boolean isUpdated, ImageView commentIcon) {
        if (canShowStatus()) {
            super.updateMessageStatus(message, isUpdated, getMessage().getComment() == null ? this.commentIcon : null);
            if (Message.f_2.isFailed(message.getStatus())) {
                showIdleState();
            } else if (message.getStatus() == Message.f_2.Uploading) {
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

    /**
     * The message must be bound before any click or progress handler runs, since those read the
     * chat and message stored here. Without an attachment, only the common views are bound.
     */
    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);
        this.currentChat = chat;
        Message.Attachment attachment = message.getAttachment();
        bindCommonViews(message);
        if (attachment != null) {
            fileNameText.setText(attachment.getFileName());
            fileSizeText.setText(FileSizeFormatter.formatSize(attachment.getSize()));
            extensionText.setText(getFileExtension(extensionText.getContext(), attachment.getFileName()));

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) commentLayout.getLayoutParams();


            // With a comment, the comment layout is hidden and the comment view and status view,
            // for outgoing messages, take its place. bindStatusView can run twice on this path for
            // outgoing messages.
            if (message.getHasComment()) {
                commentLayout.setVisibility(View.GONE);
                layoutParams.topMargin = BaseMessageHolder.getCommentTopMargin();
                if (isIncoming()) {
                    getCommentTextView().setTextColor(n0_2.e(getViewContext(), android.R.attr.textColorPrimary));
                } else {
                    getCommentTextView().setTextColor(n0_2.e(getViewContext(), j_2.a1));
                    getStatusView().setVisibility(View.VISIBLE);
                    bindStatusView(message);
                }
                commentIcon.setVisibility(View.GONE);
                getCommentView().setVisibility(View.VISIBLE);
                if (isIncoming()) {
                    getStatusView().setVisibility(View.GONE);
                } else {
                    getStatusView().setVisibility(View.VISIBLE);
                    bindStatusView(message);
                }

                // Rounded corners only when the message is not a reply
                float radii[] = null;
                // A reply gets null radii so its attachment background has square corners.
                if (message.getReplyTo() == null) {
                    radii = getCornerRadii();
                }
                InputRoundRectshape.applyRoundedBackground(attachmentView, radii, null, n0_2
                        .e(contentLayout.getContext(), j_2.Y1));
            } else {
                // Without a comment, the inline comment layout is shown with zero top margin. The
                // outgoing status is rendered through the comment icon instead of the status view.
                commentLayout.setVisibility(View.VISIBLE);
                if (isIncoming()) {
                    commentLayout.setBackgroundColor(n0_2.e(commentLayout.getContext(), j_2.R0));
                    attachmentView.setBackgroundColor(n0_2
                            .e(attachmentView.getContext(), j_2.R0));
                } else {
                    commentLayout.setBackgroundColor(n0_2.e(commentLayout.getContext(), j_2.S0));
                    attachmentView.setBackgroundColor(n0_2.e(attachmentView.getContext(), j_2.S0));
                }
                layoutParams.topMargin = 0;

                getStatusView().setVisibility(View.GONE);
                getCommentView().setVisibility(View.GONE);

                if (isIncoming()) {
                    commentIcon.setVisibility(View.GONE);
                } else {
                    commentIcon.setVisibility(View.VISIBLE);
                    updateMessageStatus(message, false, commentIcon);
                }
            }
            // The layout params are written back so the margin change from either branch takes
            // effect.
            commentLayout.setLayoutParams(layoutParams);

            if (isIncoming()) {
                primaryTextView.setTextColor(n0_2.e(fileNameText.getContext(), j_2.b1));
                statusIcon.setColorFilter(n0_2.e(statusIcon.getContext(), j_2.p0));
                fileNameText.setTextColor(n0_2.e(fileNameText.getContext(), j_2.t0));
                fileSizeText.setTextColor(n0_2.e(fileNameText.getContext(), j_2.v0));
                borderView.setBackground(n0_2.c(1,
                        n0_2.e(fileNameText.getContext(),
                                j_2.r0)));
                extensionText.setTextColor(n0_2.e(fileNameText.getContext(), j_2.x0));
                loadedLayout.setBackground(n0_2.c(1, n0_2.e(loadedLayout.getContext(),
                        j_2.n0)));
                downloadButton.setBackground(n0_2.c(1, n0_2.e(downloadButton.getContext(), j_2.n0)));
                progressView.setColor(n0_2.e(progressView.getContext(),
                        j_2.p0));
                typeIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(
                        getViewContext(),
                        com.zoho.livechat.android.m_2.w,
                        n0_2.e(
                                typeIcon.getContext(),
                                j_2.p0)));
            } else {
                primaryTextView.setTextColor(n0_2.e(fileNameText.getContext(), j_2.c1));
                statusIcon.setColorFilter(n0_2.e(statusIcon.getContext(), j_2.q0));
                fileNameText.setTextColor(n0_2.e(fileNameText.getContext(), j_2.u0));
                fileSizeText.setTextColor(n0_2.e(fileNameText.getContext(), j_2.w0));
                borderView.setBackground(n0_2.c(1,
                        n0_2.e(fileNameText.getContext(), j_2.s0)));
                extensionText.setTextColor(n0_2.e(fileNameText.getContext(), j_2.y0));
                loadedLayout.setBackground(n0_2.c(1, n0_2.e(loadedLayout.getContext(),
                        j_2.o0)));
                downloadButton.setBackground(n0_2.c(1, n0_2.e(downloadButton.getContext(), j_2.o0)));
                progressView.setColor(n0_2.e(getViewContext(),
                        j_2.q0));
                typeIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(getViewContext(), com.zoho.livechat.android.m_2.w, n0_2.e(getViewContext(), j_2.q0)));
            }

            // Only sent messages can be opened or downloaded. Any other status shows the failed
            // (idle) or in-progress state.
            if (message.getStatus() == Message.f_2.Sent) {
                File file = null;
                if (message.getExtras() != null && message.getExtras().getLocalFilePath() != null)
                    file = new File(message.getExtras().getLocalFilePath());
                // A local copy is used only when it is complete
                if (file != null && file.exists() && message.getExtras().getLocalFileSize() >= attachment.getSize()) {
                    downloadButton.setVisibility(View.GONE);
                    loadedLayout.setVisibility(View.VISIBLE);
                    File localFile = file;
                    attachmentView.setOnClickListener(v -> onOpenFileClicked(localFile, v));
                } else {
                    String downloadUrl = buildDownloadUrl(currentChat, attachment);

                    downloadButton.setVisibility(View.VISIBLE);
                    loadedLayout.setVisibility(View.GONE);
                    // While a download for this message is active, taps on the attachment are
                    // disabled so a second download cannot start.
                    if (p_2.b().c(message.getId())) {
                        statusIcon.setImageResource(com.zoho.livechat.android.m_2.d3);
                        progressView.setVisibility(View.VISIBLE);
                        if (!progressView.h()) {
                            progressView.setIndeterminate(true);
                        }
                        attachmentView.setOnClickListener(null);
                    } else {
                        statusIcon.setImageResource(com.zoho.livechat.android.m_2.y0);
                        progressView.setVisibility(View.GONE);
                        // The URL is built at bind time, so a tap starts the download with the
                        // chat that was bound then.
                        attachmentView.setOnClickListener(v -> startDownload(message, downloadUrl, attachment, chat, v));
                    }
                }
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                loadedLayout.setVisibility(View.GONE);
                if (Message.f_2.isFailed(message.getStatus())) {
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
        if (message.getHasComment()) {
            commentLayout.setVisibility(View.GONE);
        } else {
            commentLayout.setVisibility(View.VISIBLE);
        }
    }
}
