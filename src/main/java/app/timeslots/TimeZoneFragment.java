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

import com.zoho.livechat.android.DrawableRes;
import com.zoho.livechat.android.IconResources;
import com.zoho.livechat.android.LayoutIds;
import com.zoho.livechat.android.StringRes;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.TimeZoneUtils;

import app.livechat.state.ChatUtils;

import listeners.ZoneSelectListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

/**
 * Searchable list of time zones that reports the tapped zone to ZoneSelectListener and then
 * closes. The adapter reads the outer zones list directly, so replacing that field and calling j()
 * is how the display refreshes.
 */
public class TimeZoneFragment extends DialogFragment implements SearchView.OnQueryTextListener {

    private RecyclerView zoneList;

    private ZoneSelectListener zoneListener;
    private ArrayList<Map<String, Object>> zones = new ArrayList<>();
    private TimeZoneAdapter zoneAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void a1(Bundle savedInstanceState) {
        super.a1(savedInstanceState);
    }

    public void setZoneListener(ZoneSelectListener listener) {
        this.zoneListener = listener;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.clear();
        X().getMenuInflater().inflate(IconResources.c, menu);
        MenuItem searchItem = menu.findItem(ViewIds.b);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        // The search field stays expanded at full toolbar width. The magnifier icon is collapsed
        // to 0x0 so it takes no space.
        searchView.setIconifiedByDefault(false);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        ImageView searchIcon = searchView.findViewById(ViewIds.O);
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        SearchView.SearchAutoComplete text = searchView.findViewById(ViewIds.P);
        text.setTypeface(ChatUtils.N());
        text.setHint(StringRes.a);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search refreshes the adapter, but it does not reload zones.
                // Whatever list the last filter produced stays in place.
                if (zoneAdapter != null) {
                    zoneAdapter.j();
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.B, container, false);

        Toolbar toolbarTitle = view.findViewById(ViewIds.g4);
        toolbarTitle.setTitle(G0(StringRes.W1));
        ((AppCompatActivity) X()).q0(toolbarTitle);
        LiveChatUtil.applyFontForToolbarTitle(toolbarTitle);
        ActionBar actionBar = ((AppCompatActivity) X()).g0();
        if (actionBar != null) {
            actionBar.t(true);
            actionBar.x(true);
            actionBar.v(DrawableRes.c);
        }
        // Passing null as the filter loads the full zone list.
        zones = TimeZoneUtils.e(null);
        this.zoneList = view.findViewById(ViewIds.p8);
        zoneAdapter = new TimeZoneAdapter();
        zoneList.setLayoutManager(new LinearLayoutManager(X()));
        zoneList.setAdapter(zoneAdapter);

        // The list scrolls to the device's current zone so it starts in view.
        int position = TimeZoneUtils.d(zones, TimeZone.getDefault().getID());
        zoneList.t1(position);

        s2(true);
        return view;
    }

    @Override
    public boolean u1(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

           // The search field may hold focus, so the keyboard is hidden before going back.
           LiveChatUtil.hideKeyboard(J0());

           X().onBackPressed();

            return true;
        }

        return super.u1(item);
    }

    @Override
    public boolean u(String newText) {

        // The query is trimmed and lowercased before filtering, so leading spaces and case are
        // ignored. Returning false keeps the SearchView's default handling.
        String filterText = newText.trim().toLowerCase();
        zones = TimeZoneUtils.e(filterText);

        if (zoneAdapter != null) {
            zoneAdapter.j();
        }

        return false;
    }

    @Override
    public boolean C(String query) {
        return false;
    }

    class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneAdapter.TimeZoneViewHolder> {

        /**
         * The device zone id is captured once, when the adapter is created, and is used to mark
         * the matching row.
         */
        String defaultZoneId;

        TimeZoneAdapter() {
            this.defaultZoneId = TimeZone.getDefault().getID();
        }

        public void q(TimeZoneViewHolder holder, int position) {
            holder.bind(zones.get(position));
        }

        public int e() {
            return zones.size();
        }

        public TimeZoneViewHolder s(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            return new TimeZoneViewHolder(layoutInflater.inflate(LayoutIds.E0, parent, false));
        }

        class TimeZoneViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText;
            private TextView gmtText;

            TimeZoneViewHolder(View itemView) {
                super(itemView);
                this.nameText = itemView.findViewById(ViewIds.F8);
                this.nameText.setTypeface(ChatUtils.N());
                this.gmtText = itemView.findViewById(ViewIds.E8);
                this.gmtText.setTypeface(ChatUtils.N());

            }

            void bind(final Map<String, Object> zone) {
                String name = LiveChatUtil.getString(zone.get("name"));
                // The device zone is matched against the row id without regard to case, and its
                // name is wrapped with the p2 format string.
                if (defaultZoneId.equalsIgnoreCase(LiveChatUtil.getString(zone.get("id")))){
                    name = H0(StringRes.p2, name);
                }
                this.nameText.setText(name);
                this.gmtText.setText(LiveChatUtil.getString(zone.get("gmt")));
                this.a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is called before the back press, so the caller's row is
                        // updated before this screen closes. A null listener would throw here.
                        zoneListener.onZoneSelected(zone);
                        LiveChatUtil.hideKeyboard(a);
                        X().onBackPressed();
                    }
                });
            }
        }
    }
}
