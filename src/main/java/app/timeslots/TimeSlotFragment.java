/*
 * Shows a dialog listing bookable time slots from a message's input card, and hands the chosen
 * slot to a SlotSelectListener as display text plus a JSON payload. onCreateView binds the
 * toolbar, slot list and time-zone row. onActivityCreated then parses the "data" argument, fills a
 * TimeSlotAdapter and, when the card asks for it, shows the device time zone, which a
 * TimeZoneFragment can replace. The confirm menu item reads the adapter's selection, builds a
 * "slot" field and an optional "tz" field, notifies the listener and closes the screen through the
 * activity's back handling.
 */
package app.timeslots;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ColorUtils;
import com.zoho.livechat.android.utils.CustomTypefaceSpan;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.TimeZoneUtils;

import app.gallery.TimeSlotAdapter;
import app.livechat.state.ChatUtils;
import core.GsonUtil;

import listeners.SlotSelectListener;
import listeners.ZoneSelectListener;

import json.MapJsonUtils;

import helpers.JsonUtils;

import uimodels.TimeSlot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class TimeSlotFragment extends DialogFragment {

    private Toolbar toolbar;
    private RecyclerView slotList;
    private RelativeLayout timeZoneRow;
    TextView timeZoneLabel;
    TextView timeZoneValue;

    private SlotSelectListener listener;
    private Message.Meta.InputCard inputCard;

    /**
     * Date sent with the slot. For WidgetTimeslots it is set to today's date in dd/MM/yyyy and
     * kept. For other card types it is overwritten at confirm time by the date part of the
     * adapter's selection.
     */
    private String selectedDate;
    /**
     * Assigned only from the adapter's selection inside onOptionsItemSelected, so a usable slot
     * always comes from TimeSlotAdapter.
     */
    private String selectedSlot;

    /**
     * Map read through its "gmt", "name" and "tz_name" keys. It starts as the device zone and is
     * swapped for the zone picked in TimeZoneFragment, so the payload follows the latest pick.
     */
    private Map<String, Object> timeZoneInfo;
    private TimeSlotAdapter slotAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the dialog's own title bar so only the layout's Toolbar shows a title; the window
        // feature is requested right after the dialog is created, before any content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Called on confirm without a null check, so it has to be set before the user can press the
     * confirm item.
     */
    public void setListener(SlotSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();

        if (arguments != null) {

            // "data" carries the message meta as JSON. If parsing gives null or the meta has no
            // input card, none of the views below are filled and slotAdapter stays null.
            String data = arguments.getString("data");
            Message.Meta meta = JsonUtils.fromJson(GsonUtil.getGson(), data, Message.Meta.class);

            if (meta != null && meta.getInputCard() != null) {

                inputCard = meta.getInputCard();
                // 🔹 Toolbar Title
                String label = inputCard.getLabel();

                // A card without a label falls back to a string resource for the title.
                if (label == null) {
                    toolbar.setTitle(R.string.o2);
                } else {
                    toolbar.setTitle(label);
                }

                // 🔹 Apply Toolbar Font
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    // The title is set before this loop so its TextView is already among the
                    // toolbar's children; every TextView child gets the chat typeface, not only
                    // the title.
                    View child = toolbar.getChildAt(i);
                    if (child instanceof TextView) {
                        TextView titleView = (TextView) child;
                        titleView.setTypeface(ChatUtils.getTypeface());
                    }
                }

                ArrayList<TimeSlot> slots = new ArrayList<>();

                // 🔹 Build Slot List
                if (inputCard.getType() == Message.MessageType.WidgetTimeslots) {

                    // Uses the default locale, so the stored date follows the device's locale
                    // settings; for this card type the adapter gets exactly one entry under that
                    // date.
                    selectedDate = new SimpleDateFormat(
                            "dd/MM/yyyy",
                            Locale.getDefault()
                    ).format(new Date());

                    // In this case the time slots element must be an array before it is
                    // used as today's single entry.
                    if (inputCard.getTimeSlots() != null && inputCard.getTimeSlots().isJsonArray()) {
                        slots.add(new TimeSlot(selectedDate, inputCard.getTimeSlots().getAsJsonArray()));
                    }

                } else {

                    // For other card types the time slots element is an object keyed by date. Each
                    // key becomes one TimeSlot paired with that key's array.
                    if (inputCard.getTimeSlots() != null && inputCard.getTimeSlots().isJsonObject()) {
                        for (Map.Entry<String, com.google.gson.JsonElement> entry :
                                inputCard.getTimeSlots().getAsJsonObject().entrySet()) {

                            // Entries are added in the object's own order. Each value has to be a
                            // JSON array, because Gson's getAsJsonArray throws for any other
                            // element type.
                            slots.add(new TimeSlot(entry.getKey(), entry.getValue().getAsJsonArray()));
                        }
                    }
                }

                // The adapter is created even when slots is empty, so the confirm check can still
                // call getSelectedPath on it.
                slotAdapter = new TimeSlotAdapter(slots);

                slotList.setLayoutManager(new LinearLayoutManager(getContext()));
                slotList.setAdapter(slotAdapter);

                // 🔹 Timezone Section
                if (Boolean.TRUE.equals(inputCard.isTimeZone())) {

                    timeZoneRow.setVisibility(View.VISIBLE);
                    timeZoneLabel.setText(R.string.W1);

                    // The row text is gmt, a space, then name: a gmt of "A" and a name of "B"
                    // shows "A B".
                    timeZoneInfo = TimeZoneUtils.getCurrentTimeZone();

                    String displayText = LiveChatUtil.getString(timeZoneInfo.get("gmt"))
                            + " "
                            + LiveChatUtil.getString(timeZoneInfo.get("name"));

                    timeZoneValue.setText(displayText);

                    timeZoneRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The picker is added over the activity content with a back-stack
                            // entry, so the back press it issues after a pick removes it and
                            // returns to this list.
                            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

                            TimeZoneFragment zoneFragment = new TimeZoneFragment();

                            zoneFragment.setZoneListener(new ZoneSelectListener() {
                                @Override
                                public void onZoneSelected(Map<String, Object> zone) {

                                    // Replacing timeZoneInfo here is what makes the confirm
                                    // payload and label use the picked zone instead of the device
                                    // zone.
                                    timeZoneInfo = zone;
                                    String updatedText = LiveChatUtil.getString(zone.get("gmt"))
                                            + " "
                                            + LiveChatUtil.getString(zone.get("name"));

                                    timeZoneValue.setText(updatedText);
                                }
                            });

                            fragmentManager.beginTransaction()
                                    .add(android.R.id.content, zoneFragment)
                                    .addToBackStack(null)
                                    .commit();
                        }
                    });

                } else {
                    // With the row hidden, timeZoneInfo stays null; the confirm path reads it only
                    // when isTimeZone is TRUE.
                    timeZoneRow.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears entries already in the menu, then inflates this fragment's menu with the
        // activity's inflater rather than the one passed in.
        menu.clear();
        requireActivity().getMenuInflater().inflate(R.menu.a, menu);
        Typeface typeface = ChatUtils.getTypeface();
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(typeface);
        if (getContext() != null){
            // The span covers the whole title, so the first menu item's full text uses the chat
            // typeface; the inflated menu must contain at least one item for getItem(0).
            SpannableString title = new SpannableString(getContext().getString(R.string.Z1));
            title.setSpan(typefaceSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            menu.getItem(0).setTitle(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.p, container, false);
        // The toolbar and the slot list are assigned here. onActivityCreated uses both, so it depends on this
        // method having run first.
        toolbar = view.findViewById(R.id.g4);
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        // Making the toolbar the activity's action bar is what routes its home button to
        // onOptionsItemSelected as android.R.id.home.
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The home indicator is a drawable tinted with the color of the theme attribute.
            Drawable closeIcon = LiveChatUtil.changeDrawableColor(getContext(), R.drawable.s1, ColorUtils.getAttrColor(getContext(), R.attr.Y2));
            actionBar.setHomeAsUpIndicator(closeIcon);
        }
        timeZoneRow = view.findViewById(R.id.n8);
        timeZoneLabel = view.findViewById(R.id.F8);
        timeZoneLabel.setTypeface(ChatUtils.getBoldTypeface());
        timeZoneValue = view.findViewById(R.id.D8);
        timeZoneValue.setTypeface(ChatUtils.getTypeface());
        slotList = view.findViewById(R.id.i8);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected would not be called for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Confirm item: builds the payload from the current selection.
        if (id == R.id.S7 ) {

            // Validate selection
            if ((selectedDate == null || selectedSlot == null)
                    && (slotAdapter == null || slotAdapter.getSelectedPath().length() <= 0)) {
                // With no selection, the dialog stays open and the menu event goes to default
                // handling. For example, a WidgetTimeslots card has selectedDate set but
                // selectedSlot still null, so an empty adapter selection ends here.
                return super.onOptionsItemSelected(item);
            }

            // Hashtable rejects null keys and values, so every value put below must be non-null.
            Hashtable<String, Object> result = new Hashtable<>();

            // TimeZone payload
            if (Boolean.TRUE.equals(inputCard.isTimeZone())) {
                // The payload carries the offset ("gmt"), while the visible label uses "tz_name".
                // It assumes timeZoneInfo was filled in onActivityCreated whenever isTimeZone is TRUE.
                result.put("tz", LiveChatUtil.getString(timeZoneInfo.get("gmt")));
            }

            String displayDateTime;

            // If user selected from adapter (preferred)
            if (slotAdapter != null && slotAdapter.getSelectedPath().length() > 0) {

                // The adapter selection is read as "date slot", split at the first space, so a
                // slot label with a space ("10:30 am") stays whole. Index 1 must exist, so a
                // value without a space would throw.
                String[] parts = slotAdapter.getSelectedPath().split(" ", 2);

                // Only update date if not WidgetTimeslots
                if (inputCard.getType() != Message.MessageType.WidgetTimeslots) {
                    // For WidgetTimeslots the payload holds only the slot, so today's date from
                    // onActivityCreated is kept.
                    selectedDate = parts[0];
                }

                selectedSlot = parts[1];
            }

            // If widget type → only slot
            if (inputCard.getType() == Message.MessageType.WidgetTimeslots) {

                // Example: selectedSlot "10:30 am" puts "10:30 am" under "slot" and shows "10:30
                // AM".
                result.put("slot", selectedSlot);
                displayDateTime = selectedSlot.toUpperCase();

            } else {

                // Example: date D and slot "10:30 am" put "D 10:30 am" under "slot" and show "D
                // 10:30 AM"; only the slot part is upper-cased.
                result.put("slot", selectedDate + " " + selectedSlot);
                displayDateTime = selectedDate + " " + selectedSlot.toUpperCase();
            }

            String displayLabel = displayDateTime;

            // Append timezone label
            if (Boolean.TRUE.equals(inputCard.isTimeZone())) {

                // Example: "10:30 AM" with a tz_name of "Z" becomes "10:30 AM, Z".
                displayLabel = displayDateTime
                        + ", "
                        + LiveChatUtil.getString(timeZoneInfo.get("tz_name"));
            }

            // ✅ Send result
            listener.onSlotSelected(
                    displayLabel,
                    inputCard.getType(),
                    MapJsonUtils.toJson(result),
                    null
            );

            // The listener has the result before the screen is closed through the activity's back
            // handling.
            requireActivity().onBackPressed();
            return true;
        }
        else if (id == android.R.id.home) {
            // The close icon leaves through the same back handling without calling the listener.
            requireActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
