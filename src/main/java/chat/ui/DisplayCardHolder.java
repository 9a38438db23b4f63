/*
 * Renders a chat message that carries a display card as a sideways-scrolling row of cards, each
 * with an image, a title, an HTML subtitle and a vertical list of action buttons. bind counts the
 * shown actions on each card to set maxActionCount, then hands the elements to an ElementAdapter,
 * which builds one ActionAdapter per card. Every ActionAdapter pads its list to that shared count,
 * so the buttons line up along the bottom of every card. Client action buttons keep their progress
 * in CustomActionStore, a list of tables keyed by message id and matched on element id, name,
 * label and client action name. A click saves a pending entry and calls the ClientActions handler;
 * the handler's callbacks or an ActionTimer countdown replace that entry with a result, and the
 * next bind shows the result once and then removes the entry. Rebinding the card list through
 * elementAdapter is how any stored change reaches the screen.
 */
package chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.CustomAction;
import com.zoho.livechat.android.CustomActionRequest;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.MessageLinkMovementMethod;
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.action.CustomActionStore;
import app.livechat.action.ActionTimer;
import app.livechat.state.ChatUtils;
import app.livechat.state.LiveChatHolder;
import formatting.MessageTextBinder;
import images.ImageLoader;
import listeners.ChatActionListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * View holder for display card messages: a horizontal list of cards, each with an image,
 * a title, a subtitle and a list of action buttons.
 */
public class DisplayCardHolder extends BaseMessageHolder {

    private ConstraintLayout elementsContainer;
    private RecyclerView.LayoutManager elementsLayoutManager;
    /**
     * Replaced on every bind. Client action callbacks call notifyDataSetChanged on it to rebind
     * every card, which rebuilds each card's action rows from the store.
     */
    private ElementAdapter elementAdapter;
    private RecyclerView.LayoutManager actionsLayoutManager;
    /**
     * Overwritten each time a card with at least one shown action is bound, so it points at the
     * adapter of the last such card. That adapter is the one saveActionResult and the callbacks
     * notify.
     */
    private ActionAdapter actionAdapter;
    /**
     * Shared by every ActionAdapter of the current message, and each one reports this many rows.
     * Example: cards with 1, 3 and 2 shown actions give 3 rows in every action list.
     */
    private int maxActionCount = 0;
    /**
     * Receives image taps, with the message and the tapped card's position.
     */
    private ChatActionListener listener;
    private ConstraintLayout buttonContainer;

    public DisplayCardHolder(View itemView, ConstraintLayout parent, ChatActionListener listener) {
        super(itemView);
        setMessageLayout(parent);
        this.listener = listener;
        elementsContainer = itemView.findViewById(R.id.c3);
        elementsContainer.setBackground(ColorUtils.createDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(elementsContainer.getContext(), R.attr.R0), getCornerRadius(), 0, 0));
        // The card list scrolls sideways. Its layout manager is set once here and kept across
        // binds, while the adapter is swapped on each bind.
        elementsLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        getRecyclerView().setLayoutManager(elementsLayoutManager);

        buttonContainer = itemView.findViewById(R.id.I8);
        buttonContainer.setBackground(ColorUtils.createDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(buttonContainer.getContext(), R.attr.R0), getCornerRadius(), 0, 0));
    }

    /**
     * Sets the message text first, then shows the card row only when the meta holds a display card
     * with at least one element. When the meta or its display card is null, the row's visibility
     * is left as the previous bind set it. maxActionCount must be worked out before the new
     * ElementAdapter is attached, because every ActionAdapter reads it while binding.
     */
    @Override
    public void bind(@Nullable SalesIQChat chat, @NonNull Message message) {
        super.bind(chat, message);
        MessageTextBinder.setMessageText(getMessageTextView(), message.getContent(), message, getMessageTextOption());
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null) {
            List<Message.Meta.DisplayCard.Element> elements = message.getMeta().getDisplayCard().getElements();

            if (elements != null && elements.size() > 0) {
                maxActionCount = 0;
                for(int i = 0; i < elements.size(); i++) {
                    ArrayList<Message.Meta.DisplayCard.Action> actions = (ArrayList<Message.Meta.DisplayCard.Action>) elements.get(i).getActions();

                    if(actions != null) {
                        // Example: a card with a url action, a known client action and an unknown
                        // client action counts 2.
                        int currentActionCount = 0;

                        for(int j = 0; j < actions.size(); j++) {
                            Message.Meta.DisplayCard.Action action = actions.get(j);

                            // Client actions whose name is not in ZohoLiveChat.ClientActions.getNames() are left
                            // out of the count. This matches the removal in
                            // ElementAdapter.onBindViewHolder, so the padding is based on the
                            // actions that are actually shown.
                            if("client_action".equalsIgnoreCase(LiveChatUtil.getString(action.getType())) && !ZohoLiveChat.ClientActions.getNames().contains(action.getClientActionName())) {
                                continue;
                            }

                            currentActionCount++;
                        }

                        // maxActionCount is the widest card's count for this message; it starts
                        // again from 0 on each bind.
                        if(maxActionCount < currentActionCount) {
                            maxActionCount = currentActionCount;
                        }
                    }
                }

                getRecyclerView().setVisibility(View.VISIBLE);
                // A new adapter on each bind makes the card list start over from the new elements.
                // The notify call after setAdapter forces a full rebind.
                elementAdapter = new ElementAdapter(elements, message);
                getRecyclerView().setAdapter(elementAdapter);
                elementAdapter.notifyDataSetChanged();
            } else {
                getRecyclerView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds one card per element. It holds the element list and message for this bind only, and
     * creates a fresh ActionAdapter each time a card with shown actions is bound.
     */
    public class ElementAdapter extends RecyclerView.Adapter<ElementAdapter.ElementViewHolder> {

        private final List<Message.Meta.DisplayCard.Element> elements;
        private final Message message;

        ElementAdapter(List<Message.Meta.DisplayCard.Element> elements, Message message) {
            this.elements = elements;
            this.message = message;
        }

        @NonNull
        @Override
        public DisplayCardHolder.ElementAdapter.ElementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {

            DisplayCardHolder.ElementAdapter.ElementViewHolder holder = new DisplayCardHolder.ElementAdapter.ElementViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.U, parent, false));

            // Set once per created view so that links in the HTML subtitle respond to taps.
            holder.subtitleView.setMovementMethod(MessageLinkMovementMethod.getInstance());

            return holder;
        }

        /**
         * Binds one card in this order: image slot width, image, title, subtitle, action buttons,
         * then the image tap listener. The leading slot is shown only on the card at layout
         * position 0. Its width is 52 dp when operator images are shown, otherwise the message
         * start space, so the first card lines up with the message and later cards sit flush.
         */
        @Override
        public void onBindViewHolder(@NonNull final DisplayCardHolder.ElementAdapter.ElementViewHolder holder, final int position) {
            if (holder.getLayoutPosition() == 0) {
                ViewGroup.LayoutParams layoutParams = holder.imageContainer.getLayoutParams();
                layoutParams.width = LiveChatUtil.canShowOperatorImageInChat() ? ChatUtils.dpToPx(52f) : getMessageStartSpace();
                holder.imageContainer.setLayoutParams(layoutParams);
                holder.imageContainer.setVisibility(View.VISIBLE);
            } else {
                holder.imageContainer.setVisibility(View.GONE);
            }

            Message.Meta.DisplayCard.Element element = elements.get(position);

            // Both branches hand the loader a value on every bind, null when the element has no
            // image.
            if (element.getImage() != null) {
                ImageLoader.load(holder.image, element.getImage());
            } else {
                ImageLoader.load(holder.image, null);
            }

            holder.titleView.setText(element.getTitle());

            MessageTextBinder.bindHtmlText(holder.subtitleView, element.getSubTitle(), message, true, false, true);

            List<Message.Meta.DisplayCard.Action> actions = element.getActions();
            // A recycled card view must not keep the buttons of the card it showed before.
            holder.actionsList.setAdapter(null);

            if(actions != null) {
                // Walks backwards so that removing an entry does not shift the entries still to be
                // checked. The removal edits the element's own list, so the count in bind and
                // later rebinds see the trimmed list. Null entries are kept.
                for(int i = actions.size() - 1; i >= 0; i--) {
                    Message.Meta.DisplayCard.Action action = actions.get(i);

                    if(action != null && "client_action".equalsIgnoreCase(LiveChatUtil.getString(action.getType())) && !ZohoLiveChat.ClientActions.getNames().contains(action.getClientActionName())) {
                        actions.remove(action);
                    }
                }

                // A card left with no actions keeps a null adapter, so its list stays empty even
                // though other cards show padded rows.
                if(actions.size() > 0) {
                    actionsLayoutManager = new LinearLayoutManager(holder.actionsList.getContext());
                    holder.actionsList.setLayoutManager(actionsLayoutManager);
                    // Stored in the outer actionAdapter field, replacing the adapter of the card
                    // bound before.
                    actionAdapter = new ActionAdapter(element.getId(), actions, message);
                    holder.actionsList.setAdapter(actionAdapter);
                }
            }

            // getBindingAdapterPosition is read when the tap happens rather than capturing
            // position, so the reported index follows later changes to the list.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onElementClick(message, holder.getBindingAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            if (elements == null) {
                return 0;
            }

            return elements.size();
        }

        /**
         * Looks up the card's views once and sizes the content container. These settings are the
         * same for every element, so onBindViewHolder does not repeat them.
         */
        class ElementViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout contentContainer, imageContainer;
            private ImageView image;
            private TextView titleView, subtitleView;
            private RecyclerView actionsList;

            ElementViewHolder(View view) {
                super(view);

                contentContainer = view.findViewById(R.id.S1);
                // Example: with a content width of 1000 px, a horizontal margin of 64 px and 52 dp
                // coming to 156 px, the card is 780 px wide plus an 8 dp right gap, so a card
                // never takes the full row width.
                int leadingSpace = ChatUtils.dpToPx(LiveChatUtil.canShowOperatorImageInChat() ? 52 : 16);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getContentWidth() - (getHorizontalMargin() + leadingSpace), LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, ChatUtils.dpToPx(8f), 0);
                contentContainer.setLayoutParams(layoutParams);
                contentContainer.setBackground(ColorUtils.createDrawable(GradientDrawable.RECTANGLE, ColorUtils.getAttrColor(contentContainer.getContext(), R.attr.R0), getCornerRadius(), 0, 0));

                imageContainer = view.findViewById(R.id.D);
                image = view.findViewById(R.id.P1);
                titleView = view.findViewById(R.id.W2);
                titleView.setTypeface(ChatUtils.getRegularFont());
                subtitleView = view.findViewById(R.id.T2);
                subtitleView.setTypeface(ChatUtils.getMediumTypeface());
                actionsList = view.findViewById(R.id.u1);
                // Tints the background the layout already gives the list rather than replacing it.
                actionsList.getBackground().setColorFilter(ColorUtils.getAttrColor(actionsList.getContext(), R.attr.J), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Shows one card's action buttons as maxActionCount rows and fills the first rows with blank
     * filler, so the real buttons sit at the bottom. It is also the listener for the countdowns it
     * starts, and onFinish writes a timeout into the store.
     */
    public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> implements LoaderTimerListener {

        /**
         * Together with the message id, name, label and client action name, this identifies a
         * stored client action entry.
         */
        private String elementId;
        private List<Message.Meta.DisplayCard.Action> actions;
        private Message message;
        /**
         * The countdown most recently taken from or started for a stored entry here. It is shared
         * with the stored CustomAction so that storeAction can cancel it.
         */
        private ActionTimer timer;

        ActionAdapter(String elementId, List<Message.Meta.DisplayCard.Action> actions, Message message) {
            this.elementId = elementId;
            this.actions = actions;
            this.message = message;
        }

        class ActionViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout actionButton;
            private TextView labelView;
            private View separator;
            private ProgressBar progressBar;

            ActionViewHolder(View view) {
                super(view);
                actionButton = view.findViewById(R.id.v1);
                labelView = view.findViewById(R.id.r1);
                labelView.setTypeface(ChatUtils.getRegularFont());
                separator = view.findViewById(R.id.t1);
                progressBar = view.findViewById(R.id.s1);
            }
        }

        @NonNull
        @Override
        public DisplayCardHolder.ActionAdapter.ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {

            return new DisplayCardHolder.ActionAdapter.ActionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.M0, parent, false));
        }

        /**
         * Example with maxActionCount 3 and one action: rows 0 and 1 are filler, and row 2 binds
         * actions[2 - 2], which is actions[0]. Each real row resets label text, visibility, colour
         * and the spinner before applying the action's type, because the view may be recycled. Any
         * exception is logged, and the row stays as far as binding got.
         */
        @Override
        public void onBindViewHolder(@NonNull final DisplayCardHolder.ActionAdapter.ActionViewHolder holder, final int position) {
            try {
                // Rows before this card's own actions are left as empty filler rows
                if(holder.getBindingAdapterPosition() >= (maxActionCount - actions.size())) {
                    final int actionPosition = position - (maxActionCount - actions.size());
                    final Message.Meta.DisplayCard.Action action = actions.get(actionPosition);
                    final String label = action.getLabel();
                    final String name = action.getName();
                    final String elementId = this.elementId;

                    holder.labelView.setText(label);
                    holder.labelView.setVisibility(View.VISIBLE);
                    holder.labelView.setTextColor(ColorUtils.getAttrColor(holder.labelView.getContext(), R.attr.a));

                    holder.progressBar.setVisibility(View.GONE);

                    // Url actions only open the link, and their state is never stored.
                    if ("url".equalsIgnoreCase(action.getType())) {
                        holder.actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                LiveChatUtil.handleUri(view.getContext(), action.getLink());
                            }
                        });
                    } else if ("client_action".equalsIgnoreCase(action.getType())) {
                        final String clientActionName = action.getClientActionName();
                        // Restores the state of an earlier click on this same button. The first
                        // stored entry that matches all five fields decides what the row shows.
                        ArrayList<Hashtable> storedActions = CustomActionStore.get();

                        if(storedActions != null && storedActions.size() > 0) {
                            for(int i = 0; i < storedActions.size(); i++) {
                                Hashtable storedAction = storedActions.get(i);

                                if(storedAction != null) {
                                    // Stored action: an element id, a name, a label, a client action name
                                    CustomAction stored = (CustomAction) storedAction.get(message.getId());

                                    if(stored != null && stored.elementId.equals(elementId) && stored.clientActionName.equals(clientActionName) && stored.label.equals(label) && stored.name.equals(name)) {
                                        timer = stored.timer;

                                        // Example: with the default 30 s timeout and an entry
                                        // started 12 s ago, durationSeconds is 18, and a new
                                        // ActionTimer is started with 18000 as its first argument.
                                        long durationSeconds = 0;

                                        if(stored.startTime != 0) {
                                            durationSeconds = getRemainingTimeout(stored.startTime);
                                        }

                                        boolean timerStarted = false;

                                        if(durationSeconds != 0) {
                                            // The old countdown is cancelled first, so the old and
                                            // new countdowns do not both run for one entry.
                                            if(timer != null) {
                                                timer.cancel();
                                            }

                                            timer = new ActionTimer((int) durationSeconds * 1000, 1000, stored);
                                            timer.setListener(this);
                                            timer.start();
                                            stored.timer = timer;

                                            timerStarted = true;
                                        }

                                        // A status means the handler or a timeout has already
                                        // answered. The result replaces the label, in green for
                                        // success and red for failure or timeout, and the entry is
                                        // then removed, so the result shows for this bind only and
                                        // the button can be clicked again. A null status means the
                                        // call is still pending, so a spinner replaces the label.
                                        if(stored.status != null) {
                                            holder.labelView.setVisibility(View.VISIBLE);

                                            if(stored.result != null) {
                                                // A result of Timeout shows a string resource
                                                // instead of the raw word, and any other result text
                                                // is shown as given. When the result is null, the
                                                // text and colour are left unchanged.
                                                holder.labelView.setText(stored.result.equalsIgnoreCase("Timeout") ? holder.labelView.getContext().getResources().getString(R.string.u0) : stored.result);

                                                if(stored.status.equalsIgnoreCase("success")) {
                                                    holder.labelView.setTextColor(Color.GREEN);
                                                } else if(stored.status.equalsIgnoreCase("failure") || stored.status.equalsIgnoreCase("timeout")) {
                                                    holder.labelView.setTextColor(Color.RED);
                                                }
                                            }

                                            CustomAction newAction = new CustomAction(message.getId(), elementId, name, label, clientActionName, false, null, null, 0, (timerStarted && timer != null) ? timer : null);
                                            Hashtable storeTable = new Hashtable();
                                            storeTable.put(message.getId(), newAction);
                                            // removeOnly is true, so storeTable is not added back:
                                            // the matching entry is only dropped and its timer
                                            // cancelled.
                                            storeAction(storeTable, message, elementId, name, label, clientActionName, true);
                                        } else {
                                            holder.progressBar.setVisibility(View.VISIBLE);
                                            holder.labelView.setVisibility(View.GONE);
                                        }

                                        break;
                                    } else {
                                        // Runs for each stored entry checked before a match,
                                        // keeping the spinner hidden unless a later match shows
                                        // it.
                                        holder.progressBar.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }

                        // Looks the entry up again when the tap happens, because the store may
                        // have changed since this row was bound.
                        holder.actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ArrayList<Hashtable> storedActions = CustomActionStore.get();

                                boolean notFound = true;

                                if(storedActions != null && storedActions.size() > 0) {
                                    for(int i = 0; i < storedActions.size(); i++) {
                                        Hashtable storedAction = storedActions.get(i);

                                        if(storedAction != null) {
                                            CustomAction stored = (CustomAction) storedAction.get(message.getId());

                                            if(stored != null && stored.elementId.equals(elementId) && stored.clientActionName.equals(clientActionName) && stored.label.equals(label) && stored.name.equals(name)) {
                                                notFound = false;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // A click only starts the action when there is no matching entry
                                // yet, so repeated taps while one call is pending do nothing. A
                                // click also does nothing when no custom action handler
                                // (ZohoLiveChat.ClientActions.getHandler()) is set.
                                if(notFound && ZohoLiveChat.ClientActions.getHandler() != null) {
                                    // The new entry is pending, with the current elapsed time as
                                    // its start, which getRemainingTimeout later measures against.
                                    // Its status, result and timer start empty.
                                    CustomAction newAction = new CustomAction(ActionAdapter.this.message.getId(), elementId, name, label, clientActionName, true, null, null, LiveChatHolder.getElapsedTime(), null);

                                    if(storedActions == null) {
                                        storedActions = new ArrayList<>();
                                    }

                                    Hashtable storeTable = new Hashtable();
                                    storeTable.put(ActionAdapter.this.message.getId(), newAction);
                                    storedActions.add(storeTable);

                                    // Saved before the handler runs, so a rebind during the call
                                    // already finds the pending entry and shows a spinner.
                                    CustomActionStore.save(storedActions);

                                    final CustomActionRequest params = new CustomActionRequest(elementId, name, label, clientActionName);

                                    try {
                                        // Each of the four callbacks replaces the pending entry
                                        // with one whose status is success or failure, plus the
                                        // optional result text. Each then rebinds both lists so
                                        // the card shows the outcome.
                                        ZohoLiveChat.ClientActions.getHandler().handleCustomAction(params, new SalesIQCustomActionListener() {
                                            @Override
                                            public void onSuccess() {
                                                saveActionResult(ActionAdapter.this.message, params, "success", null);

                                                actionAdapter.notifyDataSetChanged();

                                                elementAdapter.notifyDataSetChanged();
                                            }
                                            @Override
                                            public void onSuccess(String result) {
                                                saveActionResult(ActionAdapter.this.message, params, "success", result);

                                                actionAdapter.notifyDataSetChanged();

                                                elementAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFailure() {
                                                saveActionResult(ActionAdapter.this.message, params, "failure", null);

                                                actionAdapter.notifyDataSetChanged();

                                                elementAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFailure(String result) {
                                                saveActionResult(ActionAdapter.this.message, params, "failure", result);

                                                actionAdapter.notifyDataSetChanged();

                                                elementAdapter.notifyDataSetChanged();
                                            }
                                        });

                                        // Rebinds the cards right after handing off the request so
                                        // the pending entry's spinner appears. If the handler
                                        // throws, the exception is only logged and the pending
                                        // entry stays in the store.
                                        elementAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        LiveChatUtil.log(e);
                                    }
                                }
                            }
                        });
                    }

                    // The last row of the padded list drops its separator; with maxActionCount 3
                    // that is row 2.
                    if (position == getItemCount() - 1) {
                        holder.separator.setVisibility((View.GONE));
                    } else {
                        holder.separator.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Filler rows are blank and take the same attribute colour as the card
                    // backgrounds. They also lose any click listener a recycled row carried.
                    holder.separator.setVisibility(View.GONE);
                    holder.actionButton.setBackgroundColor(ColorUtils.getAttrColor(holder.actionButton.getContext(), R.attr.R0));
                    holder.labelView.setText(null);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.actionButton.setOnClickListener(null);
                }
            } catch(Exception e) {
                LiveChatUtil.log(e);
            }
        }

        /**
         * Builds a finished, non-pending entry with a zero start time and no timer, and puts it in
         * place of the matching pending entry through storeAction. If no entry matches, for
         * example because it was already removed after an earlier result was shown, nothing is
         * saved.
         */
        private void saveActionResult(Message message, CustomActionRequest params, String status, String result) {
            CustomAction newAction = new CustomAction(LiveChatUtil.getString(message.getId()), params.elementId, params.name, params.label, params.clientActionName, false, status, result, 0, null);
            Hashtable storeTable = new Hashtable();
            storeTable.put(LiveChatUtil.getString(message.getId()), newAction);
            storeAction(storeTable, message, params.elementId, params.name, params.label, params.clientActionName, false);
            actionAdapter.notifyDataSetChanged();
        }

        /**
         * This finds the entry that matches the five fields and removes it. When removeOnly is false,
         * storeTable is appended in its place. It stops at the first match and saves only when
         * something was removed. It assumes the store returns a non-null list.
         */
        private void storeAction(Hashtable storeTable, Message message, String elementId, String name, String label, String clientActionName, boolean removeOnly) {
            // The replacement goes to the end of the list rather than back to index i. Lookups
            // match on fields, not position, so the order does not matter.
            ArrayList<Hashtable> storedActions = CustomActionStore.get();

            for(int i = 0; i < storedActions.size(); i++) {
                Hashtable storedAction = storedActions.get(i);

                if(storedAction != null) {
                    CustomAction stored = (CustomAction) storedAction.get(message.getId());

                    if(stored != null && stored.elementId.equals(elementId) && stored.clientActionName.equals(clientActionName) && stored.label.equals(label) && stored.name.equals(name)) {
                        // A result ends the wait, so its countdown must not time it out later.
                        if(stored.timer != null) {
                            stored.timer.cancel();
                        }
                        storedActions.remove(i);

                        if(!removeOnly) {
                            storedActions.add(storeTable);
                        }

                        CustomActionStore.save(storedActions);

                        break;
                    }
                }
            }
        }

        // Seconds left before a pending client action times out; 0 when no start time is set
        public int getRemainingTimeout(long startTime) {
            // The preference holds milliseconds, with 30000 as the default. The int cast applies
            // before the division, so 30000 gives 30 seconds.
            int timeoutSeconds = (int) ChatUtils.getPreferences().getLong("timeout", 30000) / 1000;

            if(startTime > 0) {
                // Example: a 30 s timeout, started at an elapsed time of 40000 ms and read at
                // 52500 ms, gives 30 - (12500 / 1000) = 30 - 12 = 18.
                return timeoutSeconds - (int) ((LiveChatHolder.getElapsedTime() - startTime) / 1000);
            }

            return 0;
        }

        /**
         * Every card reports the shared maxActionCount rather than its own action count, so cards
         * with fewer actions get filler rows. A null action list shows no rows.
         */
        @Override
        public int getItemCount() {
            if (actions == null) {
                return 0;
            }

            return maxActionCount;
        }

        /**
         * No per-second display update is done.
         */
        @Override
        public void onTick(int secondsLeft) { }

        /**
         * Turns the entry into a finished timeout: not pending, status timeout, result Timeout and
         * start time 0. The next bind therefore shows the timeout text in red and starts no new
         * countdown. All cards are then rebound.
         */
        @Override
        public void onFinish(CustomAction storedAction) {
            storedAction.pending = false;
            storedAction.status = "timeout";
            storedAction.result = "Timeout";
            storedAction.startTime = 0;

            Hashtable storeTable = new Hashtable();
            // The stored action's messageId field is used as the key here, in the place where the message
            // id is used elsewhere. The match in updateStoredAction looks up the same key.
            storeTable.put(storedAction.messageId, storedAction);

            updateStoredAction(storeTable, storedAction);

            elementAdapter.notifyDataSetChanged();
        }

        /**
         * Uses the same five-field match as storeAction and writes the replacement whenever an
         * entry matches. Unlike storeAction, it does not cancel a timer and it skips the loop when
         * the store is null.
         */
        private void updateStoredAction(Hashtable storeTable, CustomAction storedAction) {
            ArrayList<Hashtable> storedActions = CustomActionStore.get();

            if(storedActions != null) {
                for(int i = 0; i < storedActions.size(); i++) {
                    Hashtable entry = storedActions.get(i);

                    if(entry != null) {
                        CustomAction stored = (CustomAction) entry.get(storedAction.messageId);

                        if(stored != null && stored.elementId.equals(storedAction.elementId) && stored.clientActionName.equals(storedAction.clientActionName) && stored.label.equals(storedAction.label) && stored.name.equals(storedAction.name)) {
                            storedActions.remove(i);
                            storedActions.add(storeTable);

                            CustomActionStore.save(storedActions);

                            break;
                        }
                    }
                }
            }
        }
    }
}
