/*
 * Drives two countdown timers on Robolectric's paused main looper and checks what their listeners
 * receive. Each test attaches an anonymous listener that appends to the shared events list and
 * starts the timer. It then advances the looper clock past the timer's length, so every tick and
 * the finish have run before the assertions. The keyed test also checks that a key stays active
 * after the timer finishes, until removeKey is called.
 */
package app.livechat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import timers.CountdownListener;
import timers.SecondsListener;

@RunWith(RobolectricTestRunner.class)
public class CountDownTimersTest {
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time and the
     * exact-list assertion in the seconds test sees only its own events.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void keyedTimerReportsTicksAndFinishAndKeepsItsKeyUntilRemoved() {
        KeyedCountDownTimer timer = new KeyedCountDownTimer("chat-1", 3000, 1000);
        timer.addListener(new CountdownListener() {
            @Override
            public void onFinished() {
                events.add("finished");
            }

            @Override
            public void onTick(long millisUntilFinished) {
                events.add("tick");
            }
        });
        timer.start();
        // Four seconds is past the 3000 ms length, so all ticks and the finish have run by the
        // time events is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals("tick", events.get(0));
        assertEquals("finished", events.get(events.size() - 1));
        assertTrue(KeyedCountDownTimer.isKeyActive("chat-1"));
        KeyedCountDownTimer.removeKey("chat-1");
        assertFalse(KeyedCountDownTimer.isKeyActive("chat-1"));
    }

    @Test
    public void secondsTimerReportsWholeSeconds() {
        SecondsCountDownTimer timer = new SecondsCountDownTimer(2500, 1000);
        timer.addListener(new SecondsListener() {
            @Override
            public void onFinished() {
                events.add("finished");
            }

            @Override
            public void onTick(int secondsUntilFinished) {
                events.add(String.valueOf(secondsUntilFinished));
            }
        });
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // 2500 ms at a 1000 ms step gives three ticks, reported as the whole seconds 2, 1 and 0.
        // The last half second therefore shows as 0 before the finish.
        assertEquals(List.of("2", "1", "0", "finished"), events);
    }
}
