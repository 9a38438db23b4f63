/*
 * Exercises the time-slot picker fragment inside a bare themed activity and checks what it hands
 * to its SlotSelectListener. open() attaches the fragment with its card JSON and idles the looper
 * so the commit runs. tapSlot() clicks a slot by its group and position. Each test then selects
 * the S7 item and reads the recorded label, message type and parsed JSON from sent.
 */
package app.timeslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import core.GsonUtil;
import listeners.SlotSelectListener;

@RunWith(RobolectricTestRunner.class)
public class TimeSlotFragmentTest {
    /**
     * Each callback adds three entries in order: label, message type, and the JSON parsed to a
     * JsonObject. Tests read them at indexes 0, 1 and 2.
     */
    private final List<Object> sent = new ArrayList<>();

    // Opens the picker as the action-button card does: meta JSON under "data", over the content
    // view, on the back stack.
    private TimeSlotFragment open(AppCompatActivity activity, String inputCardJson) {
        TimeSlotFragment fragment = new TimeSlotFragment();
        fragment.setListener(new SlotSelectListener() {
            @Override
            public void onSlotSelected(String label, Message.MessageType type, String json, String formName) {
                sent.add(label);
                sent.add(type);
                sent.add(GsonUtil.getGson().fromJson(json, JsonObject.class));
            }
        });
        Bundle bundle = new Bundle();
        // The card is nested under an inputCard key inside the string stored as "data", so a card
        // {"timeSlots":[...]} becomes {"inputCard":{"timeSlots":[...]}}.
        bundle.putString("data", "{\"inputCard\":" + inputCardJson + "}");
        fragment.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).addToBackStack(null).commit();
        // Fragment commits are queued on the main looper, so the fragment's view does not exist
        // until this idle runs them.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private static AppCompatActivity host() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup() runs its lifecycle, so the fragment's
        // views inflate under Theme_LiveChat.
        controller.get().setTheme(R.style.Theme_LiveChat);
        return controller.setup().get();
    }

    private static void tapSlot(View root, int group, int slot) {
        RecyclerView groups = root.findViewById(R.id.i8);
        // group picks a child of the i8 list, and slot picks a child of that group's own
        // slot_group_list.
        RecyclerView grid = groups.getChildAt(group).findViewById(R.id.slot_group_list);
        grid.getChildAt(slot).findViewById(R.id.slot_touch_area).performClick();
        // Runs any work the click posted before the caller reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void picksTodaysSlotAndAZoneFromTheSearchAndSendsBoth() {
        AppCompatActivity activity = host();
        TimeSlotFragment fragment = open(activity, "{\"type\":\"widget_timeslots\",\"label\":\"Book\","
                + "\"timeSlots\":[\"09:00 am\",\"10:30 am\"],\"isTimeZone\":true}");
        View root = fragment.getView();
        // Group 0, slot 1 is the second entry, "10:30 am".
        tapSlot(root, 0, 1);

        root.findViewById(R.id.n8).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap on n8 adds a second fragment on top of the picker; index 1 is that added screen.
        View zoneScreen = activity.getSupportFragmentManager().getFragments().get(1).getView();
        Toolbar toolbar = zoneScreen.findViewById(R.id.g4);
        ((SearchView) toolbar.getMenu().findItem(R.id.b).getActionView()).setQuery("tokyo", false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView zones = zoneScreen.findViewById(R.id.p8);
        // Only one zone matches the query "tokyo".
        assertEquals(1, zones.getAdapter().getItemCount());
        zones.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the zone removes the second screen, leaving only the picker.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals("GMT+09:00 Asia/Tokyo", ((TextView) root.findViewById(R.id.D8)).getText().toString());

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.S7));
        // The label upper-cases the meridiem and appends the zone's long name. The JSON keeps the
        // slot as written and gives the zone as its GMT offset.
        assertEquals("10:30 AM, Japan Standard Time", sent.get(0));
        assertEquals(Message.MessageType.WidgetTimeslots, sent.get(1));
        JsonObject json = (JsonObject) sent.get(2);
        assertEquals("10:30 am", json.get("slot").getAsString());
        assertEquals("GMT+09:00", json.get("tz").getAsString());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs after the send, the picker leaves the fragment manager entirely.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void datedSlotsSendDateAndSlotAndNothingWithoutASelection() {
        AppCompatActivity activity = host();
        TimeSlotFragment fragment = open(activity, "{\"timeSlots\":{\"05/03/2024\":[\"10:30 am\"],"
                + "\"06/03/2024\":[\"11:00 am\"]}}");
        // With no slot tapped, selecting S7 records nothing.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.S7));
        assertTrue(sent.isEmpty());

        // Group 1 is the second date key, whose only slot is "11:00 am".
        tapSlot(fragment.getView(), 1, 0);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.S7));
        assertEquals("06/03/2024 11:00 AM", sent.get(0));
        // This card has no type field, so the message type passed on is null.
        assertNull(sent.get(1));
        JsonObject json = (JsonObject) sent.get(2);
        assertEquals("06/03/2024 11:00 am", json.get("slot").getAsString());
        // Without a time zone, the JSON holds only the slot key, whose value puts the date before
        // the time.
        assertEquals(1, json.size());
    }
}
