package app.livechat.action;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Process-wide store of the client actions started from cards. Each entry maps a message id to
 * its action record (com.zoho.livechat.android.CustomAction), which holds the pending flag, the result and
 * the running timer, so a rebound card shows the state its action reached.
 */
public class CustomActionStore {
    private static ArrayList<Hashtable> actions = new ArrayList<>();

    // A copy: callers change it and hand it back through save.
    public static synchronized ArrayList<Hashtable> get() {
        return new ArrayList<>(actions);
    }

    public static synchronized void save(ArrayList<Hashtable> list) {
        actions = list != null ? new ArrayList<>(list) : new ArrayList<>();
    }
}
