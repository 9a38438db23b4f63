/*
 * Binds a chat message that carries a display card into a recycled row with a tinted card
 * background, an optional image, a list of links and a list of actions. bind first hides the link
 * and action areas. It shows each one only when the card's meta supplies content, and it drops
 * unregistered client actions before building the action list. Link rows open their URL when
 * clicked. Action rows either open a link or run a registered client action through the handler
 * from ZohoLiveChat.ClientActions. Client-action progress lives in the list from
 * CustomActionStore, found by message id and matched on client action name, label and name. Result
 * callbacks and timer expiry write to that store and then refresh the adapter that bind created
 * last.
 */
package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.livechat.state.ChatUtils;
import app.livechat.state.LiveChatHolder;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.CustomAction;
import com.zoho.livechat.android.CustomActionRequest;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.action.ActionTimer;
import app.livechat.action.CustomActionStore;

import images.ImageLoader;

import listeners.ChatActionListener;

import adapters.FormStorage;

import drawing.ViewUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DisplayCardViewHolder extends BaseMessageHolder {
    /**
     * Both layout managers are created once in the constructor and reused on every bind that shows
     * the matching list.
     */
    private LinearLayoutManager linksLayoutManager;
    private LinearLayoutManager actionsLayoutManager;
    private ConstraintLayout container;
    private ImageView image;
    private RecyclerView linksList;
    private RecyclerView actionsList;
    private LinearLayout actionsContainer;
    private LinearLayout actionsFrame;
    private ChatActionListener listener;
    /**
     * Set only by bind, when a card has actions to show. Result callbacks and timer finishes from
     * any ActionAdapter refresh this adapter, not necessarily the adapter that started the action.
     */
    private ActionAdapter activeActionAdapter;

    /**
     * Finds the views and tints their backgrounds once. Per-message content is set later in bind.
     */
    public DisplayCardViewHolder(View itemView, ConstraintLayout layout, ChatActionListener listener) {
        super(itemView);
        super.setMessageLayout(layout);
        this.listener = listener;
        container = itemView.findViewById(R.id.b3);
        Drawable background = container.getContext().getResources().getDrawable(R.drawable.C);
        container.setBackground(background);
        container.getBackground().setColorFilter(ColorUtils.getAttrColor(container.getContext(), R.attr.R0), PorterDuff.Mode.SRC_ATOP);
        image = itemView.findViewById(R.id.P1);
        linksList = itemView.findViewById(R.id.N2);
        linksList.getBackground().setColorFilter(ColorUtils.getAttrColor(linksList.getContext(), R.attr.J), PorterDuff.Mode.SRC_ATOP);
        linksLayoutManager = new LinearLayoutManager(linksList.getContext());
        actionsContainer = itemView.findViewById(R.id.M2);
        // A second drawable is loaded, so the actions container is tinted on its own instance
        // rather than on the card container's.
        background = actionsContainer.getContext().getResources().getDrawable(R.drawable.C);
        actionsContainer.setBackground(background);
        actionsContainer.getBackground().setColorFilter(ColorUtils.getAttrColor(actionsContainer.getContext(), R.attr.R0), PorterDuff.Mode.SRC_ATOP);
        actionsFrame = itemView.findViewById(R.id.L2);
        actionsFrame.getBackground().setColorFilter(ColorUtils.getAttrColor(actionsFrame.getContext(), R.attr.R0), PorterDuff.Mode.SRC_ATOP);
        actionsList = itemView.findViewById(R.id.K2);
        actionsList.getBackground().setColorFilter(ColorUtils.getAttrColor(actionsList.getContext(), R.attr.J), PorterDuff.Mode.SRC_ATOP);
        actionsLayoutManager = new LinearLayoutManager(actionsList.getContext());
    }

    private void onImageClicked(Message chatMessage, View view) {
        // Passes the bound message, not the clicked view, to the listener's card-image handler.
        listener.onCardImageClick(chatMessage);
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        // Base binding runs first. The FormStorage call after it reads getActivity and getChatKey
        // from the base holder.
        super.bind(chat, message);
        FormStorage.store(getActivity(), message.getContent(), message, getChatKey());

        List<Message.Meta.DisplayCard.Link> links;
        // Holders are recycled, so the links list is hidden again here. Otherwise the previous
        // card's links would stay visible when this card has none.
        linksList.setVisibility(View.GONE);
        // The action area likewise shows only for a card with actions left to show.
        actionsContainer.setVisibility(View.GONE);

        // With no meta or no display card, both lists stay hidden. The image is handled separately
        // below.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null) {
            links = message.getMeta().getDisplayCard().getLinks();

            // A null or empty link list leaves the list hidden. A non-empty one gets a fresh
            // LinkAdapter on each bind.
            if (links != null && !links.isEmpty()) {
                linksList.setVisibility(View.VISIBLE);
                linksList.setLayoutManager(linksLayoutManager);
                linksList.setAdapter(new LinkAdapter(links));
            }

            if (message.getMeta().getDisplayCard().getActions() != null) {
                List<Message.Meta.DisplayCard.Action> actions = message.getMeta().getDisplayCard().getActions();

                // Drop client actions whose name has not been registered
                for (int i = actions.size() - 1; i >= 0; i--) {
                    // Walking backwards lets remove(i) delete an element without skipping one. For
                    // example, with three actions where index 1 is unregistered, removing it
                    // shifts the old index 2 down, and that action was already checked. Null
                    // actions and actions of other types are kept.
                    Message.Meta.DisplayCard.Action action = actions.get(i);

                    // The type is compared case-insensitively, so "CLIENT_ACTION" is filtered as
                    // well.
                    if (action != null && "client_action".equalsIgnoreCase(action.getType())) {
                        List<String> registeredClientActionNames = ZohoLiveChat.ClientActions.getNames();

                        if (!registeredClientActionNames.contains(action.getClientActionName())) {
                            actions.remove(i);
                        }
                    }
                }

                // When every action was dropped the whole action area is hidden instead of showing
                // an empty list. If the card has no action list at all, the container's visibility
                // stays as hidden above.
                if (!actions.isEmpty()) {
                    actionsContainer.setVisibility(View.VISIBLE);
                    actionsList.setLayoutManager(actionsLayoutManager);
                    // The adapter gets the message because each stored client-action record is
                    // looked up by its message id.
                    ActionAdapter actionAdapter = new ActionAdapter(actions, message);
                    // Kept so that asynchronous results and timer finishes can refresh the rows on
                    // screen.
                    this.activeActionAdapter = actionAdapter;
                    actionsList.setAdapter(actionAdapter);
                } else {
                    actionsContainer.setVisibility(View.GONE);
                }
            }
        }

        // The image is shown only when meta, display card and image URL are all non-null.
        // Otherwise it is hidden, so a recycled row does not keep an earlier picture.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            image.setVisibility(View.VISIBLE);
            ImageLoader.load(image, message.getMeta().getDisplayCard().getImage(), 10.0F);
        } else {
            image.setVisibility(View.GONE);
        }

        // The click listener is set even when the image is hidden. A hidden view receives no taps.
        image.setOnClickListener(view -> onImageClicked(message, view));
    }

    /**
     * Shows each link as a row with a title, an icon and a divider, reading from the list handed
     * in by bind.
     */
    public class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.LinkViewHolder> {
        private final List<Message.Meta.DisplayCard.Link> links;

        LinkAdapter(List<Message.Meta.DisplayCard.Link> links) {
            this.links = links;
        }

        @Override
        public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.P0, parent, false);
            return new LinkViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LinkViewHolder holder, int position) {
            // Every row sets its background on each bind. The last row gets corner radii and the
            // others get a plain fill.
            if(position == getItemCount() - 1) {
                float r = BaseMessageHolder.getCornerRadius();

                // Only the bottom corners of the last link are rounded
                float[] pixelRadii = {
                        0, 0, 0, 0,
                        r, r, r, r
                };
                ViewUtils.applyCornerRadii(holder.container, ColorUtils.getAttrColor(getContext(), R.attr.J), pixelRadii);
            } else {
                ViewUtils.applyBackground(holder.container, ColorUtils.getAttrColor(getContext(), R.attr.J));
            }

            Message.Meta.DisplayCard.Link link = links.get(position);
            String title = link.getText();
            String url = link.getUrl();
            String icon = link.getIcon();

            // A null, empty or whitespace-only title falls back to the URL. For example, the title
            // "  " trims to length 0, so the URL is shown. If both are null the text is null.
            if (title != null && title.trim().length() > 0) {
                holder.titleView.setText(title);
            } else {
                holder.titleView.setText(url);
            }

            // With no icon URL, a built-in drawable is shown, tinted from a theme attribute.
            if (icon != null) {
                ImageLoader.load(holder.iconView, icon);
            } else {
                holder.iconView.setImageDrawable(holder.iconView.getContext().getResources().getDrawable(R.drawable.F1));
                holder.iconView.setColorFilter(ColorUtils.getAttrColor(holder.iconView.getContext(), R.attr.M));
            }

            // With no URL the listener is cleared, so a recycled row does not open the link it
            // showed earlier.
            if (url != null) {
                holder.container.setOnClickListener(view -> openLink(holder, url, view));
            } else {
                holder.container.setOnClickListener(null);
            }

            // The divider separates rows, so it is hidden only under the last one.
            if (position == getItemCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            if (links == null) {
                return 0;
            }

            return links.size();
        }

        class LinkViewHolder extends RecyclerView.ViewHolder {
            private ImageView iconView;
            private TextView titleView;
            private View divider;
            LinearLayout container;

            LinkViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.I2);
                iconView = itemView.findViewById(R.id.H2);
                titleView = itemView.findViewById(R.id.J2);
                titleView.setTypeface(ChatUtils.getTypeface());
                divider = itemView.findViewById(R.id.G2);
            }
        }

        /**
         * The URI is handled with the row's own context, not the clicked view's.
         */
        private static void openLink(LinkViewHolder holder, String url, View view) {
            LiveChatUtil.handleUri(holder.itemView.getContext(), url);
        }
    }

    /**
     * Shows each card action as a row. It implements LoaderTimerListener so that the ActionTimer
     * instances it starts report their finish back here.
     */
    public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> implements LoaderTimerListener {
        private final List<Message.Meta.DisplayCard.Action> actions;
        /**
         * One field for the whole adapter. It holds whichever stored timer the latest
         * client-action bind restored or started.
         */
        private ActionTimer timer;
        private Message message;
        ActionAdapter(List<Message.Meta.DisplayCard.Action> actions, Message message) {
            this.actions = actions;
            this.message = message;
        }

        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.M0, parent, false);
            return new ActionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ActionViewHolder holder, int position) {
            // Any exception while binding is logged and the row is left as far as it got.
            try {
                Message.Meta.DisplayCard.Action action = actions.get(position);
                String label = action.getLabel();
                String name = action.getName();
                String type  = action.getType();
                // Each bind resets the row to a plain label, no spinner and no click before the
                // type-specific setup, because rows are recycled. Types other than url and
                // client_action get no click handler.
                holder.labelView.setText(label);
                holder.labelView.setVisibility(View.VISIBLE);
                holder.labelView.setTextColor(ColorUtils.getAttrColor(holder.labelView.getContext(), R.attr.a));
                holder.progressBar.setVisibility(View.GONE);
                holder.container.setOnClickListener(null);

                if ("url".equalsIgnoreCase(type)) {
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The link is read when the row is tapped, not when it is bound.
                            LiveChatUtil.openUrl(action.getLink());
                        }
                    });
                } else if ("client_action".equalsIgnoreCase(type)) {
                    String clientActionName = action.getClientActionName();

                    // The store is read on every bind, so the row reflects results saved since the
                    // last refresh.
                    ArrayList<Hashtable> actionList = CustomActionStore.get();

                    // Restore the stored state of this action, resuming its countdown if still running
                    if (actionList != null && actionList.size() > 0) {
                        // Only the first matching record is applied. The break after it stops the
                        // scan.
                        for (int i = 0; i < actionList.size(); i++) {
                            Hashtable entry = actionList.get(i);

                            if (entry != null) {
                                // Entries are looked up by the message id.
                                CustomAction stored = (CustomAction) entry.get(message.getId());

                                // A record belongs to this row only when client action name, label
                                // and name all match.
                                if (stored != null && stored.clientActionName.equals(clientActionName) && stored.label.equals(label) && stored.name.equals(name)) {
                                    timer = stored.timer;
                                    long startTime = stored.startTime;
                                    boolean hasRunningTimer = false;

                                    // A start time of 0 means no countdown to resume. Finished and
                                    // timed-out records are stored with 0L.
                                    if (startTime != 0) {
                                        // Example: with a 30-second timeout and an action started
                                        // 12.5 s ago by the elapsed-time clock, 18 seconds remain.
                                        // A new timer then runs for 18000 ms, ticking every 1000
                                        // ms.
                                        int secondsRemaining = remainingSeconds(startTime);

                                        if (secondsRemaining != 0) {
                                            if (timer != null) {
                                                // The earlier timer on this record is cancelled
                                                // first, so it does not also fire onFinish for the
                                                // same record.
                                                timer.cancel();
                                            }

                                            timer = new ActionTimer(secondsRemaining * 1000, 1000L, stored);
                                            timer.setListener(this);
                                            timer.start();
                                            // Saving the new timer on the record lets
                                            // updateStoredEntry cancel it when a result arrives.
                                            stored.timer = timer;
                                            hasRunningTimer = true;
                                        }
                                    }

                                    // A non-null status means the action has finished. A null
                                    // status means it is still pending.
                                    if (stored.status != null) {
                                        holder.labelView.setVisibility(View.VISIBLE);

                                        if (stored.result != null) {
                                            // The stored result "Timeout" is shown as a string
                                            // resource. Any other result text is shown as stored.
                                            if (stored.result.equalsIgnoreCase("Timeout")) {
                                                holder.labelView.setText(holder.labelView.getContext().getResources().getString(R.string.u0));
                                            } else {
                                                holder.labelView.setText(stored.result);
                                            }

                                            // Status decides the colour: green for success, red
                                            // for failure or timeout. Any other status keeps the
                                            // theme colour set above.
                                            if (stored.status.equalsIgnoreCase("success")) {
                                                holder.labelView.setTextColor(Color.GREEN);
                                            } else if (stored.status.equalsIgnoreCase("failure") || stored.status.equalsIgnoreCase("timeout")) {
                                                holder.labelView.setTextColor(Color.RED);
                                            }
                                        }

                                        // With removeOnly set to true, updateStoredEntry only
                                        // removes the matching entry and never adds this record. A
                                        // finished result is therefore shown once and then removed
                                        // from the store.
                                        CustomAction actionRecord = new CustomAction(message.getId() , message.getId(), name, label, clientActionName, false, null, null, 0L, hasRunningTimer ? timer : null);
                                        Hashtable newEntry = new Hashtable();
                                        newEntry.put(String.valueOf(message.getId()), actionRecord);

                                        updateStoredEntry(newEntry, message, name, label, clientActionName, true);
                                    } else {
                                        // A pending action shows only a spinner until its result
                                        // or timeout arrives.
                                        holder.progressBar.setVisibility(View.VISIBLE);
                                        holder.labelView.setVisibility(View.GONE);
                                    }

                                    break;
                                } else {
                                    holder.progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    holder.container.setOnClickListener(view -> {
                        // Any matching record in the store, pending or finished but not yet
                        // removed, blocks a second run of the same action.
                        boolean canStartAction = true;
                        ArrayList<Hashtable> currentActions = CustomActionStore.get();

                        if (currentActions != null && currentActions.size() > 0) {
                            for (int i = 0; i < currentActions.size(); i++) {
                                Hashtable entry = currentActions.get(i);

                                if (entry != null) {
                                    CustomAction stored = (CustomAction) entry.get(message.getId());

                                    if (stored != null && stored.clientActionName.equals(clientActionName) && stored.label.equals(label) && stored.name.equals(name)) {
                                        canStartAction = false;
                                    }
                                }
                            }
                        }

                        // The action starts only when a handler is set and the name is still
                        // registered at click time.
                        if (canStartAction && ZohoLiveChat.ClientActions.getHandler() != null) {
                            List<String> registeredClientActionNames = ZohoLiveChat.ClientActions.getNames();

                            if (registeredClientActionNames.contains(clientActionName)) {
                                // The record is saved as pending. Its start time comes from
                                // LiveChatHolder.getElapsedTime, the same clock that
                                // remainingSeconds later subtracts from.
                                CustomAction actionRecord = new CustomAction(message.getId(), message.getId(), name, label, clientActionName, true, null, null, LiveChatHolder.getElapsedTime(), null);

                                // The store may return null when nothing has been saved yet.
                                if (currentActions == null) {
                                    currentActions = new ArrayList<>();
                                }

                                Hashtable newEntry = new Hashtable();
                                newEntry.put(message.getId(), actionRecord);
                                currentActions.add(newEntry);

                                // The store is saved before the handler is called, so a callback
                                // that fires at once can still find the pending record;
                                // updateStoredEntry saves only when it finds a match.
                                CustomActionStore.save(currentActions);

                                CustomActionRequest request = new CustomActionRequest(null, name, label, clientActionName);

                                try {
                                    // The four callbacks map to the statuses success and failure,
                                    // with or without status text.
                                    ZohoLiveChat.ClientActions.getHandler().handleCustomAction(request, new SalesIQCustomActionListener() {
                                        @Override
                                        public void onSuccess() {
                                            saveActionResult(message, request, "success", null);
                                        }

                                        @Override
                                        public void onFailure() {
                                            saveActionResult(message, request, "failure", null);
                                        }

                                        @Override
                                        public void onSuccess(String statusText) {
                                            saveActionResult(message, request, "success", statusText);
                                        }

                                        @Override
                                        public void onFailure(String statusText) {
                                            saveActionResult(message, request, "failure", statusText);
                                        }
                                    });

                                    if (activeActionAdapter != null) {
                                        // The rebind finds the new pending record with a start
                                        // time, so the row shows a spinner and starts its
                                        // countdown.
                                        activeActionAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    LiveChatUtil.log(e);
                                }
                            }
                        }
                    });
                }

                if (position == getItemCount() - 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
        }

        @Override
        public int getItemCount() {
            if (actions == null) {
                return 0;
            }

            return actions.size();
        }

        private void saveActionResult(Message chatMessage, CustomActionRequest request, String status, String statusText) {
            // The finished record has start time 0 and no timer, so a rebind shows its result
            // instead of resuming a countdown.
            CustomAction actionRecord = new CustomAction(LiveChatUtil.getString(chatMessage.getId()), request.elementId, request.name, request.label, request.clientActionName, false, status, statusText, 0L, null);
            Hashtable newEntry = new Hashtable();
            newEntry.put(LiveChatUtil.getString(chatMessage.getId()), actionRecord);

            // This replaces the pending record and cancels its timer. The refresh below then shows
            // the result once, and that bind removes the record.
            updateStoredEntry(newEntry, chatMessage, request.name, request.label, request.clientActionName, false);

            if (activeActionAdapter != null) {
                activeActionAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onTick(int secondsLeft) {
        }

        @Override
        public void onFinish(CustomAction record) {
            // The record the timer carries is marked as timed out. Bind then shows the "Timeout"
            // result string in red and removes the record.
            record.pending = Boolean.FALSE;
            record.status = "timeout";
            record.result = "Timeout";
            record.startTime = 0L;

            Hashtable newEntry = new Hashtable();
            newEntry.put(record.messageId, record);
            // replaceStoredEntry does not cancel a timer; the timer that called this has already
            // finished.
            replaceStoredEntry(newEntry, record);

            if (activeActionAdapter != null) {
                activeActionAdapter.notifyDataSetChanged();
            }
        }

        // Seconds left before a pending client action times out
        public int remainingSeconds(long startTime) {
            // The stored timeout is in milliseconds and defaults to 30000. The cast applies to the
            // stored value before integer division, so 30000 becomes 30 seconds.
            int timeoutSeconds = (int) ChatUtils.getPreferences().getLong("timeout", 30000L) / 1000;
            int secondsRemaining = 0;

            // A start time of zero or less returns 0, which bind treats as having no countdown.
            if (startTime > 0) {
                secondsRemaining = timeoutSeconds - (int) ((LiveChatHolder.getElapsedTime() - startTime) / 1000);
            }

            return secondsRemaining;
        }

        class ActionViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout container;
            private TextView labelView;
            private View divider;
            private ProgressBar progressBar;

            ActionViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.v1);
                // The rounded background is applied once, when the holder is created, with a 10 dp
                // radius.
                ViewUtils.applyBackgroundWithRadius(container, ColorUtils.getAttrColor(container.getContext(), R.attr.J), null, ChatUtils.dpToPx(10));
                labelView = itemView.findViewById(R.id.r1);
                labelView.setTypeface(ChatUtils.getTypeface());
                divider = itemView.findViewById(R.id.t1);
                progressBar = itemView.findViewById(R.id.s1);
            }
        }

        /**
         * When removeOnly is true the matching entry is only removed. Otherwise it is swapped for
         * newEntry at the end of the list. The store is written only when a match was found. This load
         * result is not checked for null, while the one in replaceStoredEntry is.
         */
        private void updateStoredEntry(Hashtable newEntry, Message chatMessage, String name, String label, String clientActionName, boolean removeOnly) {
            ArrayList<Hashtable> actions = CustomActionStore.get();
            boolean found = false;

            // Only the first matching record is handled. The loop breaks right after remove, so
            // the changed list is not walked further.
            for (int i = 0; i < actions.size(); i++) {
                Hashtable entry = actions.get(i);

                if (entry == null) {
                    continue;
                }

                CustomAction stored = (CustomAction) entry.get(chatMessage.getId());
                if (stored == null) {
                    continue;
                }

                if (stored.clientActionName.equals(clientActionName) && stored.label.equals(label) && stored.name.equals(name)) {
                    // A result ends the wait, so its countdown must not time it out later.
                    if (stored.timer != null) {
                        stored.timer.cancel();
                    }
                    actions.remove(i);

                    if (!removeOnly) {
                        // The new entry is appended at the end, not put back at the removed index.
                        actions.add(newEntry);
                    }

                    found = true;
                    break;
                }
            }

            if (found) {
                CustomActionStore.save(actions);
            }
        }

        /**
         * Works like updateStoredEntry with removeOnly false, but matches on the record's own
         * fields and leaves any timer on the old record alone.
         */
        private void replaceStoredEntry(Hashtable newEntry, CustomAction record) {
            ArrayList<Hashtable> actions = CustomActionStore.get();
            boolean found = false;

            if (actions != null) {
                for (int i = 0; i < actions.size(); i++) {
                    Hashtable entry = actions.get(i);

                    if (entry == null) {
                        continue;
                    }

                    CustomAction stored = (CustomAction) entry.get(record.messageId);
                    if (stored == null) {
                        continue;
                    }

                    if (stored.clientActionName.equals(record.clientActionName) && stored.label.equals(record.label) && stored.name.equals(record.name)) {
                        actions.remove(i);
                        // The replacement goes to the end of the list and is saved only when a
                        // match was removed.
                        actions.add(newEntry);
                        found = true;
                        break;
                    }
                }
            }

            if (found) {
                CustomActionStore.save(actions);
            }
        }
    }
}
