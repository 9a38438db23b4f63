/*
 * Shows icon-and-title rows from a list of ListItem in a RecyclerView, tinting each icon with a
 * theme colour and reporting clicks by position to an optional listener.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.livechat.state.ChatUtils;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ColorUtils;

import java.util.ArrayList;

import uimodels.ListItem;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {
   private ArrayList<ListItem> items = new ArrayList<ListItem>();
   private ItemListAdapter.ItemClickListener listener;

   /**
    * Appends without notifying the RecyclerView, so a caller adding items after the list is shown
    * must trigger a refresh itself.
    */
   public void addItem(ListItem item) {
      this.items.add(item);
   }

   public ListItem getItem(int position) {
      return this.items.get(position);
   }

   @Override
   public ItemListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      return new ItemListAdapter.ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.icon_title_item, viewGroup, false));
   }

   @Override
   public void onBindViewHolder(ItemListAdapter.ItemViewHolder holder, int position) {
      final ListItem item = this.items.get(position);
      holder.title.setText(item.getTitle());
      // The item's icon is recoloured with the item_icon_tint theme attribute before it is shown.
      holder.icon.setImageDrawable(LiveChatUtil.changeDrawableColor(holder.itemView.getContext(), item.getIcon(), ColorUtils.getAttrColor(holder.itemView.getContext(), R.attr.item_icon_tint)));
      // The click handler is attached only if a listener is set when the row is bound; a listener
      // set later takes effect only on the next bind.
      if(this.listener != null) {
         holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The position is read at click time so it stays correct after items shift; it can
               // be RecyclerView.NO_POSITION if the row is no longer bound.
               ItemListAdapter.this.listener.onItemClick(holder.getBindingAdapterPosition());
            }
         });
      }

   }

   @Override
   public int getItemCount() {
      return this.items == null?0:this.items.size();
   }

   public void setItemClickListener(ItemListAdapter.ItemClickListener listener) {
      this.listener = listener;
   }

   public interface ItemClickListener {
      void onItemClick(int position);
   }

   class ItemViewHolder extends RecyclerView.ViewHolder {
      ImageView icon;
      TextView title;

      public ItemViewHolder(View itemView) {
         super(itemView);
         this.icon = itemView.findViewById(R.id.item_icon);
         this.title = itemView.findViewById(R.id.item_title);
         this.title.setTypeface(ChatUtils.getDefaultTypeface());
      }
   }
}
