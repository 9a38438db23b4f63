package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.livechat.state.ChatUtils;

import com.zoho.livechat.android.j_2;
import com.zoho.livechat.android.m_2;
import com.zoho.livechat.android.n_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.b_2;
import com.zoho.livechat.android.utils.c_2;
import com.zoho.livechat.android.utils.n0_2;
import com.zoho.livechat.android.utils.p_2;
import com.zoho.livechat.android.utils.w_2;

import network.ServerUrls;

import java.io.File;
import java.net.URLEncoder;

import listeners.ChatActionListener;

import helpers.FileSizeFormatter;
import helpers.SliderUtils;

import results.ChatResult;

import callbacks.Consumer;

public class AudioMessageHolder extends BaseMessageHolder {

    private MobilistenTextView titleView;
    private LinearLayout bubbleLayout;
    private ImageView actionIcon;
    private RelativeLayout backgroundLayout, downloadContainer, playerContainer;
    private CircularProgressView progressView;
    private ImageView stateIcon;
    private SeekBar seekBar;
    private TextView durationText;
    private ConstraintLayout commentLayout;
    private MobilistenTextView timeView;
    private SalesIQChat salesIQChat;
    private Message message;
    public AppCompatImageView statusImage;

    public AudioMessageHolder(
            View itemView, ConstraintLayout rootView,
            ChatActionListener actionListener, Consumer<Boolean, ChatResult> unregisterListener
    ) {
        super(itemView, actionListener);
        setRootLayout(rootView);
        setTouchStateCallback(unregisterListener);

        titleView = itemView.findViewById(n_2.T0);
        bubbleLayout = itemView.findViewById(n_2.S0);
        actionIcon = itemView.findViewById(n_2.M0);
        backgroundLayout = itemView.findViewById(n_2.O0);
        downloadContainer = itemView.findViewById(n_2.P0);
        playerContainer = itemView.findViewById(n_2.U);
        progressView = itemView.findViewById(n_2.U0);
        stateIcon = itemView.findViewById(n_2.N0);
        seekBar = itemView.findViewById(n_2.V0);
        durationText = itemView.findViewById(n_2.Q0);
        durationText.setTypeface(ChatUtils.getPrimaryTypeface());
        commentLayout = itemView.findViewById(n_2.X0);
        timeView = itemView.findViewById(n_2.Y0);
        timeView.setTypeface(ChatUtils.getSecondaryTypeface());
        statusImage = itemView.findViewById(n_2.W0);

        downloadContainer.setOnClickListener(v -> onDownloadClick(actionListener, v));
    }

    private void showUploadingState() {
        downloadContainer.setVisibility(View.VISIBLE);
        playerContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        // Both branches pick the same drawable; only the tint differs by direction.
        stateIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(getContext(), isIncoming() ? m_2.d3 : m_2.d3, n0_2.e(getContext(), isIncoming() ? j_2.v : j_2.w)));
        if (!progressView.h())
            progressView.setIndeterminate(true);
    }

    /**
     * Tint for the play, pause and download icons, chosen by message direction and whether the
     * bubble also shows a comment.
     */
    private static int getTintColorId(boolean isSelf, boolean hasComment) {
        if (isSelf) {
            return hasComment ? j_2.r : j_2.v;
        }
        return hasComment ? j_2.s : j_2.w;
    }

    /**
     * Turns milliseconds into m:ss, e.g. "125000" gives "2:05". Returns null on null input and
     * throws on a non-numeric string; minutes are not capped at 59.
     */
    private static String formatDuration(String duration) {
        String mediaDuration = null;
        if (duration != null) {
            long fileDuration = Long.valueOf(duration);
            mediaDuration = fileDuration / 1000 / 60 + ":";
            long sec = fileDuration / 1000 % 60;
            mediaDuration += sec < 10 ? "0" + sec : sec;
        }
        return mediaDuration;
    }

    private Drawable getPlayIcon(boolean isSelf, boolean hasComment) {
        return LiveChatUtil.changeDrawableColor(getContext(), m_2.i, n0_2.e(getContext(), getTintColorId(isSelf, hasComment)));
    }

    private Drawable getPauseIcon(boolean isSelf, boolean hasComment) {
        return LiveChatUtil.changeDrawableColor(getContext(), m_2.j, n0_2.e(getContext(), getTintColorId(isSelf, hasComment)));
    }

    /**
     * On any failure the partially built url (or the empty string) is returned and the error is
     * only logged. Only the file name is URL-encoded; the attachment url and size are appended as
     * they are.
     */
    private String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String url = "";
        try {
            url = ServerUrls.getServerUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download",
                    LiveChatUtil.getScreenName(), chat.getVisitorid());
            url += "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
            url += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return url;
    }

    /**
     * A successful download rebinds so the holder switches from the download UI to the player UI.
     */
    private ChatResult onDownloadResult(Boolean success, Message message) {
        if (success)
            bindAttachment(salesIQChat, message);
        return ChatResult.INSTANCE;
    }

    private void onDownloadClick(ChatActionListener actionListener, View view) {
        downloadAttachment(salesIQChat, message, stateIcon, actionListener, this::onDownloadResult);
    }

    @Override
    public void updateStatusView(Message message, boolean isLastPosition1, ImageView statusImageView) {
        if(isStatusEnabled()) {
            // The status icon inside the bubble is used only without a comment; with a comment
            // null is passed.
            super.updateStatusView(message,isLastPosition1,getMessage().getComment() == null ? statusImage : null);

            if (Message.f_2.isFailed(message.getStatus())) {
                showFailedState();
            } else if (message.getStatus() == Message.f_2.Uploading) {
                showUploadingState();
            }
        }
    }

    /**
     * Updates apply only if the id matches the bound message and the holder is still attached;
     * negative progress is ignored. The first determinate value switches the spinner out of
     * indeterminate mode.
     */
    public void updateUploadProgress(String id, int progress) {
        if (message.getStatus() == Message.f_2.Uploading ||
                p_2.b().c(id)) {
            if (message.getId().equals(id) && getBoundPosition() != -1 && progress > -1) {
                if (progressView.h()) {
                    progressView.k();
                    progressView.setIndeterminate(false);
                }
                progressView.setProgress(progress);
            }
        }
    }

    @Override
    public MobilistenTextView getTitleView() {
        return titleView;
    }

    @Override
    public MobilistenTextView getTimeView() {
        return timeView;
    }

    /**
     * Every view property set in one branch is also set in the other, because the holder is
     * recycled and must not keep styling from a previous message.
     */
    @Override
    public void bindAttachment(SalesIQChat chat, Message message) {
        super.bindAttachment(chat, message);
        this.message = message;
        this.salesIQChat = chat;

        if (message.getAttachment() != null) {

            if(isIncoming()){
                getReadStatusView().setVisibility(View.GONE);
            }else {
                getReadStatusView().setVisibility(View.VISIBLE);
                updateReadStatus(message);
            }

            // Reset
            seekBar.setProgress(0);

            String audioUrl = buildDownloadUrl(chat, message.getAttachment());
            String time= message.getFormattedClientTime();
            // With a comment, the separate time row is hidden and the bubble gets full bottom
            // padding; without one, the bottom padding is zero so the time row sits flush.
            if (message.getHasComment()) {
                commentLayout.setVisibility(View.GONE);
                bubbleLayout.setPadding(BaseMessageHolder.getBubblePadding(),
                        BaseMessageHolder.getBubblePadding(), BaseMessageHolder.getBubblePadding(), BaseMessageHolder.getBubblePadding());
                bindComment(message);
                if (isIncoming()) {
                    progressView.setColor(n0_2.e(getContext(), j_2.r));
                    stateIcon.setColorFilter(n0_2.e(getContext(), j_2.r));
                    seekBar.getProgressDrawable().setColorFilter(n0_2.e(getContext(), j_2.x),
                            PorterDuff.Mode.SRC_IN);
                    backgroundLayout.setBackground(n0_2.c(1, n0_2.e(getContext(), j_2.p)));
                    getCommentTextView().setTextColor(n0_2.e(getContext(), android.R.attr.textColorPrimary));
                    durationText.setTextColor(n0_2.e(getContext(), j_2.F));
                    seekBar.getThumb().setTint(n0_2.e(getContext(), j_2.z));
                    getReadStatusView().setVisibility(View.GONE);
                } else {
                    progressView.setColor(n0_2.e(getContext(), j_2.s));
                    stateIcon.setColorFilter(n0_2.e(getContext(), j_2.s));
                    seekBar.getProgressDrawable().setColorFilter(n0_2.e(getContext(), j_2.y),
                            PorterDuff.Mode.SRC_IN);
                    backgroundLayout.setBackground(n0_2.c(1, n0_2.e(getContext(), j_2.q)));
                    getCommentTextView().setTextColor(n0_2.e(getContext(), j_2.a1));
                    durationText.setTextColor(n0_2.e(getContext(), j_2.G));
                    seekBar.getThumb().setTint(n0_2.e(getContext(), j_2.A));
                    getReadStatusView().setVisibility(View.VISIBLE);
                    updateReadStatus(message);
                }
                SliderUtils.applyBackground(bubbleLayout, null, BaseMessageHolder.getBubblePadding(), n0_2.e(getContext(), j_2.k));
            } else {
                bubbleLayout.setBackground(null);
                commentLayout.setVisibility(View.VISIBLE);
                SliderUtils.reset(getMessageLayout());
                SliderUtils.reset(getReadStatusView());
                bubbleLayout.setPadding(BaseMessageHolder.getBubblePadding(),
                        BaseMessageHolder.getBubblePadding(), BaseMessageHolder.getBubblePadding(), 0);
                timeView.setText(time);
                if (isIncoming()) {
                    progressView.setColor(n0_2.e(getContext(), j_2.v));
                    stateIcon.setColorFilter(n0_2.e(getContext(), j_2.v));
                    seekBar.getProgressDrawable().setColorFilter(n0_2.e(getContext(), j_2.D),
                            PorterDuff.Mode.SRC_IN);
                    backgroundLayout.setBackground(n0_2.c(1, n0_2.e(getContext(), j_2.t)));
                    timeView.setTextColor(n0_2.e(getContext(), j_2.b1));
                    durationText.setTextColor(n0_2.e(getContext(), j_2.H));
                    seekBar.getThumb().setTint(n0_2.e(getContext(), j_2.B));
                    statusImage.setVisibility(View.GONE);
                } else {
                    progressView.setColor(n0_2.e(getContext(), j_2.w));
                    stateIcon.setColorFilter(n0_2.e(getContext(), j_2.w));
                    seekBar.getProgressDrawable().setColorFilter(n0_2.e(getContext(), j_2.E),
                            PorterDuff.Mode.SRC_IN);
                    backgroundLayout.setBackground(n0_2.c(1, n0_2.e(getContext(), j_2.u)));
                    timeView.setTextColor(n0_2.e(getContext(), j_2.c1));
                    durationText.setTextColor(n0_2.e(getContext(), j_2.I));
                    seekBar.getThumb().setTint(n0_2.e(getContext(), j_2.C));
                    statusImage.setVisibility(View.VISIBLE);
                    updateReadStatus(message);
                }
            }
            // Playback is offered only for sent or read messages; anything else shows the failed
            // or uploading state with seeking disabled.
            if (message.getStatus() == Message.f_2.Sent
                    || Boolean.TRUE.equals(message.isRead())) {
                File audioFile = null;
                if (message.getExtras() != null && message.getExtras().getLocalFilePath() != null) {
                    audioFile = new File(message.getExtras().getLocalFilePath());
                }
                // The file counts as downloaded only if it exists and its local size has reached
                // the attachment size; a partial file keeps the download UI. Extras is assumed
                // non-null once a local path exists.
                if (audioFile == null || !audioFile.exists() || message.getAttachment() == null
                        || message.getExtras().getLocalFileSize() < message.getAttachment().getSize()) {
                    durationText.setText(FileSizeFormatter.format(message.getAttachment().getSize()));

                    setSeekTouchEnabled(false);

                    // A download already in flight for this message id shows the indeterminate
                    // spinner and drops the click listener, so a second tap cannot start a
                    // duplicate download.
                    if (p_2.b().c(message.getId())) {
                        downloadContainer.setVisibility(View.VISIBLE);
                        playerContainer.setVisibility(View.GONE);
                        stateIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(
                                getContext(),
                                m_2.d3,
                                isIncoming() ? n0_2.e(getContext(), j_2.v) : n0_2.e(getContext(), message.getHasComment() ? j_2.a : j_2.w)
                        ));
                        progressView.setVisibility(View.VISIBLE);
                        if (!progressView.h())
                            progressView.setIndeterminate(true);
                        backgroundLayout.setOnClickListener(null);
                    } else {
                        downloadContainer.setVisibility(View.GONE);
                        playerContainer.setVisibility(View.VISIBLE);
                        actionIcon.setImageDrawable(getDownloadIcon(isIncoming(),message.getHasComment()));

                        // Starting the download rebinds this holder, which then takes the
                        // in-flight branch above and clears this listener.
                        backgroundLayout.setOnClickListener(v -> {
                            p_2.b().a(
                                    message.getChatId(), message.getId(), audioUrl,
                                    w_2.INSTANCE.getFileName(message.getAttachment().getFileName(),LiveChatUtil.getLong(message.getId())),
                                    message.getAttachment().getSize()
                            );
                            downloadContainer.setVisibility(View.VISIBLE);
                            playerContainer.setVisibility(View.GONE);
                            stateIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(getContext(),m_2.d3, Color.WHITE));
                            progressView.setVisibility(View.VISIBLE);
                            bindAttachment(chat, message);
                        });
                    }
                } else {

                    downloadContainer.setVisibility(View.GONE);
                    playerContainer.setVisibility(View.VISIBLE);

                    setSeekTouchEnabled(true);

                    actionIcon.setImageDrawable(b_2.l(audioUrl) ?
                            getPlayIcon(isIncoming(), message.getHasComment()) : getPauseIcon(isIncoming(), message.getHasComment()));
                    // The seek bar range is the media duration in milliseconds, matching the
                    // positions reported by playback and passed back when seeking; a non-numeric
                    // duration throws here.
                    seekBar.setMax(Integer.parseInt(LiveChatUtil.getString(message.getExtras().getMediaDuration())));

                    // Retrieve progress of audio duration
                    int position = c_2.b(audioUrl);
                    seekBar.setProgress(0);
                    if (position != 0) {
                        seekBar.setProgress(position);
                        durationText.setText(formatDuration("" + position));
                    } else {
                        durationText.setText(message.getExtras().getMediaDurationText());
                    }

                    // The callback runs for whichever message this holder last bound;
                    // onPlaybackProgress guards against the holder being detached.
                    c_2.c(audioUrl, (progress, playing) -> onPlaybackProgress(message, progress, playing));

                    // The lambda and anonymous listener need an effectively final copy of the file
                    // reference.
                    File finalAudioFile = audioFile;
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags are forwarded to the player; programmatic
                            // setProgress calls from playback updates must not seek, or each
                            // update would feed back into the player.
                            if (fromUser) {
                                c_2.d(audioUrl, progress);
                                durationText.setText(progress != 0 ?
                                        formatDuration("" + progress) : message.getExtras().getMediaDurationText());
                                // Seeking restarts playback at the new position only when b_2.l
                                // reports this url as not currently playing, matching the branch
                                // in onPlayClick.
                                if (b_2.l(audioUrl)) {
                                    b_2.j(
                                            message.getId(), audioUrl,
                                            Uri.fromFile(finalAudioFile), progress
                                    );
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    downloadContainer.setOnClickListener(null);
                    backgroundLayout.setOnClickListener(v -> onPlayClick(audioUrl, message, finalAudioFile, v));
                }
            } else {
                durationText.setText(message.getExtras().getMediaDurationText());

                setSeekTouchEnabled(false);

                if (Message.f_2.isFailed(message.getStatus())) {
                    showFailedState();
                } else {
                    showUploadingState();
                }
            }
        }
    }

    private void onPlaybackProgress(Message message, int progress, boolean playing) {
        ChatActivity activity = (ChatActivity) itemView.getContext();
        if (activity != null && LiveChatUtil.isActivityLive(activity)
                && getCurrentPosition() != -1) {
            seekBar.setProgress(progress);
            durationText.setText(progress != 0 ?
                    formatDuration(progress + "") : message.getExtras().getMediaDurationText());
            actionIcon.setImageDrawable(playing ?
                    getPauseIcon(isIncoming(), message.getHasComment()) : getPlayIcon(isIncoming(), message.getHasComment()));
        }
    }

    /**
     * Any other clip that is playing is stopped at its current position and that position is
     * stored, so it can resume later and only one clip plays at a time.
     */
    private void onPlayClick(String audioUrl, Message message, File audioFile, View v) {
        String playbackId = b_2.i();
        if (playbackId != null && !playbackId.equals(audioUrl)) {
            c_2.a_2 player = c_2.a(playbackId);
            if (player != null) {
                player.a(c_2.b(playbackId), true);
                c_2.d(playbackId, c_2.b(playbackId));
            }
        }

        // The icon is set before the player call so the tap shows feedback immediately; -1 is
        // passed on one branch and the seek bar position on the other.
        if (b_2.l(audioUrl)) {
            actionIcon.setImageDrawable(getPauseIcon(isIncoming(), message.getHasComment()));
            b_2.j(message.getId(), audioUrl,
                    Uri.fromFile(audioFile), -1);
        } else {
            actionIcon.setImageDrawable(getPlayIcon(isIncoming(), message.getHasComment()));
            b_2.j(message.getId(), audioUrl,
                    Uri.fromFile(audioFile), seekBar.getProgress());
        }
    }

    /**
     * Consuming every touch keeps the seek bar from moving while the audio is not yet available
     * locally.
     */
    private static boolean ignoreTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Returns false so the seek bar still handles the touch; the callback is told false on press
     * and true on release or cancel, blocking the parent's own touch handling during a drag.
     */
    private boolean onSeekTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getTouchStateCallback().invoke(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
            getTouchStateCallback().invoke(true);
        }
        return false;
    }

    private void setSeekTouchEnabled(boolean enabled) {
        if (enabled) {
            seekBar.setOnTouchListener(this::onSeekTouch);
        } else {
            seekBar.setOnTouchListener(AudioMessageHolder::ignoreTouch);
        }
    }

    /**
     * The failed state hides progress and status views and shows the retry-style icon in the
     * download slot.
     */
    private void showFailedState() {
        statusImage.setVisibility(View.GONE);
        getReadStatusView().setVisibility(View.GONE);
        downloadContainer.setVisibility(View.VISIBLE);
        playerContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        stateIcon.setImageResource(m_2.t1);
    }
}
