package adapters;

import android.app.Activity;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

import java.util.Hashtable;

/**
 * What the visitor has typed into the input card now shown, so that a rebound card gets its text
 * back. The messages adapter holds one instance and hands it to the input holders; a sent answer
 * clears it.
 */
public class FormStorage {
    // Last card content shown per chat, keyed by the chat's key
    private static final Hashtable<String, String> cardContents = new Hashtable<>();

    private Hashtable<String, String> formValues;

    public Hashtable<String, String> getFormValues() {
        return formValues;
    }

    public void setFormValues(Hashtable<String, String> formValues) {
        this.formValues = formValues;
    }

    /**
     * Keeps the content of the card just shown for its chat. A null key or content keeps nothing.
     */
    public static void store(Activity activity, String content, Message message, String chatKey) {
        if (chatKey != null && content != null) {
            cardContents.put(chatKey, content);
        }
    }

    /**
     * Kinds of partial updates the messages adapter passes to a bound row.
     */
    public enum PayloadType {
        Progress
    }
}
