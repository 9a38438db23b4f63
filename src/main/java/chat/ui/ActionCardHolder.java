/*
 * Renders a chat message as a card with an optional image and, on the last message of a chat whose
 * status is 2, 5 or 6, a single action button. The constructor finds and tints the views once per
 * holder. bind runs for each message and decides whether the image, the button and the footer are
 * shown. Tapping the button reaches onClick, which after a short delay adds a TimeSlotFragment
 * built from the message meta. That fragment's answer is passed to the widget action listener
 * through forwardSelection.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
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

import core.GsonUtil;
import formatting.MessageTextBinder;
import images.ImageLoader;

import listeners.ChatActionListener;
import listeners.WidgetActionListener;

/**
 * Acts as the click listener for the button container only; the image gets its own lambda in bind.
 */
public class ActionCardHolder extends BaseMessageHolder implements View.OnClickListener {

  /**
   * Kept here as well as in the base class because the delayed task reads it; when it is null,
   * forwardSelection drops the fragment's answer.
   */
  WidgetActionListener actionListener;
  private ChatActionListener messageHandler;
  private ImageView imageView;
  private LinearLayout buttonContainer;
  private TextView footerTextView;
  private TextView buttonTextView;
  private ImageView buttonIcon;

  /**
   * The layout must contain every view id looked up below, or the tinting calls fail on a null
   * view. Tints and the typeface are applied once here, not on each bind.
   */
  public ActionCardHolder(View itemView, ConstraintLayout layout, WidgetActionListener messageActionListener, ChatActionListener messageHandler) {
    super(itemView);
    super.setMessageLayout(layout);
    super.setWidgetActionListener(messageActionListener);
    this.actionListener = messageActionListener;
    this.messageHandler = messageHandler;

    imageView = itemView.findViewById(R.id.P1);
    buttonContainer = itemView.findViewById(R.id.B1);
    footerTextView = itemView.findViewById(R.id.h1);

    // SRC_ATOP keeps the background drawable's shape and alpha but replaces its color with the
    // theme attribute's color.
    buttonContainer.getBackground()
                   .setColorFilter(ColorUtils.getAttrColor(buttonContainer.getContext(), R.attr.J), PorterDuff.Mode.SRC_ATOP);
    buttonTextView = itemView.findViewById(R.id.D1);
    buttonTextView.setTypeface(ChatUtils.getMediumTypeface());
    buttonIcon = itemView.findViewById(R.id.C1);
    buttonIcon.setColorFilter(ColorUtils.getAttrColor(itemView.getContext(), R.attr.K));
  }

  /**
   * Hands the whole message to the chat handler, which must have been given to the constructor.
   */
  private void onImageClick(Message message, View view) {
    this.messageHandler.onCardImageClick(message);
  }

  @Override
  public void bind(SalesIQChat chat, Message message) {
    super.bind(chat, message);
    MessageTextBinder.setMessageText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());
    // The footer shows only when neither the image nor the button does; each branch below that
    // shows one of them clears this flag.
    boolean isFooterVisible = true;
    if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
      imageView.setVisibility(View.VISIBLE);
      isFooterVisible = false;
      ImageLoader.load(imageView, message.getMeta().getDisplayCard().getImage(),10);
    } else {
      imageView.setVisibility(View.GONE);
    }
    // Set on every bind, even when the image is hidden, so a reused holder never keeps the
    // previous message's listener.
    imageView.setOnClickListener((v) -> {
      onImageClick(message, v);
    });
    // The button is hidden in every other case, so a recycled holder does not keep an earlier
    // message's button.
    if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
      isFooterVisible = false;
      // Without a meta or input card there is no label, and the default text shows.
      String buttonText = message.getMeta() != null && message.getMeta().getInputCard() != null ? message.getMeta().getInputCard().getLabel() : null;
      if (buttonText == null) {
        buttonTextView.setText(R.string.T1);
      } else {
        buttonTextView.setText(buttonText);
      }
      buttonContainer.setVisibility(View.VISIBLE);
      buttonContainer.setOnClickListener(this);
    } else {
      buttonContainer.setVisibility(View.GONE);
    }
    // Uses getMessage() rather than the parameter. This assumes super.bind stored the
    // message being bound.
    updateFooter(getMessage(),isFooterVisible,footerTextView);
  }

  @Override
  public void onClick(View view) {
    // The task runs 200 ms later on a Handler bound to the current thread's looper. It calls
    // getMessage() only when it runs, so it uses whatever message is bound at that moment.
    if (view.getId() == buttonContainer.getId()) {
      new Handler().postDelayed(new Runnable() {
        private void forwardSelection(String label, Message.MessageType type, String json, String formName) {
          if (actionListener != null) {
            actionListener.onWidgetAction(label, type, json, formName);
          }
        }

        @Override
        public void run() {
          // The button's context must be an AppCompatActivity, or this cast throws
          // ClassCastException.
          FragmentManager fragmentManager = ((AppCompatActivity) buttonContainer.getContext()).getSupportFragmentManager();
          TimeSlotFragment fragment = new TimeSlotFragment();
          // A dated card's input card has no type of its own: the answer takes the message's
          fragment.setListener((label, type, json, formName) -> forwardSelection(label, type != null ? type : getMessage().getMessageType(), json, formName));

          Bundle data = new Bundle();
          // The fragment reads the message meta, serialized with Gson, from the key "data".
          data.putString("data", GsonUtil.getGson().toJson(getMessage().getMeta()));
          fragment.setArguments(data);
          // Adding the fragment over android.R.id.content with addToBackStack lets the back button
          // remove it again.
          fragmentManager.beginTransaction()
            .add(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit();
        }
      }, 200);
    }
  }
}
