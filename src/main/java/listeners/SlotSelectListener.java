package listeners;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * Receives the chosen time slot: its label, the card's type, the slot as JSON and the form name.
 */
public interface SlotSelectListener {
    void onSlotSelected(String label, Message.MessageType type, String json, String formName);
}
