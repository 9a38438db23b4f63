/*
 * Follows the single ApplicationManager through activity lifecycle steps driven by Robolectric.
 * With no started activity the app counts as in the background. An activity that is set up becomes
 * current and brings the app to the foreground, and stopping it sends the app back. A second
 * activity is listed first among the activity hash codes. Destroying it removes it from that list
 * and leaves no current activity until the first one is resumed.
 */
package manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.util.Arrays;
import java.util.Collections;

import lifecycle.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {

    @Test
    public void tracksCurrentActivityOrderAndBackground() {
        // The init provider supplies the application and is set up before the manager is used.
        Robolectric.setupContentProvider(MobilistenInitProvider.class);
        assertNotNull(MobilistenInitProvider.getApplication());
        ApplicationManager manager = ApplicationManager.INSTANCE;
        assertTrue(manager.isInBackground());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertSame(first.get(), ActivityTracker.getCurrentActivity());
        assertFalse(manager.isInBackground());

        first.pause().stop();
        assertTrue(manager.isInBackground());

        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertSame(second.get(), manager.currentActivity());
        assertEquals(Arrays.asList(second.get().hashCode(), first.get().hashCode()), manager.getActivityHashCodes());

        second.pause().stop().destroy();
        assertNull(manager.currentActivity());
        assertEquals(Collections.singletonList(first.get().hashCode()), manager.getActivityHashCodes());

        first.start().resume();
        assertSame(first.get(), manager.currentActivity());
        assertFalse(manager.isInBackground());
    }
}
