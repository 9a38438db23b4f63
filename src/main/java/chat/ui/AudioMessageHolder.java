/*
 * Binds an audio attachment message into a chat list row and shows one of five states: uploading,
 * failed, not yet downloaded, downloading, or playable. bind stores the chat and message in
 * fields. The download click, status updates and upload-progress updates read those fields later,
 * so bind must run before any of them. Colors come from theme attributes picked by direction
 * (incoming or outgoing) and by whether the message has a comment. Playback goes through the
 * static AudioPlayer and AudioPlaybackState, keyed by the download URL. A per-URL callback feeds
 * onPlaybackProgress, which updates the seek bar, duration text and play/pause icon.
 */
package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import androidx.recyclerview.widget.RecyclerView;

import app.livechat.state.ChatUtils;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.AudioPlayer;
import com.zoho.livechat.android.utils.AudioPlaybackState;
import com.zoho.livechat.android.utils.ColorUtils;
import com.zoho.livechat.android.utils.FileNameUtils;
import com.zoho.livechat.android.utils.FileDownloader;

import network.ServerUrls;

import java.io.File;
import java.net.URLEncoder;

import listeners.ChatActionListener;

import helpers.FileSizeFormatter;
import drawing.ViewUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Row holder for one audio message. The views are looked up once in the constructor, and bind
 * restyles them on every call.
 */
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
    /**
     * Set only by bind. onDownloadClick and onDownloadResult pass it back into handleMediaAction
     * and bind, so it is null before the first bind.
     */
    private SalesIQChat salesIQChat;
    /**
     * Set only by bind. updateUploadProgress dereferences it, so progress updates must not reach a
     * holder that has never been bound.
     */
    private Message message;
    /**
     * Shown for outgoing messages without a comment. updateMessageStatus passes it to the base
     * class only when the bound message has no comment.
     */
    public AppCompatImageView statusImage;

    /**
     * The touch-state callback is stored through the base class. onSeekTouch later calls it with
     * false when a drag starts and true when it ends.
     */
    public AudioMessageHolder(
            View itemView, ConstraintLayout rootView,
            ChatActionListener actionListener, Function1<Boolean, Unit> touchStateCallback
    ) {
        super(itemView, actionListener);
        setMessageLayout(rootView);
        setTouchStateCallback(touchStateCallback);

        titleView = itemView.findViewById(R.id.T0);
        bubbleLayout = itemView.findViewById(R.id.S0);
        actionIcon = itemView.findViewById(R.id.M0);
        backgroundLayout = itemView.findViewById(R.id.O0);
        downloadContainer = itemView.findViewById(R.id.P0);
        playerContainer = itemView.findViewById(R.id.U);
        progressView = itemView.findViewById(R.id.U0);
        stateIcon = itemView.findViewById(R.id.N0);
        seekBar = itemView.findViewById(R.id.V0);
        durationText = itemView.findViewById(R.id.Q0);
        durationText.setTypeface(ChatUtils.getPrimaryTypeface());
        commentLayout = itemView.findViewById(R.id.X0);
        timeView = itemView.findViewById(R.id.Y0);
        timeView.setTypeface(ChatUtils.getSecondaryTypeface());
        statusImage = itemView.findViewById(R.id.W0);

        // The handler reads the salesIQChat and message fields at click time, so it always acts on
        // the message bound at that moment, not on one captured here.
        downloadContainer.setOnClickListener(v -> onDownloadClick(actionListener, v));
    }

    /**
     * Shows the spinner container in place of the player, with the state icon tinted by direction.
     */
    private void showUploadingState() {
        downloadContainer.setVisibility(View.VISIBLE);
        playerContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        stateIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(getContext(), isIncoming() ? R.drawable.d3 : R.drawable.d3, ColorUtils.getAttrColor(getContext(), isIncoming() ? R.attr.v : R.attr.w)));
        // The spinner is made indeterminate only if it is not already. updateUploadProgress
        // switches it back to determinate when the first real progress value arrives.
        if (!progressView.isIndeterminate())
            progressView.setIndeterminate(true);
    }

    /**
     * Maps direction and comment presence to one of four theme attributes. For example, incoming
     * with a comment gives r, and outgoing without a comment gives w.
     */
    private static int getTintColorId(boolean incoming, boolean hasComment) {
        if (incoming) {
            return hasComment ? R.attr.r : R.attr.v;
        }
        return hasComment ? R.attr.s : R.attr.w;
    }

    /**
     * Converts a millisecond count string to m:ss. For "75000": 75000/1000/60 = 1 and
     * 75000/1000%60 = 15, giving "1:15". "5000" gives "0:05". Minutes are not wrapped, so
     * "3723000" gives "62:03". A null input returns null, and a non-numeric string throws
     * NumberFormatException.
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

    private Drawable getPlayIcon(boolean incoming, boolean hasComment) {
        return LiveChatUtil.changeDrawableColor(getContext(), R.drawable.i, ColorUtils.getAttrColor(getContext(), getTintColorId(incoming, hasComment)));
    }

    private Drawable getPauseIcon(boolean incoming, boolean hasComment) {
        return LiveChatUtil.changeDrawableColor(getContext(), R.drawable.j, ColorUtils.getAttrColor(getContext(), getTintColorId(incoming, hasComment)));
    }

    /**
     * Builds the visitor download endpoint from the base URL, screen name and visitor id, plus the
     * attachment URL, size and file name; only the file name is URL-encoded. If a step throws, the
     * exception is logged and the URL built so far is returned. That is an empty string if the
     * first step failed.
     */
    private String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String url = "";
        try {
            url = ServerUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download",
                    LiveChatUtil.getScreenName(), chat.getVisitorid());
            url += "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
            url += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return url;
    }

    /**
     * Download completion callback for handleMediaAction. On success it rebinds the same chat and
     * message so the row moves to the playable state. The Unit return satisfies the Kotlin
     * function type.
     */
    private Unit onDownloadResult(Boolean success, Message message) {
        if (success)
            bind(salesIQChat, message);
        return Unit.INSTANCE;
    }

    /**
     * Delegates to the base class's handleMediaAction with the current fields and the state icon,
     * and rebinds through onDownloadResult when the download succeeds.
     */
    private void onDownloadClick(ChatActionListener actionListener, View view) {
        handleMediaAction(salesIQChat, message, stateIcon, actionListener, this::onDownloadResult);
    }

    /**
     * Does nothing unless canShowStatus allows it. The base class gets statusImage only when the
     * bound message has no comment, otherwise null. A failed or uploading status then overrides
     * the container views.
     */
    @Override
    public void updateMessageStatus(Message message, boolean isUpdated, ImageView statusView) {
        if(canShowStatus()) {
            super.updateMessageStatus(message,isUpdated,getMessage().getComment() == null ? statusImage : null);

            if (Message.MessageStatus.isFailed(message.getStatus())) {
                showFailedState();
            } else if (message.getStatus() == Message.MessageStatus.Uploading) {
                showUploadingState();
            }
        }
    }

    /**
     * Applies a value only when all of these hold: the bound message is uploading or its id is
     * downloading, the id matches, the holder still has an adapter position, and progress is not
     * negative. For example, a progress of -1 is ignored. The first accepted value resets the
     * spinner and makes it determinate.
     */
    public void updateUploadProgress(String id, int progress) {
        if (message.getStatus() == Message.MessageStatus.Uploading ||
                FileDownloader.getInstance().isDownloading(id)) {
            if (message.getId().equals(id) && getBindingAdapterPosition() != RecyclerView.NO_POSITION && progress > -1) {
                if (progressView.isIndeterminate()) {
                    progressView.resetSpinner();
                    progressView.setIndeterminate(false);
                }
                progressView.setProgress(progress);
            }
        }
    }

    @Override
    public MobilistenTextView getPrimaryTextView() {
        return titleView;
    }

    @Override
    public MobilistenTextView getSecondaryTextView() {
        return timeView;
    }

    /**
     * Flow: record fields, set the read status, style by comment and direction, then pick a state.
     * A Sent or read message chooses between download and playback by the local file. Any other
     * message shows failed or uploading.
     */
    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        this.message = message;
        this.salesIQChat = chat;

        // With no attachment nothing below runs, so the views keep whatever the previous bind set.
        if (message.getAttachment() != null) {

            if(isIncoming()){
                getReadStatusView().setVisibility(View.GONE);
            }else {
                getReadStatusView().setVisibility(View.VISIBLE);
                updateReadStatus(message);
            }

            // Reset
            seekBar.setProgress(0);

            // This URL is both the download source and the key under which AudioPlayer and
            // AudioPlaybackState track playback for this message.
            String audioUrl = buildDownloadUrl(chat, message.getAttachment());
            String time= message.getFormattedClientTime();
            // With a comment: commentLayout is hidden, bindComment renders the comment, and the
            // bubble gets padding on all four sides and a background. Without one: commentLayout
            // is shown, timeView gets the time, the bubble loses its background and bottom padding
            // is 0.
            if (message.getHasComment()) {
                commentLayout.setVisibility(View.GONE);
                bubbleLayout.setPadding(BaseMessageHolder.getBubblePadding(),
                        BaseMessageHolder.getBubblePadding(), BaseMessageHolder.getBubblePadding(), BaseMessageHolder.getBubblePadding());
                bindComment(message);
                // Each branch sets every color and visibility it uses, rather than relying on what
                // a previous bind left on the same views.
                if (isIncoming()) {
                    progressView.setColor(ColorUtils.getAttrColor(getContext(), R.attr.r));
                    stateIcon.setColorFilter(ColorUtils.getAttrColor(getContext(), R.attr.r));
                    seekBar.getProgressDrawable().setColorFilter(ColorUtils.getAttrColor(getContext(), R.attr.x),
                            PorterDuff.Mode.SRC_IN);
                    backgroundLayout.setBackground(ColorUtils.createDrawable(GradientDrawable.OVAL, ColorUtils.getAttrColor(getContext(), R.attr.p)));
                    getCommentTextView().setTextColor(ColorUtils.getAttrColor(getContext(), android.R.attr.textColorPrimary));
                    durationText.setTextColor(ColorUtils.getAttrColor(getContext(), R.attr.F));
                    seekBar.getThumb().setTint(ColorUtils.getAttrColor(getContext(), R.attr.z));
                    getReadStatusView().setVisibility(View.GONE);
                } else {
                    progressView.setColor(ColorUtils.getAttrColor(getContext(), R.attr.s));
                    stateIcon.setColorFilter(ColorUtils.getAttrColor(getContext(), R.attr.s));
                    seekBar.getProgressDrawable().setColorFilter(ColorUtils.getAttrColor(getContext(), R.attr.y),
                            PorterDuff.Mode.SRC_IN);
                    backgroundLayout.setBackground(ColorUtils.createDrawable(GradientDrawable.OVAL, ColorUtils.getAttrColor(getContext(), R.attr.q)));
                    getCommentTextView().setTextColor(ColorUtils.getAttrColor(getContext(), R.attr.a1));
                    durationText.setTextColor(ColorUtils.getAttrColor(getContext(), R.attr.G));
                    seekBar.getThumb().setTint(ColorUtils.getAttrColor(getContext(), R.attr.A));
                    getReadStatusView().setVisibility(View.VISIBLE);
                    updateReadStatus(message);
                }
                ViewUtils.applyBackground(bubbleLayout, null, BaseMessageHolder.getBubblePadding(), ColorUtils.getAttrColor(getContext(), R.attr.k));
            } else {
                bubbleLayout.setBackground(null);
                commentLayout.setVisibility(View.VISIBLE);
                // Resets the message layout and read status view in the branch that clears the
                // bubble background.
                ViewUtils.reset(getMessageLayout());
                ViewUtils.reset(getReadStatusView());
                bubbleLayout.setPadding(BaseMessageHolder.getBubblePadding(),
                        BaseMessageHolder.getBubblePadding(), BaseMessageHolder.getBubblePadding(), 0);
                timeView.setText(time);
                if (isIncoming()) {
                    progressView.setColor(ColorUtils.getAttrColor(getContext(), R.attr.v));
                    stateIcon.setColorFilter(ColorUtils.getAttrColor(getContext(), R.attr.v));
                    seekBar.getProgressDrawable().setColorFilter(ColorUtils.getAttrColor(getContext(), R.attr.D),
                            PorterDuff.Mode.SRC_IN);
                    backgroundLayout.setBackground(ColorUtils.createDrawable(GradientDrawable.OVAL, ColorUtils.getAttrColor(getContext(), R.attr.t)));
                    timeView.setTextColor(ColorUtils.getAttrColor(getContext(), R.attr.b1));
                    durationText.setTextColor(ColorUtils.getAttrColor(getContext(), R.attr.H));
                    seekBar.getThumb().setTint(ColorUtils.getAttrColor(getContext(), R.attr.B));
                    statusImage.setVisibility(View.GONE);
                } else {
                    progressView.setColor(ColorUtils.getAttrColor(getContext(), R.attr.w));
                    stateIcon.setColorFilter(ColorUtils.getAttrColor(getContext(), R.attr.w));
                    seekBar.getProgressDrawable().setColorFilter(ColorUtils.getAttrColor(getContext(), R.attr.E),
                            PorterDuff.Mode.SRC_IN);
                    backgroundLayout.setBackground(ColorUtils.createDrawable(GradientDrawable.OVAL, ColorUtils.getAttrColor(getContext(), R.attr.u)));
                    timeView.setTextColor(ColorUtils.getAttrColor(getContext(), R.attr.c1));
                    durationText.setTextColor(ColorUtils.getAttrColor(getContext(), R.attr.I));
                    seekBar.getThumb().setTint(ColorUtils.getAttrColor(getContext(), R.attr.C));
                    statusImage.setVisibility(View.VISIBLE);
                    updateReadStatus(message);
                }
            }
            // Only Sent or read messages can be downloaded or played. Every other status falls to
            // the final branch.
            if (message.getStatus() == Message.MessageStatus.Sent
                    || Boolean.TRUE.equals(message.isRead())) {
                File audioFile = null;
                if (message.getExtras() != null && message.getExtras().getLocalFilePath() != null) {
                    audioFile = new File(message.getExtras().getLocalFilePath());
                }
                // The audio counts as not downloaded when there is no local path, the file is
                // missing, or the recorded local size is below the attachment size. For example,
                // 40,000 bytes saved of 120,000 shows the file size and the download UI.
                if (audioFile == null || !audioFile.exists() || message.getAttachment() == null
                        || message.getExtras().getLocalFileSize() < message.getAttachment().getSize()) {
                    durationText.setText(FileSizeFormatter.format(message.getAttachment().getSize()));

                    // The seek bar swallows touches here because there is no local file to seek
                    // in.
                    setSeekTouchEnabled(false);

                    // While a download for this id is running, the row shows the spinner and the
                    // background tap handler is removed, so another tap cannot start a second
                    // download.
                    if (FileDownloader.getInstance().isDownloading(message.getId())) {
                        downloadContainer.setVisibility(View.VISIBLE);
                        playerContainer.setVisibility(View.GONE);
                        stateIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(
                                getContext(),
                                R.drawable.d3,
                                isIncoming() ? ColorUtils.getAttrColor(getContext(), R.attr.v) : ColorUtils.getAttrColor(getContext(), message.getHasComment() ? R.attr.a : R.attr.w)
                        ));
                        progressView.setVisibility(View.VISIBLE);
                        if (!progressView.isIndeterminate())
                            progressView.setIndeterminate(true);
                        backgroundLayout.setOnClickListener(null);
                    } else {
                        downloadContainer.setVisibility(View.GONE);
                        playerContainer.setVisibility(View.VISIBLE);
                        actionIcon.setImageDrawable(getDownloadIcon(isIncoming(),message.getHasComment()));

                        // A tap starts the download with a file name derived from the attachment
                        // name and the numeric message id, shows the spinner at once, then
                        // rebinds. The rebind takes the isDownloading branch above.
                        backgroundLayout.setOnClickListener(v -> {
                            FileDownloader.getInstance().start(
                                    message.getChatId(), message.getId(), audioUrl,
                                    FileNameUtils.INSTANCE.getFileName(message.getAttachment().getFileName(),LiveChatUtil.getLong(message.getId())),
                                    message.getAttachment().getSize()
                            );
                            downloadContainer.setVisibility(View.VISIBLE);
                            playerContainer.setVisibility(View.GONE);
                            stateIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(getContext(),R.drawable.d3, Color.WHITE));
                            progressView.setVisibility(View.VISIBLE);
                            bind(chat, message);
                        });
                    }
                } else {

                    downloadContainer.setVisibility(View.GONE);
                    playerContainer.setVisibility(View.VISIBLE);

                    setSeekTouchEnabled(true);

                    // The icon follows AudioPlayer's state for this URL, so a row rebound during
                    // playback shows pause.
                    actionIcon.setImageDrawable(AudioPlayer.isNotPlaying(audioUrl) ?
                            getPlayIcon(isIncoming(), message.getHasComment()) : getPauseIcon(isIncoming(), message.getHasComment()));
                    // The maximum is the media duration parsed as an int. Positions use the same
                    // unit, which formatDuration treats as milliseconds. A duration that is not an
                    // integer string makes parseInt throw.
                    seekBar.setMax(Integer.parseInt(LiveChatUtil.getString(message.getExtras().getMediaDuration())));

                    // Retrieve progress of audio duration
                    int position = AudioPlaybackState.getPosition(audioUrl);
                    seekBar.setProgress(0);
                    if (position != 0) {
                        seekBar.setProgress(position);
                        durationText.setText(formatDuration("" + position));
                    } else {
                        durationText.setText(message.getExtras().getMediaDurationText());
                    }

                    // Playback progress for this URL reaches onPlaybackProgress with the message
                    // captured at this bind.
                    AudioPlaybackState.setCallback(audioUrl, (progress, playing) -> onPlaybackProgress(message, progress, playing));

                    // Effectively final copy so the listener and click lambdas can capture the
                    // file.
                    File finalAudioFile = audioFile;
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                // A user drag saves the position, so later playback and rebinds
                                // start from it.
                                AudioPlaybackState.setPosition(audioUrl, progress);
                                durationText.setText(progress != 0 ?
                                        formatDuration("" + progress) : message.getExtras().getMediaDurationText());
                                // Seeking restarts playback at the new position only when AudioPlayer
                                // reports this url as not currently playing, matching the branch
                                // in onPlayClick.
                                if (AudioPlayer.isNotPlaying(audioUrl)) {
                                    AudioPlayer.playOrPause(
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

                    // The download container is hidden in this state, so its click handler is
                    // cleared and the background tap handles play and pause.
                    downloadContainer.setOnClickListener(null);
                    backgroundLayout.setOnClickListener(v -> onPlayClick(audioUrl, message, finalAudioFile, v));
                }
            } else {
                // Messages that are neither Sent nor read show the duration text only, with
                // seeking blocked.
                durationText.setText(message.getExtras().getMediaDurationText());

                setSeekTouchEnabled(false);

                if (Message.MessageStatus.isFailed(message.getStatus())) {
                    showFailedState();
                } else {
                    showUploadingState();
                }
            }
        }
    }

    /**
     * Casts the row's context to ChatActivity, which throws if the row sits in another context.
     * Views are updated only while the activity is live and the holder has an adapter position. A
     * zero progress shows the full duration text.
     */
    private void onPlaybackProgress(Message message, int progress, boolean playing) {
        ChatActivity activity = (ChatActivity) itemView.getContext();
        if (activity != null && LiveChatUtil.isActivityLive(activity)
                && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
            seekBar.setProgress(progress);
            durationText.setText(progress != 0 ?
                    formatDuration(progress + "") : message.getExtras().getMediaDurationText());
            actionIcon.setImageDrawable(playing ?
                    getPauseIcon(isIncoming(), message.getHasComment()) : getPlayIcon(isIncoming(), message.getHasComment()));
        }
    }

    /**
     * If another URL is playing, that URL's callback gets its saved position with playing set to
     * true, and the position is written back. This URL is then toggled. When not playing, the icon
     * becomes pause and -1 is passed as the position. When playing, the icon becomes play and the
     * current seek progress is passed.
     */
    private void onPlayClick(String audioUrl, Message message, File audioFile, View v) {
        String playingUrl = AudioPlayer.getPlayingUrl();
        if (playingUrl != null && !playingUrl.equals(audioUrl)) {
            AudioPlaybackState.Callback playingCallback = AudioPlaybackState.getCallback(playingUrl);
            if (playingCallback != null) {
                playingCallback.onProgress(AudioPlaybackState.getPosition(playingUrl), true);
                AudioPlaybackState.setPosition(playingUrl, AudioPlaybackState.getPosition(playingUrl));
            }
        }

        if (AudioPlayer.isNotPlaying(audioUrl)) {
            actionIcon.setImageDrawable(getPauseIcon(isIncoming(), message.getHasComment()));
            AudioPlayer.playOrPause(message.getId(), audioUrl,
                    Uri.fromFile(audioFile), -1);
        } else {
            actionIcon.setImageDrawable(getPlayIcon(isIncoming(), message.getHasComment()));
            AudioPlayer.playOrPause(message.getId(), audioUrl,
                    Uri.fromFile(audioFile), seekBar.getProgress());
        }
    }

    /**
     * Returns true for every event, so the seek bar never receives the touch and cannot be
     * dragged.
     */
    private static boolean ignoreTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Reports false on ACTION_DOWN and true on ACTION_UP or ACTION_CANCEL to the touch-state
     * callback. Returning false leaves the SeekBar to handle the event normally.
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

    /**
     * Swaps touch listeners instead of disabling the view, so the seek bar keeps its appearance
     * while drags are blocked.
     */
    private void setSeekTouchEnabled(boolean enabled) {
        if (enabled) {
            seekBar.setOnTouchListener(this::onSeekTouch);
        } else {
            seekBar.setOnTouchListener(AudioMessageHolder::ignoreTouch);
        }
    }

    /**
     * Hides both status views and the spinner, and shows the download container with the t1 icon
     * in place of the player.
     */
    private void showFailedState() {
        statusImage.setVisibility(View.GONE);
        getReadStatusView().setVisibility(View.GONE);
        downloadContainer.setVisibility(View.VISIBLE);
        playerContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        stateIcon.setImageResource(R.drawable.t1);
    }
}
