package listeners;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

import java.io.File;

/**
 * Taps in a message row that the chat screen handles.
 */
public interface ChatActionListener {
    // The image of a card, or the card itself
    void onCardImageClick(Message message);

    void onActionClick();

    void openFile(File file);

    void onElementClick(Message message, int position);

    void onHideInputSelected();
}
