/*
 * Renders a chat message that may carry a card image and, on the chat's latest message, a row of
 * tappable stars whose count comes from the input card's level. bind chooses what is visible,
 * calls showStars to reveal and number the stars and applyStarSizes to size them for that count,
 * then sets the footer through updateFooter. A tap on a star recolors the row up to that star.
 * After a short delay, it sends the star's number as the rating to the widget action listener.
 */
package chat.ui;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.state.ChatUtils;

import formatting.MessageTextBinder;
import images.ImageLoader;
import listeners.ChatActionListener;
import listeners.WidgetActionListener;

public class StarRatingViewHolder extends BaseMessageHolder implements View.OnClickListener {
	/**
	 * Containers and icons are paired by index: slot i holds star number i + 1, up to ten.
	 */
	private RelativeLayout[] starViews = new RelativeLayout[10];
	private ImageView[] starIcons = new ImageView[10];
	private ImageView imgCard;
	private WidgetActionListener actionListener;
	private ChatActionListener cardListener;
	private TextView tvFooter;
	private LinearLayout solidStarsLayout;
	
	public StarRatingViewHolder(View view, ConstraintLayout layoutRoot, WidgetActionListener actionListener, ChatActionListener cardListener) {
		super(view);
		super.setMessageLayout(layoutRoot);
		super.setWidgetActionListener(actionListener);
		this.actionListener = actionListener;
		this.cardListener = cardListener;
		this.imgCard = view.findViewById(R.id.P1);
		this.solidStarsLayout = view.findViewById(R.id.S2);
		this.starViews[0] = view.findViewById(R.id.y7);
		this.starViews[1] = view.findViewById(R.id.A7);
		this.starViews[2] = view.findViewById(R.id.C7);
		this.starViews[3] = view.findViewById(R.id.E7);
		this.starViews[4] = view.findViewById(R.id.G7);
		this.starViews[5] = view.findViewById(R.id.I7);
		this.starViews[6] = view.findViewById(R.id.K7);
		this.starViews[7] = view.findViewById(R.id.M7);
		this.starViews[8] = view.findViewById(R.id.O7);
		this.starViews[9] = view.findViewById(R.id.x7);
		
		this.starIcons[0] = view.findViewById(R.id.v7);
		this.starIcons[1] = view.findViewById(R.id.z7);
		this.starIcons[2] = view.findViewById(R.id.B7);
		this.starIcons[3] = view.findViewById(R.id.D7);
		this.starIcons[4] = view.findViewById(R.id.F7);
		this.starIcons[5] = view.findViewById(R.id.H7);
		this.starIcons[6] = view.findViewById(R.id.J7);
		this.starIcons[7] = view.findViewById(R.id.L7);
		this.starIcons[8] = view.findViewById(R.id.N7);
		this.starIcons[9] = view.findViewById(R.id.w7);
		this.tvFooter = view.findViewById(R.id.P7);
		this.tvFooter.setTypeface(ChatUtils.getRegularFont());
	}
	
	/**
	 * Icons and margins shrink as the count grows so the row fits. For example, 5 stars get 27 dp
	 * icons with 9 dp margins, and 8 get 22 dp icons with 6 dp margins. Counts of 9 or more use
	 * getStarSize with 3 dp margins, and counts below 3 leave the icon layout params unchanged.
	 */
	private void applyStarSizes(int count) {
		if(count >= 3 && count <= 5){
			for (int i = 0; i < count; i++) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ChatUtils.dpToPx(27f), ChatUtils.dpToPx(27f));
				int margins = ChatUtils.dpToPx(9f);
				layoutParams.setMargins(margins, margins, margins, margins);
				starIcons[i].setLayoutParams(layoutParams);
			}
		} else if(count == 6){
			for (int i = 0; i < count; i++) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ChatUtils.dpToPx(25f), ChatUtils.dpToPx(25f));
				int margins = getStarMargin();
				layoutParams.setMargins(margins, margins, margins, margins);
				starIcons[i].setLayoutParams(layoutParams);
			}
		} else if(count == 7){
			for (int i = 0; i < count; i++) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ChatUtils.dpToPx(23f), ChatUtils.dpToPx(23f));
				int margins = ChatUtils.dpToPx(6f);
				layoutParams.setMargins(margins, margins, margins, margins);
				starIcons[i].setLayoutParams(layoutParams);
			}
		} else if(count == 8){
			for (int i = 0; i < count; i++) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ChatUtils.dpToPx(22f), ChatUtils.dpToPx(22f));
				int margins = ChatUtils.dpToPx(6f);
				layoutParams.setMargins(margins, margins, margins, margins);
				starIcons[i].setLayoutParams(layoutParams);
			}
		} else if(count >= 9){
			for (int i = 0; i < count; i++) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getStarSize(), getStarSize());
				int margins = ChatUtils.dpToPx(3f);
				layoutParams.setMargins(margins, margins, margins, margins);
				starIcons[i].setLayoutParams(layoutParams);
			}
		}
	}
	
	private void showStars(int level) {
		for (int i = 0; i < 10; i++) {
			// Every star is tagged with its 1-based number, which onClick reads as the rating, and
			// is hidden first so a reused holder drops extra stars from an earlier bind.
			starViews[i].setTag(i + 1);
			starViews[i].setVisibility(View.GONE);
		}
		
		// The cases have no break, so each runs every case below it: level 5 enters at case 5 and
		// shows indices 4 down to 0. Levels below 3 or above 10 match no case, so no star is
		// shown.
		switch (level) {
			case 10:
				starViews[9].setVisibility(View.VISIBLE);
			case 9:
				starViews[8].setVisibility(View.VISIBLE);
			case 8:
				starViews[7].setVisibility(View.VISIBLE);
			case 7:
				starViews[6].setVisibility(View.VISIBLE);
			case 6:
				starViews[5].setVisibility(View.VISIBLE);
			case 5:
				starViews[4].setVisibility(View.VISIBLE);
			case 4:
				starViews[3].setVisibility(View.VISIBLE);
			case 3:
				starViews[2].setVisibility(View.VISIBLE);
				starViews[1].setVisibility(View.VISIBLE);
				starViews[0].setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void bind(SalesIQChat chat, Message message) {
		super.bind(chat, message);
		boolean isFooterVisible;
		
		MessageTextBinder.setMessageText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());
		
		// With a card image the footer is marked hidden, and without one it is marked visible,
		// before the star branch below may override it.
		if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
			this.imgCard.setVisibility(View.VISIBLE);
			ImageLoader.load(imgCard, message.getMeta().getDisplayCard().getImage(), 10f);
			isFooterVisible = false;
		} else {
			this.imgCard.setVisibility(View.GONE);
			isFooterVisible = true;
		}
		
		imgCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cardListener.onCardImageClick(message);
			}
		});
		
		// isFooterVisible is forced to false here, so the footer is laid out as if a card were
		// present whenever the stars are shown.
		if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
			isFooterVisible = false;
			this.solidStarsLayout.setVisibility(View.VISIBLE);
			// The level sets both how many stars appear and how many icons are recolored in the
			// loop that follows.
			int starCount = message.getMeta().getInputCard().getLevel();
			showStars(starCount);
			
			for (int i = 0; i < starCount; i++) {
				// Each icon in range is reset to the T attribute color, clearing any highlight
				// left by an earlier tap on this reused holder.
				this.starIcons[i].setImageDrawable(LiveChatUtil.changeDrawableColor(this.itemView.getContext(), R.drawable.o3, ColorUtils.getAttrColor(this.itemView.getContext(), R.attr.T)));
			}
			applyStarSizes(starCount);
			
			// Only stars made visible by showStars get the click listener.
			for (RelativeLayout star : this.starViews) {
				if (star.getVisibility() == View.VISIBLE) {
					star.setOnClickListener(this);
				}
			}
		} else {
			this.solidStarsLayout.setVisibility(View.GONE);
		}
		updateFooter(message, isFooterVisible, tvFooter);
	}
	
	@Override
	public void onClick(View v) {
		// Views without a tag are ignored.
		if (v.getTag() == null) return;
		
		int rating = LiveChatUtil.getInteger(v.getTag());
		
		// For rating 4, icons 0 to 3 take the S attribute color and icons 4 to 9 go back to T, so
		// a later tap on a lower star shrinks the highlight.
		for (int i = 0; i < rating; i++) {
			this.starIcons[i].setImageDrawable(LiveChatUtil.changeDrawableColor(this.itemView.getContext(), R.drawable.o3, ColorUtils.getAttrColor(this.itemView.getContext(), R.attr.S)));
		}
		if (rating != 10) {
			for (int i = rating; i < 10; i++) {
				this.starIcons[i].setImageDrawable(LiveChatUtil.changeDrawableColor(this.itemView.getContext(), R.drawable.o3, ColorUtils.getAttrColor(this.itemView.getContext(), R.attr.T)));
			}
		}
		if (this.actionListener != null) {
			// The report is posted 100 ms later on a Handler of the clicking thread, with the
			// rating sent as both label and value. With no listener, the stars are only recolored.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					actionListener.onWidgetAction(String.valueOf(rating), Message.MessageType.WidgetStarRating, String.valueOf(rating), null);
				}
			}, 100);
		}
	}
}
