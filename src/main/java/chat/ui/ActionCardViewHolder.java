/*
 * Binds a message into a card row: its text, an optional image from the meta's display card, and
 * an action button that appears only for the chat's last message when the chat status is 2, 6 or
 * 5. A tap on the image passes the bound message to the card listener. A tap on the button opens
 * TimeSlotFragment over the activity's content, with the message meta as JSON. The fragment's
 * result is then passed back through the widget action listener. onClick reads the message stored
 * by the latest bind, so bind must run before any click.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.state.ChatUtils;

import app.timeslots.TimeSlotFragment;

import listeners.ChatActionListener;
import listeners.WidgetActionListener;

import images.ImageLoader;

import formatting.MessageTextBinder;

import core.GsonUtil;

public class ActionCardViewHolder extends BaseMessageHolder implements View.OnClickListener {

    private ImageView thumbnail;
    private LinearLayout actionContainer;
    private TextView actionLabel;
    private ImageView iconView;
    /**
     * Replaced on every bind and read by onClick, so a click acts on the message the row shows
     * now.
     */
    private Message boundMessage;

    /**
     * The same listener is handed to the base holder and kept here for dispatchAction.
     */
    private WidgetActionListener actionListener;
    private ChatActionListener cardListener;

    public ActionCardViewHolder(View view, ConstraintLayout parentLayout, WidgetActionListener actionListener, ChatActionListener cardListener) {
        super(view);
        super.setMessageLayout(parentLayout);
        super.setWidgetActionListener(actionListener);
        this.actionListener = actionListener;
        this.cardListener = cardListener;
        thumbnail = view.findViewById(R.id.P1);
        actionContainer = view.findViewById(R.id.B1);
        // Tints the container background with a theme attribute color, drawn over the drawable
        // with SRC_ATOP.
        actionContainer.getBackground().setColorFilter(ColorUtils.getAttrColor(actionContainer.getContext(), R.attr.J), PorterDuff.Mode.SRC_ATOP);
        actionLabel = view.findViewById(R.id.D1);
        actionLabel.setTypeface(ChatUtils.getTypeface());
        iconView = view.findViewById(R.id.C1);
        iconView.setColorFilter(ColorUtils.getAccentColor(view.getContext()));
    }

    /**
     * A label that is null, or a missing listener, drops the action silently.
     */
    private void dispatchAction(String label, Message.MessageType type, String json, String formName) {
        if (actionListener != null && label != null) {
            actionListener.onWidgetAction(label, type, json, formName);
        }
    }

    private void onImageClick(Message message, View v) {
        cardListener.onCardImageClick(message);
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);

        this.boundMessage = message;

        // The last argument is true for every message except the last one.
        MessageTextBinder.setMessageText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());

        // The image shows only when the meta, its display card and that card's image are all
        // non-null. Every other case hides the view, which also clears an image left from an
        // earlier bind of this recycled row.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null) {
            if (message.getMeta().getDisplayCard().getImage() != null) {
                thumbnail.setVisibility(View.VISIBLE);
                ImageLoader.load(thumbnail, message.getMeta().getDisplayCard().getImage(), 10.0F);
            } else {
                thumbnail.setVisibility(View.GONE);
            }
        } else {
            thumbnail.setVisibility(View.GONE);
        }

        // Set again on each bind so the lambda captures the current message, not one from an
        // earlier bind.
        thumbnail.setOnClickListener(v -> onImageClick(message, v));

        // A null chat or an earlier message hides the button. For example, status 5 on the last
        // message shows it, while status 2 on an earlier message hides it.
        if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            actionContainer.setVisibility(View.VISIBLE);
            // Without a meta or input card there is no label, and the default text shows.
            String label = message.getMeta() != null && message.getMeta().getInputCard() != null ? message.getMeta().getInputCard().getLabel() : null;
            if (label == null) {
                actionLabel.setText(R.string.f2);
            } else {
                actionLabel.setText(label);
            }

            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                actionContainer.setVisibility(View.GONE);
            } else {
                actionContainer.setOnClickListener(this);
            }
        } else {
            actionContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == actionContainer.getId()) {

            // boundMessage is the message from the latest bind, so a click acts on the message
            // now shown.
            if (boundMessage.getMeta() != null) {
                // The view's context must be an AppCompatActivity, or this cast throws.
                AppCompatActivity activity = (AppCompatActivity) actionContainer.getContext();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                TimeSlotFragment timeSlotFragment = new TimeSlotFragment();
                Bundle bundle = new Bundle();
                // The whole meta is serialized with Gson under the key "data" for the fragment to
                // read.
                bundle.putString("data", GsonUtil.getGson().toJson(boundMessage.getMeta()));
                timeSlotFragment.setArguments(bundle);
                // The fragment is added over android.R.id.content, so it covers the screen. Its
                // back-stack entry lets Back remove it, and both the tag and the back-stack name
                // are the class name.
                fragmentManager.beginTransaction().add(android.R.id.content, timeSlotFragment, TimeSlotFragment.class.getName()).addToBackStack(TimeSlotFragment.class.getName()).commit();
                // Results from the fragment go through dispatchAction, so a null label or missing
                // listener drops them.
                timeSlotFragment.setListener((label, type, json, formName) -> dispatchAction(label, type, json, formName));
            }
        }
    }
}
