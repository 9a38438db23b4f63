/*
 * Shows a list of SalesIQChat items in a RecyclerView using chat_list_item rows. Each
 * ChatViewHolder gets the shared controller callback when it is created, not when it is bound.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.R;

import java.util.List;

import app.timeslots.ChatListController;
import chat.ui.ChatViewHolder;

public class ChatListAdapter extends RecyclerView.Adapter<ChatViewHolder> {
   private ChatListController.Callback callback;
   private List<SalesIQChat> chats;

   public ChatListAdapter(List<SalesIQChat> chats, ChatListController.Callback callback) {
      this.chats = chats;
      this.callback = callback;
   }

   @Override
   public ChatViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      return new ChatViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_list_item, viewGroup, false), this.callback);
   }

   @Override
   public void onBindViewHolder(ChatViewHolder holder, int position) {
      holder.bind(this.chats.get(position));
   }

   @Override
   public int getItemCount() {
      return this.chats != null?this.chats.size():0;
   }

   /**
    * Replaces the whole list and redraws every row. A null list is allowed and shows zero rows.
    */
   public void setChats(List<SalesIQChat> chats) {
      this.chats = chats;
      this.notifyDataSetChanged();
   }
}
