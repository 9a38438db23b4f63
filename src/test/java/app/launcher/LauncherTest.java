/*
 * Tests the floating launcher that the library adds over a host activity. A tap opens
 * ChatActivity. A drag moves the launcher, and the release snaps it to the nearest side and stores
 * its position in ChatUtils. A long press shows a dismiss area, and dropping the launcher there
 * removes it. The launcher's image switches once a chat has an attender. The LauncherUtil
 * singleton and the static fields hold the state between tests, which is why the @After method
 * resets them.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.provider.SalesIQContract;
import com.zoho.livechat.android.provider.SalesIQProvider;
import com.zoho.livechat.android.ui.activities.ChatActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.livechat.state.ChatUtils;
import app.livechat.state.LiveChatHolder;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final LauncherUtil launcher = LauncherUtil.INSTANCE;
    private Activity activity;
    private View launcherView;
    private long downTime;

    // The host app's activity resumes; the library's activity tracking shows the launcher.
    @Before
    public void showOverHostActivity() {
        // Starting the init provider sets up the library before the host activity is built and
        // resumed.
        Robolectric.setupContentProvider(MobilistenInitProvider.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The idle runs the posted work that attaches the launcher before its layout is read.
        shadowOf(Looper.getMainLooper()).idle();
        launcherView = launcher.getLauncherState().getLauncherLayout();
    }

    // The launcher keeps its state for the whole process; each test starts from none.
    @After
    public void forgetLaunchers() throws Exception {
        // launcherHidden is a private static field, so it can only be reset through reflection
        // with a null receiver.
        Field hidden = LauncherUtil.class.getDeclaredField("launcherHidden");
        hidden.setAccessible(true);
        hidden.setBoolean(null, false);
        launcher.getLauncherStates().clear();
        launcher.setLauncherState(null);
    }

    /**
     * Each ACTION_DOWN starts a new gesture time that later MOVE and UP events reuse, so they
     * count as one gesture. The idle lets any posted launcher work run.
     */
    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        launcherView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsOverTheActivityAndATapOpensTheChat() {
        assertTrue(launcherView.isAttachedToWindow());
        // The library records the launcher's view as this activity's view group.
        assertSame(launcherView, LiveChatHolder.getActivityViewGroup(activity));

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A down and an up at the same point with no delay count as a tap.
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(ChatActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dragMovesItAndReleaseSnapsToTheEdge() throws InterruptedException {
        // maxY is the lowest launcher y: the screen height less 56 dp.
        int maxY = ChatUtils.getScreenHeight() - ChatUtils.dpToPx(56);
        // chatY starts at half of maxY so that the stored value after the drag can be predicted.
        ChatUtils.chatY = maxY / 2;
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 150, 300);
        // Placed at the finger less the margins; the handler's float round trip may lose a pixel.
        int y = launcher.getLauncherState().getChatParams().y;
        // The expected y is 300 less 48 dp, with a tolerance of 1 pixel.
        assertEquals(300 - ChatUtils.dpToPx(48), y, 1);
        assertEquals(View.VISIBLE, launcher.getLauncherState().getDismissView().getVisibility());

        // A release within 500 ms would count as a tap.
        Thread.sleep(600);
        touch(MotionEvent.ACTION_UP, 150, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // On the left side the snapped x is minus the width's remainder modulo 2: 0 for an even
        // width and -1 for an odd one.
        assertEquals(-(launcherView.getMeasuredWidth() % 2), launcher.getLauncherState().getChatParams().x);
        // Shown only while the launcher is held
        assertEquals(View.GONE, launcher.getLauncherState().getDismissView().getVisibility());
        assertEquals(y, launcher.getLauncherState().getChatParams().y, 1);
        // The stored chat position: x at the edge, y rescaled by the launcher's place in maxY.
        assertEquals(0, ChatUtils.chatX);
        // The factor (maxY/2)/maxY is about 0.5, so chatY ends up about half of y. For example,
        // with maxY = 1000 and y = 250, chatY is 125.
        assertEquals((int) ((float) (maxY / 2) / maxY * y), ChatUtils.chatY);
        // A drag followed by a late release starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A launcher that starts on the right half snaps back to the right edge.
        launcher.getLauncherState().getChatParams().x = ChatUtils.getScreenWidth() - 10;
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 150, 300);
        Thread.sleep(600);
        touch(MotionEvent.ACTION_UP, 150, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // On the right side the launcher snaps to the screen width less 75 dp.
        assertEquals(ChatUtils.getScreenWidth() - ChatUtils.dpToPx(75), launcher.getLauncherState().getChatParams().x);
    }

    @Test
    public void longPressShowsTheDismissAreaAndDroppingThereHidesTheLauncher() {
        LauncherState state = launcher.getLauncherState();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // Holding the touch for a second without moving counts as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View dismissView = state.getDismissView();
        assertEquals(View.VISIBLE, dismissView.getVisibility());
        assertEquals(View.VISIBLE, state.getDismissContainer().getVisibility());

        int[] location = new int[2];
        dismissView.getLocationOnScreen(location);
        // The touch is released over the centre of the dismiss view, using its position on screen.
        touch(MotionEvent.ACTION_UP, location[0] + dismissView.getWidth() / 2f, location[1] + dismissView.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(launcherView.isAttachedToWindow());
        assertFalse(state.getDismissContainer().isAttachedToWindow());
        // The activity no longer has a launcher view group once the launcher is dismissed.
        assertNull(LiveChatHolder.getActivityViewGroup(activity));

        // A new activity after the dismissal gets no launcher, so the current state stays null.
        Robolectric.buildActivity(Activity.class).setup();
        assertNull(launcher.getLauncherState());
    }

    @Test
    public void showsTheAttendersPhotoOnceAChatHasAnAttender() {
        // With no chat yet, the launcher shows its default chat icon.
        assertEquals(R.drawable.launcher_chat_icon,
                shadowOf(launcher.getLauncherState().getLauncherImage().getDrawable()).getCreatedFromResId());

        // The provider is registered under its authority so that syncConversation can store the
        // chat.
        Robolectric.setupContentProvider(SalesIQProvider.class, SalesIQContract.AUTHORITY);
        SalesIQChat chat = new SalesIQChat();
        chat.setChid("chat-1");
        // Status 2 together with an attender id gives the chat an attender. The next activity's
        // launcher then shows the attender placeholder image.
        chat.setStatus(2);
        chat.setAttenderid("operator-1");
        SalesIQProvider.syncConversation(chat);
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(R.drawable.attender_placeholder,
                shadowOf(launcher.getLauncherState().getLauncherImage().getDrawable()).getCreatedFromResId());
    }
}
