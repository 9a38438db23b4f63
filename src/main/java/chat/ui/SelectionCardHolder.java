/*
 * Renders a chat message whose input card offers options. A single-selection card replies as soon
 * as an option is tapped; any other card type toggles options and sends them with a submit button.
 * bind resets the selection state, shows an image or video thumbnail from the display card, and
 * builds one chip per option through createOptionView when the message qualifies. Each chip's
 * click handler updates selectedItems for plain string options or selectedPairs for object
 * options, then dims or restores the submit text. onClick reads that alpha to decide whether to
 * send the choices to the widget action listener or report the minimum.
 */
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
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.state.ChatUtils;

import formatting.MessageTextBinder;
import images.ImageLoader;
import json.MapJsonUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import listeners.ChatActionListener;
import listeners.WidgetActionListener;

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

  /**
   * Fixed at construction. It decides single or multiple selection behaviour and the chip colors
   * for every option this holder builds.
   */
  private Message.MessageType cardType;

  /**
   * Texts of the chosen plain string options, in tap order; used only for options that have no id.
   */
  private ArrayList<String> selectedItems = new ArrayList<>();
  /**
   * One table per chosen object option, with the keys "id" and "text". Entries are matched by
   * text, ignoring case, not by id.
   */
  private ArrayList<Hashtable<String, String>> selectedPairs = new ArrayList<>();
  /**
   * Set by bind once any option is a JSON object, and cleared at the start of each bind.
   */
  private boolean hasIdOptions = false;
  private WidgetActionListener actionListener;
  /**
   * Copied from the input card in bind and reported by onClick when submit is tapped too early. It
   * keeps its last value when bind skips building options.
   */
  private int minimumSelection = 1;

  /**
   * Registers itself once as the submit button's listener; bind only toggles the button's
   * visibility.
   */
  public SelectionCardHolder(
    View itemView, ConstraintLayout layout, WidgetActionListener messageActionListener, Message.MessageType type, ChatActionListener messageHandler) {
    super(itemView);
    super.setMessageLayout(layout);
    super.setWidgetActionListener(messageActionListener);
    this.actionListener = messageActionListener;
    this.cardType = type;
    this.messageHandler = messageHandler;

    imageView = itemView.findViewById(R.id.P1);
    optionsContainer = itemView.findViewById(R.id.O2);
    videoContainer = itemView.findViewById(R.id.a6);
    linkContainer = itemView.findViewById(R.id.d5);
    playIcon = itemView.findViewById(R.id.c5);
    submitButton = itemView.findViewById(R.id.B1);
    submitButton.getBackground().setColorFilter(ColorUtils.getAttrColor(submitButton.getContext(), R.attr.J), PorterDuff.Mode.SRC_ATOP);
    submitButton.setOnClickListener(this);
    submitText = itemView.findViewById(R.id.D1);
    submitText.setTypeface(ChatUtils.getMediumTypeface());
    footerText=itemView.findViewById(R.id.h7);
    footerText.setTypeface(ChatUtils.getRegularFont());
  }

  /**
   * Builds a wrap-content RelativeLayout that holds a transparent, rounded CardView, which holds a
   * clickable chip with the option text. A null optionId marks a plain string option. min and max
   * come from the input card, and a max of 0 means there is no upper limit.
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
    // Single selection uses its own pair of colors. Other card types start with the unselected
    // colors that a deselect restores below.
    optionContainer.setBackgroundColor(ColorUtils.getAttrColor(optionContainer.getContext(), cardType == Message.MessageType.WidgetSingleSelection ? R.attr.W : R.attr.P));
    optionContainer.setClickable(true);

    final TextView titleView = new TextView(optionsContainer.getContext());
    titleView.setTypeface(ChatUtils.getRegularFont());
    final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                LinearLayout.LayoutParams.WRAP_CONTENT);
    titleParams.setMargins(getHorizontalMargin(), getVerticalMargin(), getHorizontalMargin(), getVerticalMargin());
    titleView.setLayoutParams(titleParams);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    titleView.setTextColor(
      ColorUtils.getAttrColor(titleView.getContext(), cardType == Message.MessageType.WidgetSingleSelection ? R.attr.V : R.attr.Q));
    titleView.setText(text);
    titleView.setTypeface(ChatUtils.getRegularFont());

    optionContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Single selection replies at once: the text is sent as both label and value, with the
        // option id as the last argument (null for plain strings).
        if (cardType == Message.MessageType.WidgetSingleSelection) {
          if (actionListener != null) {
            actionListener.onWidgetAction(text, Message.MessageType.WidgetSingleSelection, text, optionId);
          }
        } else {
          // Object options are toggled by a case-insensitive text match, so two options that
          // differ only in case share one selection slot.
          if (optionId != null) {
            boolean shouldAdd = true;
            // The loop breaks right after remove, so the cached size is never used on the
            // shortened list.
            for (int i = 0, size = selectedPairs.size(); i < size; i++) {
              Hashtable<String, String> pair = selectedPairs.get(i);
              if (pair != null) {
                if (text.equalsIgnoreCase(LiveChatUtil.getString(pair.get("text")))) {
                  shouldAdd = false;
                  selectedPairs.remove(i);
                  optionContainer.setBackgroundColor(
                    ColorUtils.getAttrColor(optionContainer.getContext(), R.attr.P));
                  titleView.setTextColor(
                    ColorUtils.getAttrColor(titleView.getContext(), R.attr.Q));
                  break;
                }
              }
            }
            if (shouldAdd) {
              // For example, with max 2 and two pairs chosen, a third tap shows the limit toast
              // and changes nothing. A max of 0 skips this check.
              if (max != 0 && selectedPairs.size() == max) {
                Toast.makeText(cardContainer.getContext(), R.string.n2, Toast.LENGTH_SHORT).show();
              } else {
                Hashtable<String, String> pair = new Hashtable<>();
                pair.put("id", optionId);
                pair.put("text", text);
                selectedPairs.add(pair);
                optionContainer.setBackgroundColor(ColorUtils.getAttrColor(optionContainer.getContext(), R.attr.N));
                titleView.setTextColor(
                  ColorUtils.getAttrColor(titleView.getContext(), R.attr.O));
              }
            }
            // Dims the submit text to 0.38 while the selection count is below the minimum, and
            // sets it back to 1 otherwise. With min 2, one selection gives 0.38 and two give 1;
            // onClick relies on exactly these two values.
            if (selectedPairs.size() < min) {
              submitText.setAlpha(0.38f);
            } else {
              submitText.setAlpha(1f);
            }
          } else {
            // Plain options are toggled by exact, case-sensitive text in selectedItems, with the
            // same limit and dimming rules as the object options.
            if (selectedItems.contains(text)) {
              selectedItems.remove(text);
              optionContainer.setBackgroundColor(ColorUtils.getAttrColor(optionContainer.getContext(), R.attr.P));
              titleView.setTextColor(ColorUtils.getAttrColor(titleView.getContext(), R.attr.Q));
            } else {
              if (max != 0 && selectedItems.size() == max) {
                Toast.makeText(cardContainer.getContext(), R.string.n2, Toast.LENGTH_SHORT).show();
              } else {
                selectedItems.add(text);
                optionContainer.setBackgroundColor(ColorUtils.getAttrColor(optionContainer.getContext(), R.attr.N));
                titleView.setTextColor(
                  ColorUtils.getAttrColor(titleView.getContext(), R.attr.O));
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
   * Opens the link only when the handler, meta, display card, link info and URL are all present;
   * otherwise the tap does nothing.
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
   * The footer's layout params must be MarginLayoutParams, or the cast throws. The dp value is
   * converted to pixels before it is stored.
   */
  private void setFooterBottomMargin(int dpValue) {
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) footerText.getLayoutParams();
    params.bottomMargin = ChatUtils.dpToPx(dpValue);
    footerText.setLayoutParams(params);
  }

  @Override
  public void bind(SalesIQChat chat, Message message) {
    super.bind(chat, message);

    // Clearing here drops any taps made on the message this recycled holder showed before, so
    // selections never carry over between messages.
    selectedItems.clear();
    selectedPairs.clear();
    hasIdOptions = false;

    MessageTextBinder.setMessageText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());

    // Hidden first, then shown again only when the display card is a video.
    videoContainer.setVisibility(View.GONE);
    boolean isFooterVisible = true;
    // An image is shown when the display card has its own image or its link info has a thumbnail
    // URL; the card's own image takes priority.
    if (message.getMeta()!=null&&message.getMeta().getDisplayCard() != null && (message.getMeta().getDisplayCard().getImage() != null || (message.getMeta()
                                                                                                                                                 .getDisplayCard()
                                                                                                                                                 .getLinkInfo() != null && message.getMeta()
                                                                                                                                                                                  .getDisplayCard()
                                                                                                                                                                                  .getLinkInfo()
                                                                                                                                                                                  .getThumbnailUrl() != null))) {
      String image = message.getMeta().getDisplayCard().getImage();
      if (image == null) {
        image = message.getMeta().getDisplayCard().getLinkInfo().getThumbnailUrl();
      }
      // For a video card, the link thumbnail replaces the image and the link frame becomes a tap
      // target that opens the link.
      if (message.getMeta().getDisplayCard().getType() == Message.MessageType.WidgetVideo) {
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta()
                                                                                             .getDisplayCard()
                                                                                             .getLinkInfo() != null) {
          image = LiveChatUtil.getString(message.getMeta().getDisplayCard().getLinkInfo().getThumbnailUrl());
        }
        videoContainer.setVisibility(View.VISIBLE);
        playIcon.setImageResource(R.drawable.j);
        playIcon.setPadding(0, 0, 0, 0);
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
        messageHandler.onCardImageClick(message);
      }
    });

    // Options and the submit button start hidden and the padding is reset, so a recycled holder
    // shows none of them unless this message qualifies.
    optionsContainer.setVisibility(View.GONE);
    submitButton.setVisibility(View.GONE);
    optionsContainer.setPadding(0, 0, 0, 0);
    // Options appear only on the chat's last message, while the chat status is 2, 5 or 6 and an
    // input card is present.
    if (message.getMeta()!=null&&message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)
        && message.getMeta().getInputCard() != null) {
      minimumSelection=message.getMeta().getInputCard().getMinimumSelection();
      optionsContainer.removeAllViews();
      JsonArray options = null;
      if (message.getMeta().getInputCard().getOptions() != null) {
        options = message.getMeta().getInputCard().getOptions().getAsJsonArray();
      }
      if (options != null && !options.isEmpty()) {
        optionsContainer.setPadding(0, 0, 0, getBottomPadding());
        optionsContainer.setVisibility(View.VISIBLE);
        isFooterVisible = false;
        if (cardType == Message.MessageType.WidgetMultiSelect) {
          submitButton.setVisibility(View.VISIBLE);
          // selectedItems was cleared above, so its size is 0 here and the text starts dimmed
          // whenever the minimum is above zero.
          if (selectedItems.size() < message.getMeta().getInputCard().getMinimumSelection()) {
            submitText.setAlpha(0.38f);
          } else {
            submitText.setAlpha(1f);
          }
        }
        int size = options.size();
        for (int i = 0; i < size; i++) {
          JsonElement optionElement = options.get(i);
          if (optionElement != null && !optionElement.isJsonNull()) {
            View optionView = null;
            // An object option must carry "text" and "id". A single object anywhere in the array
            // sets hasIdOptions for the whole card.
            if (optionElement.isJsonObject()) {
              hasIdOptions = true;
              optionView = createOptionView(optionElement.getAsJsonObject().get("text").getAsString(), optionElement.getAsJsonObject().get("id").getAsString(),
                                              message.getMeta().getInputCard().getMinimumSelection(),
                                              message.getMeta().getInputCard().getMaximumSelection()
                                             );
            } else if (!optionElement.isJsonNull()) {
              String option = optionElement.getAsString();
              optionView = createOptionView(option, null, message.getMeta().getInputCard().getMinimumSelection(),
                                              message.getMeta().getInputCard().getMaximumSelection());
            }
            if(optionView!=null){
              optionsContainer.addView(optionView);
            }
          }
        }
      }
    }
    updateFooter(message, isFooterVisible, footerText);
    // The footer sits 4 dp above a visible submit button, and 10 dp from the bottom otherwise.
    setFooterBottomMargin(submitButton.getVisibility()==View.VISIBLE?4:10);
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == submitButton.getId()) {
      // The submit text stays dimmed until the minimum number of options is selected.
      if (submitText.getAlpha() == 1) {
        // Alpha can only be 1f or 0.38f, so the exact comparison above is enough. When any option
        // is an object, only selectedPairs is sent, which leaves out string options chosen on a
        // mixed card. The label joins the texts, for example "Red, Blue", and the value is the
        // pairs converted by MapJsonUtils.toJson.
        if (hasIdOptions) {
          if (!selectedPairs.isEmpty() && actionListener != null) {
            ArrayList<String> options = new ArrayList<>();
            for (int i = 0; i < selectedPairs.size(); i++) {
              options.add(selectedPairs.get(i).get("text"));
            }
            actionListener.onWidgetAction(TextUtils.join(", ", options), Message.MessageType.WidgetMultiSelect,
                                            MapJsonUtils.toJson(selectedPairs), null);
          }
        } else if (!selectedItems.isEmpty() && actionListener != null) {
          // Plain options send the joined texts as the label and the list converted by
          // MapJsonUtils.toJson as the value; nothing is sent when nothing is chosen.
          actionListener.onWidgetAction(TextUtils.join(", ", selectedItems), Message.MessageType.WidgetMultiSelect,
                                          MapJsonUtils.toJson(selectedItems), null);
        }
      } else {
        // Below the minimum, nothing is sent and the stored minimumSelection is reported instead.
        notifyMinimumSelection(minimumSelection);
      }
    }
  }
}
