package chat.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.c_2;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.f0_2;

import com.zoho.livechat.android.j_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.n_2;
import com.zoho.livechat.android.q_2;
import com.zoho.livechat.android.utils.n0_2;

import app.livechat.state.ChatUtils;

import app.timeslots.InputCardFragment;

import listeners.ChatActionListener;
import listeners.WidgetActionListener;

import images.ImageLoader;

import forms.FormStorage;

import core.AppContext;

/**
 * Chat message row that may show a card image and, on the last message of a chat in certain
 * states, an action button opening an input card sheet.
 */
public class ActionCardViewHolder extends BaseMessageHolder implements View.OnClickListener {

    private ImageView thumbnail;
    private LinearLayout actionContainer;
    private TextView actionLabel;
    private ImageView iconView;
    private Message messageElement;

    private WidgetActionListener actionListener;
    private ChatActionListener cardListener;

    public ActionCardViewHolder(View view, ConstraintLayout parentLayout, WidgetActionListener actionListener, ChatActionListener cardListener) {
        super(view);
        super.setParentLayout(parentLayout);
        super.setWidgetActionListener(actionListener);
        this.actionListener = actionListener;
        this.cardListener = cardListener;
        thumbnail = view.findViewById(n_2.P1);
        actionContainer = view.findViewById(n_2.B1);
        actionContainer.getBackground().setColorFilter(n0_2.e(actionContainer.getContext(), j_2.J), PorterDuff.Mode.SRC_ATOP);
        actionLabel = view.findViewById(n_2.D1);
        actionLabel.setTypeface(ChatUtils.getTypeface());
        iconView = view.findViewById(n_2.C1);
        iconView.setColorFilter(n0_2.a(view.getContext()));
    }

    /**
     * Action data that is null, or a missing listener, drops the action silently.
     */
    private void dispatchAction(String actionData, Message.g_2 messageType, Object handlerData, String label) {
        if (actionListener != null && actionData != null) {
            actionListener.onAction(actionData, messageType, handlerData, label);
        }
    }

    private void onImageClick(Message messageObject, View v) {
        cardListener.onMessageImageClick(messageObject);
    }

    @Override
    public void bind(SalesIQChat chatObject, Message messageObject) {
        super.bind(chatObject, messageObject);

        this.messageElement = messageObject;

        FormStorage.setMessageContent(getMessageTextView(), messageObject.getContent(), messageObject, getMessageLayout(), !messageObject.isLastMessage());

        // The thumbnail appears only when both a display card and its image exist, and is hidden
        // otherwise so a recycled row does not keep an old image.
        if (messageObject.getMeta() != null && messageObject.getMeta().getDisplayCard() != null) {
            if (messageObject.getMeta().getDisplayCard().getImage() != null) {
                thumbnail.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(thumbnail, messageObject.getMeta().getDisplayCard().getImage(), 10.0F);
            } else {
                thumbnail.setVisibility(View.GONE);
            }
        } else {
            thumbnail.setVisibility(View.GONE);
        }

        // The click listener is set even when the thumbnail is hidden, and always captures this
        // bind's message.
        thumbnail.setOnClickListener(v -> onImageClick(messageObject, v));

        // Only the last message offers the action, and only for chat status 2, 5 or 6.
        if (messageObject.isLastMessage() && chatObject != null && (chatObject.getStatus() == 2 || chatObject.getStatus() == 6 || chatObject.getStatus() == 5)) {
            actionContainer.setVisibility(View.VISIBLE);
            // Assumes the meta and input card are present whenever this branch runs; a missing one
            // throws here.
            String label = messageObject.getMeta().getInputCard().getLabel();
            if (label == null) {
                actionLabel.setText(q_2.f2);
            } else {
                actionLabel.setText(label);
            }

            // Statuses 3 and 4 cannot reach here because the outer condition allows only 2, 5 or
            // 6.
            if (chatObject.getStatus() == 4 || chatObject.getStatus() == 3) {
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

            // messageElement is the message from the latest bind, so a click acts on the message
            // now shown.
            if (messageElement.getMeta() != null) {
                // Assumes the view's context is the hosting activity of this type; any other
                // context fails the cast.
                c_2 activity = (c_2) actionContainer.getContext();
                f0_2 fm = activity.U();
                InputCardFragment actionBottomSheetDialog = new InputCardFragment();
                Bundle bundle = new Bundle();
                // The meta is passed to the sheet serialised as a string under the key "data".
                bundle.putString("data", AppContext.getSerializer().u(messageElement.getMeta()));
                actionBottomSheetDialog.q2(bundle);
                // The fragment is placed over the activity content and added to the back stack, so
                // back dismisses it.
                fm.q().c(android.R.id.content, actionBottomSheetDialog, InputCardFragment.class.getName()).g(InputCardFragment.class.getName()).h();
                // The listener is attached after the transaction is committed; the sheet's results
                // are passed on through dispatchAction.
                actionBottomSheetDialog.setOnActionListener((actionData, messageType, handlerData, label) -> dispatchAction(actionData, messageType, handlerData, label));
            }
        }
    }
}
