/*
 * Keeps process-wide static chat state: the current chat instance, delegate and state listener,
 * one shared background sync thread, an observable embed-allowed flag, and root view groups
 * registered per activity. Callers register an activity's view group and later fetch or remove it
 * with the same activity or its hash code. startSync starts the shared thread on its first call
 * and afterwards asks the live thread to sync again.
 */
package app.livechat.state;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.SyncThread;

import chat.ChatInstance;

import delegates.ChatDelegate;
import delegates.ChatStateListener;

import java.util.HashMap;

public class LiveChatHolder {
    private static ChatInstance chatInstance;
    /**
     * Keyed by Activity.hashCode(), so lookups and removals must use the same activity object or
     * the id it produced; entries stay until removed.
     */
    private static HashMap<Integer, ViewGroup> activityViews = new HashMap<>();
    private static ChatDelegate chatDelegate;
    private static SyncThread syncThread = new SyncThread();
    private static ChatStateListener stateListener;
    private static MutableLiveData<Boolean> embedAllowed = new MutableLiveData<>(false);

    public static void registerActivityView(Activity activity, ViewGroup view) {
        if (activity == null) return;
        activityViews.put(activity.hashCode(), view);
    }

    public static void startSync() {
        try {
            // Nothing happens unless all three checks pass; any exception, including one from
            // start(), is logged and swallowed.
            if(LiveChatUtil.isSupportedVersion() && LiveChatUtil.isEmbedAllowed() && LiveChatUtil.isAppEnabled()){
                // A Thread can be started only once, so a live thread is asked to sync again
                // instead.
                if (!syncThread.isAlive()) {
                    syncThread.start();
                } else {
                    syncThread.triggerSync();
                }
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }

    public static ChatDelegate getChatDelegate() {
        return chatDelegate;
    }

    public static ChatInstance getChatInstance() {
        return chatInstance;
    }

    public static SyncThread getSyncThread() {
        return syncThread;
    }

    public static long getElapsedTime() {
        // The start time is stored as a string under "stime" with default "0", so with nothing
        // stored the result equals the current epoch milliseconds; a non-numeric value makes
        // Long.valueOf throw.
        return System.currentTimeMillis() - Long.valueOf(getStartTime());
    }

    public static String getStartTime() {
        return ChatUtils.getPreferences().getString("stime", String.valueOf(0));
    }

    public static ViewGroup getActivityViewGroup(Activity activity) {
        if (activity == null) return null;
        return activityViews.get(activity.hashCode());
    }

    public static LiveData<Boolean> getEmbedAllowed() {
        return embedAllowed;
    }

    public static void removeActivityViewGroupById(int id) {
        activityViews.remove(id);
    }

    public static void removeActivityViewGroup(Activity activity) {
        if (activity == null) return;
        activityViews.remove(activity.hashCode());
    }

    public static void setChatDelegate(ChatDelegate delegate) {
        chatDelegate = delegate;
    }

    public static void setStateListener(ChatStateListener listener) {
        stateListener = listener;
    }

    public static void setSyncCallback(Function1<Boolean, Unit> callback) {
        syncThread.setCallback(callback);
    }

    public static void setChatInstance(ChatInstance instance) {
        chatInstance = instance;
    }

    public static void setEmbedAllowed(boolean isAllowed) {
        // The requested value survives only while LiveChatUtil.isEmbedAllowed() is true; postValue
        // may be called from any thread, delivers to observers later on the main thread and keeps
        // only the last of rapid posts.
        isAllowed = LiveChatUtil.isEmbedAllowed() ? isAllowed : false;
        embedAllowed.postValue(isAllowed);
    }
}
