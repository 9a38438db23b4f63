package chat.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;

import app.livechat.state.ChatUtils;
import app.timeslots.ChatListController;

/**
 * A row of the visitor's conversation list: the department and the last message. A tap reports
 * the row's chat to the callback.
 */
public class ChatViewHolder extends RecyclerView.ViewHolder {
    private final ChatListController.Callback callback;
    private final TextView title;
    private final TextView lastMessage;

    public ChatViewHolder(View itemView, ChatListController.Callback callback) {
        super(itemView);
        this.callback = callback;
        this.title = itemView.findViewById(R.id.chat_list_title);
        this.title.setTypeface(ChatUtils.getHeaderTypeface());
        this.lastMessage = itemView.findViewById(R.id.chat_list_message);
        this.lastMessage.setTypeface(ChatUtils.getDefaultTypeface());
    }

    public void bind(final SalesIQChat chat) {
        title.setText(chat.getDepartmentName());
        // A chat without messages yet shows an empty second line.
        lastMessage.setText(chat.getLastMessage() != null ? chat.getLastMessage().getContent() : null);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onChatClick(chat);
            }
        });
    }
}
