/*
 * Renders a card message with an optional image and a row of tappable phrase chips. With an image,
 * the card and its inner layout stretch to the full width. Without one, they wrap their content.
 * Chips are built again on each bind, and only while the chat status is one of three values.
 * Tapping a chip sends its text to the widget listener as a dropdown-type widget action, and
 * tapping the image goes to the message listener.
 */
package chat.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.state.ChatUtils;

import java.util.List;

import listeners.ChatActionListener;
import listeners.WidgetActionListener;
import formatting.MessageTextBinder;
import images.ImageLoader;
import drawing.ViewUtils;

public class PhraseCardHolder extends BaseMessageHolder implements View.OnClickListener {
    private ImageView imageView;
    private ConstraintLayout cardLayout;
    private ConstraintLayout innerLayout;
    private FlexboxLayout phrasesLayout;
    private WidgetActionListener widgetListener;
    private ChatActionListener messageListener;

    /**
     * The widget listener is passed to the base class and also kept here for chip taps. The inner
     * layout gets a themed background with 12 dp corners once, at creation.
     */
    public PhraseCardHolder(View rootView,ConstraintLayout cardLayout,WidgetActionListener widgetListener,ChatActionListener messageListener) {
        super(rootView);
        super.setMessageLayout(cardLayout);
        super.setWidgetActionListener(widgetListener);
        this.widgetListener = widgetListener;
        this.messageListener = messageListener;
        imageView = rootView.findViewById(R.id.P1);
        this.cardLayout = rootView.findViewById(R.id.d3);
        this.innerLayout = rootView.findViewById(R.id.u6);
        ViewUtils.applyBackgroundWithRadius(innerLayout, ColorUtils.getAttrColor(getContext(), R.attr.R0), null, ChatUtils.dpToPx(12));
        phrasesLayout = rootView.findViewById(R.id.v6);
    }

    @Override
    public void bind(SalesIQChat chat, final Message message) {
        super.bind(chat, message);
        MessageTextBinder.bindText(getMessageTextView(), message.getContent(), message,getLinkColor());
        // The layout params are edited in place and then set back below, so the new widths are
        // applied on the next layout pass.
        ViewGroup.LayoutParams cardLayoutParams = cardLayout.getLayoutParams();
        ViewGroup.LayoutParams innerLayoutParams = innerLayout.getLayoutParams();
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage()!=null){
            imageView.setVisibility(View.VISIBLE);
            cardLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            innerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            ImageLoader.load(imageView, message.getMeta().getDisplayCard().getImage(),10.0F);
        }else{
            cardLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            innerLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageView.setVisibility(View.GONE);
        }
        cardLayout.setLayoutParams(cardLayoutParams);
        innerLayout.setLayoutParams(innerLayoutParams);
        // A new listener on each bind, so it captures the message currently shown.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageListener.onCardImageClick(message);
            }
        });
        // The chips start hidden on each bind, so a recycled holder shows no chips from an earlier
        // message when the conditions below fail.
        phrasesLayout.setVisibility(View.GONE);
        // Suggested phrases are only offered while the chat is in one of these states
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            // Old chips are removed before new ones are added, so repeated binds do not stack
            // them.
            phrasesLayout.removeAllViews();
            List<Message.Meta.DisplayCard.Phrase> phrases = message.getMeta().getDisplayCard().getPhrases();
            if (phrases != null && phrases.size() > 0) {
                phrasesLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i<phrases.size(); i++) {
                    Message.Meta.DisplayCard.Phrase item = phrases.get(i);
                    // Phrases with null or empty text are skipped, so no empty chips appear. If
                    // all are skipped, the layout is visible but empty.
                    if (item.getText() == null || item.getText().isEmpty()){
                        continue;
                    }
                    phrasesLayout.addView(createPhraseView(item.getText()));
                }
            }
        }

    }

    private View createPhraseView(final String text) {
        // The chip is inflated without a parent. Its inner layout is then given wrap-content
        // params directly, so it sizes to its text.
        View phrase = LayoutInflater.from(itemView.getContext()).inflate(R.layout.J, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout phraseItemLayout = phrase.findViewById(R.id.W7);
        phraseItemLayout.setLayoutParams(layoutParams);
        // Each chip gets a themed fill, a 1.5 dp themed border and 20 dp rounded corners.
        phraseItemLayout.setBackground(ColorUtils.createDrawable(GradientDrawable.RECTANGLE,ColorUtils.getAttrColor(phraseItemLayout.getContext(), R.attr.b0),ChatUtils.dpToPx(20.0F),ChatUtils.dpToPx(1.5f),ColorUtils.getAttrColor(phraseItemLayout.getContext(), R.attr.c0)));
        RelativeLayout itemContainer = phrase.findViewById(R.id.Y7);
        TextView label = phrase.findViewById(R.id.X7);
        label.setTypeface(ChatUtils.getBodyTypeface());
        label.setText(text);
        itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhraseClicked(text,v);
            }
        });
        return phrase;
    }

    /**
     * Empty. Taps are handled by the image and chip listeners set in bind and createPhraseView.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * The phrase text is passed both as the message and as the value. The tapped view is not used.
     */
    private void onPhraseClicked(String text,View view) {
        widgetListener.onWidgetAction(text, Message.MessageType.WidgetInputDropdown, text,null);
    }
}
