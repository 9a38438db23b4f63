/*
 * Tests four list adapters: the department adapter and its ListView form, the item list adapter
 * and the chat list adapter. Each RecyclerView adapter is placed in a list filling a themed
 * activity and laid out by idling the main looper, so its rows can be read and tapped as children.
 * Every click listener appends what it receives to `reported`, and the test compares that list
 * with the single item it expects.
 */
package app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.Department;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.timeslots.ChatListController;
import core.GsonUtil;
import uimodels.ListItem;

/**
 * No screen of the library creates these adapters yet, so each test does the host's part: it
 * puts the adapter in a list on a themed activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<Object> reported = new ArrayList<>();

    /**
     * The theme is applied before setup so the rows inflate with the library's styles.
     */
    private static Activity host() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(R.style.Theme_LiveChat);
        return controller.setup().get();
    }

    /**
     * Without a layout manager the RecyclerView lays out no children. The idle runs the pending
     * layout so getChildAt returns rows.
     */
    private static RecyclerView show(RecyclerView.Adapter<?> adapter) {
        Activity activity = host();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // -1 is MATCH_PARENT in both directions, so the list has room for every row.
        activity.setContentView(list, new FrameLayout.LayoutParams(-1, -1));
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void departmentAdaptersShowEachDepartmentAndReportTheTappedOne() {
        ArrayList<Department> departments = new ArrayList<>(Arrays.asList(
                new Department("Sales &amp; Billing", true), new Department("Support", false)));
        DepartmentAdapter adapter = new DepartmentAdapter(departments);
        adapter.setOnDepartmentClickListener(new DepartmentAdapter.OnDepartmentClickListener() {
            @Override
            public void onDepartmentClick(Department department) {
                reported.add(department);
            }
        });
        RecyclerView list = show(adapter);
        // The department's name is HTML-decoded for display, so "&amp;" shows as "&".
        assertEquals("Sales & Billing", text(list.getChildAt(0), R.id.department_name));
        // The second department, made with false, still gets a status drawable.
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.department_status)).getDrawable());
        list.getChildAt(1).performClick();
        // The listener receives the very Department object at position 1, not a copy.
        assertEquals(Arrays.asList(departments.get(1)), reported);

        Activity activity = host();
        ListView listView = new ListView(activity);
        listView.setAdapter(new DepartmentListAdapter(activity, departments));
        // With a null convertView, getView inflates a new row for position 1.
        View row = listView.getAdapter().getView(1, null, listView);
        assertEquals("Support", text(row, R.id.department_name));
        // getItem returns the department at the same index in the list passed in.
        assertEquals(departments.get(1), listView.getAdapter().getItem(1));
    }

    @Test
    public void itemListReportsTheTappedPosition() {
        ItemListAdapter adapter = new ItemListAdapter();
        adapter.addItem(new ListItem("Share", R.drawable.c));
        adapter.addItem(new ListItem("Close", R.drawable.s1));
        adapter.setItemClickListener(new ItemListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                reported.add(position);
            }
        });
        RecyclerView list = show(adapter);
        assertEquals("Close", text(list.getChildAt(1), R.id.item_title));
        list.getChildAt(1).performClick();
        // The listener gets the adapter position of the tapped row: 1 for the second item.
        assertEquals(Arrays.asList(1), reported);
        assertEquals("Close", adapter.getItem(1).getTitle());
    }

    @Test
    public void chatListShowsTheLastMessageAndReportsTheTappedChat() {
        SalesIQChat first = new SalesIQChat();
        first.setDepartmentName("Sales");
        // Only the first chat gets a last message, parsed from JSON with the shared Gson instance.
        first.setLastMessage(GsonUtil.getGson().fromJson("{\"content\":\"See you soon\"}", Message.class));
        SalesIQChat second = new SalesIQChat();
        second.setDepartmentName("Support");
        ChatListAdapter adapter = new ChatListAdapter(null, new ChatListController.Callback() {
            @Override
            public void onChatClick(SalesIQChat chat) {
                reported.add(chat);
            }
        });
        RecyclerView list = show(adapter);
        // The chats are set after the list is shown, and the following idle lays out the new rows
        // before they are read.
        adapter.setChats(Arrays.asList(first, second));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sales", text(list.getChildAt(0), R.id.chat_list_title));
        assertEquals("See you soon", text(list.getChildAt(0), R.id.chat_list_message));
        // Tapping the second row reports the second chat object itself.
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList(second), reported);
    }
}
