/*
 * Lists time zones built by TimeZoneUtils and lets the user pick one. onCreateView loads the
 * unfiltered list into zones, attaches the adapter and scrolls to the device's zone. The toolbar
 * SearchView drives onQueryTextChange, which reloads zones for the typed text. A row tap hands
 * that row's map to the listener set through setZoneListener, so it must be set before the list is
 * shown.
 */
package app.timeslots;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.TimeZoneUtils;

import app.livechat.state.ChatUtils;

import listeners.ZoneSelectListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

/**
 * Searchable list of time zones that reports the tapped zone to ZoneSelectListener and then
 * closes. The adapter reads the outer zones list directly, so replacing that field and calling notifyDataSetChanged()
 * is how the display refreshes.
 */
public class TimeZoneFragment extends DialogFragment implements SearchView.OnQueryTextListener {

    private RecyclerView zoneList;

    private ZoneSelectListener zoneListener;
    /**
     * Replaced as a whole rather than changed in place; empty until onCreateView loads it.
     */
    private ArrayList<Map<String, Object>> zones = new ArrayList<>();
    private TimeZoneAdapter zoneAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the dialog title bar; the layout's Toolbar carries the title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setZoneListener(ZoneSelectListener listener) {
        this.zoneListener = listener;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.clear();
        // Clears earlier entries and inflates the search menu with the activity's inflater.
        requireActivity().getMenuInflater().inflate(R.menu.c, menu);
        MenuItem searchItem = menu.findItem(R.id.b);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        // Not iconified and unbounded width, so the search field stays open and can fill the
        // toolbar.
        searchView.setIconifiedByDefault(false);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        ImageView searchIcon = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        // A 0 by 0 size collapses the magnifier icon so it takes no room in the search field.
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        SearchView.SearchAutoComplete searchText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchText.setTypeface(ChatUtils.getTypeface());
        searchText.setHint(R.string.a);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // On collapse the list is redrawn from whatever zones currently holds.
                if (zoneAdapter != null) {
                    zoneAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.B, container, false);

        Toolbar toolbar = view.findViewById(R.id.g4);
        toolbar.setTitle(getString(R.string.W1));
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        LiveChatUtil.applyFontForToolbarTitle(toolbar);
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.c);
        }
        // A null filter asks TimeZoneUtils for the unfiltered list.
        zones = TimeZoneUtils.getTimeZones(null);
        this.zoneList = view.findViewById(R.id.p8);
        zoneAdapter = new TimeZoneAdapter();
        zoneList.setLayoutManager(new LinearLayoutManager(requireActivity()));
        zoneList.setAdapter(zoneAdapter);

        // Finds the row whose id matches the device's default zone so the list opens on it.
        int position = TimeZoneUtils.indexOf(zones, TimeZone.getDefault().getID());
        zoneList.scrollToPosition(position);

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

           // The keyboard is hidden before leaving so it does not stay open over the previous
           // screen.
           LiveChatUtil.hideKeyboard(getView());

           requireActivity().onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Example: " Pacific " becomes "pacific", lower-cased with the default locale, before
        // filtering.
        String filterText = newText.trim().toLowerCase();
        zones = TimeZoneUtils.getTimeZones(filterText);

        if (zoneAdapter != null) {
            zoneAdapter.notifyDataSetChanged();
        }

        // Returning false leaves the SearchView's own handling of the change in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra; filtering already happened as the text changed.
        return false;
    }

    class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneAdapter.TimeZoneViewHolder> {

        String defaultZoneId;

        TimeZoneAdapter() {
            // The device zone id is read once, when the adapter is created, and used to mark its
            // row.
            this.defaultZoneId = TimeZone.getDefault().getID();
        }

        public void onBindViewHolder(TimeZoneViewHolder holder, int position) {
            holder.bind(zones.get(position));
        }

        public int getItemCount() {
            return zones.size();
        }

        public TimeZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            return new TimeZoneViewHolder(layoutInflater.inflate(R.layout.E0, parent, false));
        }

        class TimeZoneViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText;
            private TextView gmtText;

            TimeZoneViewHolder(View itemView) {
                super(itemView);
                this.nameText = itemView.findViewById(R.id.F8);
                this.nameText.setTypeface(ChatUtils.getTypeface());
                this.gmtText = itemView.findViewById(R.id.E8);
                this.gmtText.setTypeface(ChatUtils.getTypeface());

            }

            void bind(final Map<String, Object> zone) {
                String name = LiveChatUtil.getString(zone.get("name"));
                // Ids are compared ignoring case, and the matching row's name is formatted into a
                // string resource to mark it as the device zone.
                if (defaultZoneId.equalsIgnoreCase(LiveChatUtil.getString(zone.get("id")))){
                    name = getString(R.string.p2, name);
                }
                this.nameText.setText(name);
                this.gmtText.setText(LiveChatUtil.getString(zone.get("gmt")));
                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener gets the row's map before the keyboard is hidden and the
                        // screen is closed, so the caller can update its view first.
                        zoneListener.onZoneSelected(zone);
                        LiveChatUtil.hideKeyboard(itemView);
                        requireActivity().onBackPressed();
                    }
                });
            }
        }
    }
}
