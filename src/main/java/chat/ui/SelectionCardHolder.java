package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.zoho.livechat.android.j_2;
import com.zoho.livechat.android.m_2;
import com.zoho.livechat.android.n_2;
import com.zoho.livechat.android.q_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.n0_2;

import app.livechat.state.ChatUtils;

import content.FormStorage;
import images.ImageLoader;
import json.MapJsonUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import listeners.ChatActionListener;
import listeners.WidgetActionListener;

/**
 * Chat card holder for single- and multi-select input cards. Single selection answers on tap;
 * multi-select gathers choices and sends them from the submit button.
 */
public class SelectionCardHolder extends BaseMessageHolder implements View.OnClickListener {

  private FlexboxLayout optionsContainer;
  private ImageView imageView;
  private final RelativeLayout videoContainer;
  private LinearLayout submitButton;
  private TextView submitText;
  private ChatActionListener messageHandler;
  private final RelativeLayout linkContainer;
  private TextView footerText;
  private ImageView playIcon;

  private Message.g_2 cardType;

  /**
   * Choices made from plain string options. Used only when the options carry no ids.
   */
  private ArrayList<String> selectedItems = new ArrayList<>();
  /**
   * Choices made from object options, each kept as an "id" and "text" pair. Used when hasIdOptions
   * is set.
   */
  private ArrayList<Hashtable<String, String>> selectedPairs = new ArrayList<>();
  /**
   * Set by bindMessage once any option is a JSON object. It is never reset, so a recycled holder
   * keeps it from an earlier bind.
   */
  private boolean hasIdOptions = false;
  private WidgetActionListener actionListener;
  /**
   * Copied from the input card on bind and used only for the error shown when submit is pressed
   * too early.
   */
  private int minimumSelection = 1;

  public SelectionCardHolder(
    View itemView, ConstraintLayout layout, WidgetActionListener messageActionListener, Message.g_2 type, ChatActionListener messageHandler) {
    super(itemView);
    super.setLayout(layout);
    super.setMessageActionListener(messageActionListener);
    this.actionListener = messageActionListener;
    this.cardType = type;
    this.messageHandler = messageHandler;

    imageView = itemView.findViewById(n_2.P1);
    optionsContainer = itemView.findViewById(n_2.O2);
    videoContainer = itemView.findViewById(n_2.a6);
    linkContainer = itemView.findViewById(n_2.d5);
    playIcon = itemView.findViewById(n_2.c5);
    submitButton = itemView.findViewById(n_2.B1);
    submitButton.getBackground().setColorFilter(n0_2.e(submitButton.getContext(), j_2.J), PorterDuff.Mode.SRC_ATOP);
    submitButton.setOnClickListener(this);
    submitText = itemView.findViewById(n_2.D1);
    submitText.setTypeface(ChatUtils.getMediumTypeface());
    footerText=itemView.findViewById(n_2.h7);
    footerText.setTypeface(ChatUtils.getRegularTypeface());
  }

  /**
   * Builds one tappable option chip. A max of 0 means there is no upper limit; min and max are
   * checked against the selection held in this holder.
   */
  private View createOptionView(final String text, final String optionId, final int min, final int max) {
    final RelativeLayout container = new RelativeLayout(optionsContainer.getContext());
    container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                           FrameLayout.LayoutParams.WRAP_CONTENT));

    final CardView cardContainer = new CardView(optionsContainer.getContext());
    cardContainer.setLayoutParams(
      new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    cardContainer.setRadius(getCornerRadius());
    cardContainer.setCardElevation(0);
    cardContainer.setCardBackgroundColor(Color.TRANSPARENT);

    final LinearLayout optionContainer = new LinearLayout(optionsContainer.getContext());
    optionContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                 FrameLayout.LayoutParams.WRAP_CONTENT));
    LiveChatUtil.applySelectableItemBackground(optionContainer);

    optionContainer.setMinimumWidth(ChatUtils.dpToPx(42));
    optionContainer.setGravity(Gravity.CENTER_HORIZONTAL);
    optionContainer.setBackgroundColor(n0_2.e(optionContainer.getContext(), cardType == Message.g_2.WidgetSingleSelection ? j_2.W : j_2.P));
    optionContainer.setClickable(true);

    final TextView titleView = new TextView(optionsContainer.getContext());
    titleView.setTypeface(ChatUtils.getRegularTypeface());
    final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                LinearLayout.LayoutParams.WRAP_CONTENT);
    titleParams.setMargins(getHorizontalMargin(), getVerticalMargin(), getHorizontalMargin(), getVerticalMargin());
    titleView.setLayoutParams(titleParams);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    titleView.setTextColor(
      n0_2.e(titleView.getContext(), cardType == Message.g_2.WidgetSingleSelection ? j_2.V : j_2.Q));
    titleView.setText(text);
    titleView.setTypeface(ChatUtils.getRegularTypeface());

    optionContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A single selection reports the tap at once and keeps no state.
        if (cardType == Message.g_2.WidgetSingleSelection) {
          if (actionListener != null) {
            actionListener.onOptionSelected(text, Message.g_2.WidgetSingleSelection, text, optionId);
          }
        } else {
          // Options with an id are tracked as pairs, matched by their text without regard to case.
          if (optionId != null) {
            boolean shouldAdd = true;
            for (int i = 0, size = selectedPairs.size(); i < size; i++) {
              Hashtable<String, String> selectValue = selectedPairs.get(i);
              if (selectValue != null) {
                if (text.equalsIgnoreCase(LiveChatUtil.getString(selectValue.get("text")))) {
                  shouldAdd = false;
                  // Breaking right after remove keeps the loop index and the cached size valid.
                  selectedPairs.remove(i);
                  optionContainer.setBackgroundColor(
                    n0_2.e(optionContainer.getContext(), j_2.P));
                  titleView.setTextColor(
                    n0_2.e(titleView.getContext(), j_2.Q));
                  break;
                }
              }
            }
            if (shouldAdd) {
              // With max 3, a fourth tap shows a toast and adds nothing; a tap that deselects is
              // always allowed.
              if (max != 0 && selectedPairs.size() == max) {
                Toast.makeText(cardContainer.getContext(), q_2.n2, Toast.LENGTH_SHORT).show();
              } else {
                Hashtable<String, String> selectValue = new Hashtable<>();
                selectValue.put("id", optionId);
                selectValue.put("text", text);
                selectedPairs.add(selectValue);
                optionContainer.setBackgroundColor(n0_2.e(optionContainer.getContext(), j_2.N));
                titleView.setTextColor(
                  n0_2.e(titleView.getContext(), j_2.O));
              }
            }
            // Submit is dimmed below the minimum. onClick reads this alpha to decide whether to
            // send, so the two values must stay in step.
            if (selectedPairs.size() < min) {
              submitText.setAlpha(0.38f);
            } else {
              submitText.setAlpha(1f);
            }
          } else {
            // Plain options are keyed by their text, so two options with the same text toggle
            // together.
            if (selectedItems.contains(text)) {
              selectedItems.remove(text);
              optionContainer.setBackgroundColor(n0_2.e(optionContainer.getContext(), j_2.P));
              titleView.setTextColor(n0_2.e(titleView.getContext(), j_2.Q));
            } else {
              if (max != 0 && selectedItems.size() == max) {
                Toast.makeText(cardContainer.getContext(), q_2.n2, Toast.LENGTH_SHORT).show();
              } else {
                selectedItems.add(text);
                optionContainer.setBackgroundColor(n0_2.e(optionContainer.getContext(), j_2.N));
                titleView.setTextColor(
                  n0_2.e(titleView.getContext(), j_2.O));
              }
            }
            if (selectedItems.size() < min) {
              submitText.setAlpha(0.38f);
            } else {
              submitText.setAlpha(1f);
            }
          }
        }
      }
    });

    optionContainer.addView(titleView);
    cardContainer.addView(optionContainer);
    container.addView(cardContainer);
    return container;
  }

  /**
   * Opens the link only when the handler and the whole meta, card, link and URL chain are present.
   * The view argument is not used.
   */
  private void openLink(Message message, View view) {
    if (this.messageHandler != null && message.getMeta() != null && message.getMeta().getDisplayCard() != null
        && message.getMeta().getDisplayCard().getLinkInfo() != null && message.getMeta().getDisplayCard()
                                                                              .getLinkInfo()
                                                                              .getUrl() != null) {
      LiveChatUtil.openUrl(LiveChatUtil.getString(message.getMeta().getDisplayCard().getLinkInfo().getUrl()));
    }
  }

  /**
   * Expects footerText to already have MarginLayoutParams, or the cast fails.
   */
  private void setFooterBottomMargin(int dpValue) {
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) footerText.getLayoutParams();
    params.bottomMargin = ChatUtils.dpToPx(dpValue);
    footerText.setLayoutParams(params);
  }

  @Override
  public void bindMessage(SalesIQChat chat, Message message) {
    super.bindMessage(chat, message);

    // The holder may be recycled, so choices from the last message are dropped before binding the
    // new one.
    selectedItems.clear();
    selectedPairs.clear();

    FormStorage.bindContent(getContentView(), message.getContent(), message, isMyMessage(), !message.isLastMessage());

    videoContainer.setVisibility(View.GONE);
    boolean isFooterVisible = true;
    // An image is shown when the display card has an image, or has a link thumbnail.
    if (message.getMeta()!=null&&message.getMeta().getDisplayCard() != null && (message.getMeta().getDisplayCard().getImage() != null || (message.getMeta()
                                                                                                                                                 .getDisplayCard()
                                                                                                                                                 .getLinkInfo() != null && message.getMeta()
                                                                                                                                                                                  .getDisplayCard()
                                                                                                                                                                                  .getLinkInfo()
                                                                                                                                                                                  .getThumbnailUrl() != null))) {
      String image = message.getMeta().getDisplayCard().getImage();
      // For video cards the thumbnail replaces the card image. The video container is hidden at
      // the start of each bind, so it shows only here.
      if (message.getMeta().getDisplayCard().getType() == Message.g_2.WidgetVideo) {
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta()
                                                                                             .getDisplayCard()
                                                                                             .getLinkInfo() != null) {
          image = LiveChatUtil.getString(message.getMeta().getDisplayCard().getLinkInfo().getThumbnailUrl());
        }
        videoContainer.setVisibility(View.VISIBLE);
        playIcon.setImageResource(m_2.j);
        playIcon.setPadding(0, 0, 0, 0);
        // The link listener is set only for video cards. A recycled holder can keep an older
        // listener, but its container stays hidden.
        linkContainer.setOnClickListener(view -> openLink(message, view));
      }
      imageView.setVisibility(View.VISIBLE);
      isFooterVisible = false;
      ImageLoader.load(imageView, image,10);
    } else {
      imageView.setVisibility(View.GONE);
    }

    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        messageHandler.onMessageClick(message);
      }
    });

    optionsContainer.setVisibility(View.GONE);
    submitButton.setVisibility(View.GONE);
    optionsContainer.setPadding(0, 0, 0, 0);
    // Options appear only on the last message of a chat in status 2, 5 or 6. In every other case
    // they stay hidden and the footer may show.
    if (message.getMeta()!=null&&message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)
        && message.getMeta().getInputCard() != null) {
      minimumSelection=message.getMeta().getInputCard().getMinimumSelection();
      optionsContainer.removeAllViews();
      JsonArray options = null;
      if (message.getMeta().getInputCard().getOptions() != null) {
        options = message.getMeta().getInputCard().getOptions().h();
      }
      if (options != null && !options.isEmpty()) {
        optionsContainer.setPadding(0, 0, 0, getBottomPadding());
        optionsContainer.setVisibility(View.VISIBLE);
        isFooterVisible = false;
        if (cardType == Message.g_2.WidgetMultiSelect) {
          submitButton.setVisibility(View.VISIBLE);
          // The lists were cleared above, so this compares 0 with the minimum. A minimum of 0 or
          // below enables submit straight away.
          if (selectedItems.size() < message.getMeta().getInputCard().getMinimumSelection()) {
            submitText.setAlpha(0.38f);
          } else {
            submitText.setAlpha(1f);
          }
        }
        int size = options.size();
        for (int i = 0; i < size; i++) {
          JsonElement optionElement = options.u(i);
          // JSON nulls are skipped. An object is read through its "text" and "id" members and
          // anything else as a plain string.
          if (optionElement != null && !optionElement.q()) {
            View singleOption = null;
            if (optionElement.r()) {
              hasIdOptions = true;
              singleOption = createOptionView(optionElement.j().y("text").o(), optionElement.j().y("id").o(),
                                              message.getMeta().getInputCard().getMinimumSelection(),
                                              message.getMeta().getInputCard().getMaximumSelection()
                                             );
            } else if (!optionElement.q()) {
              String option = optionElement.o();
              singleOption = createOptionView(option, null, message.getMeta().getInputCard().getMinimumSelection(),
                                              message.getMeta().getInputCard().getMaximumSelection());
            }
            if(singleOption!=null){
              optionsContainer.addView(singleOption);
            }
          }
        }
      }
    }
    updateFooter(message, isFooterVisible, footerText);
    // A smaller bottom margin when the submit button sits below the footer.
    setFooterBottomMargin(submitButton.getVisibility()==View.VISIBLE?4:10);
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == submitButton.getId()) {
      // The submit text stays dimmed until the minimum number of options is selected.
      if (submitText.getAlpha() == 1) {
        // Id options send the joined texts as the label and the list of id/text pairs as JSON.
        // Plain options send the texts both ways.
        if (hasIdOptions) {
          if (!selectedPairs.isEmpty() && actionListener != null) {
            ArrayList<String> options = new ArrayList<>();
            for (int i = 0; i < selectedPairs.size(); i++) {
              options.add(selectedPairs.get(i).get("text"));
            }
            actionListener.onOptionSelected(TextUtils.join(", ", options), Message.g_2.WidgetMultiSelect,
                                            MapJsonUtils.toJson(selectedPairs), null);
          }
        } else if (!selectedItems.isEmpty() && actionListener != null) {
          actionListener.onOptionSelected(TextUtils.join(", ", selectedItems), Message.g_2.WidgetMultiSelect,
                                          MapJsonUtils.toJson(selectedItems), null);
        }
      } else {
        showMinimumSelectionError(minimumSelection);
      }
    }
  }
}
