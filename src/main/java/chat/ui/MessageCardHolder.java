/*
 * Renders one chat message as a display card: a title, an optional HTML description, an optional
 * list of tappable articles, an optional image and an optional list of action buttons. bind fills
 * each part from the message's display card, and two inner adapters drive the lists. A url action
 * opens its link. A client action passes a request to the handler the app registered and keeps a
 * record of it in CustomActionStore while it waits. The adapter rebinds to show a spinner, counts
 * the wait down with an ActionTimer, and once a result or timeout is stored it shows that text in
 * green or red.
 */
package chat.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.livechat.state.ChatUtils;
import app.livechat.state.LiveChatHolder;

import com.google.gson.internal.LinkedTreeMap;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.CustomAction;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.CustomActionRequest;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ColorUtils;

import app.livechat.action.ActionTimer;
import app.livechat.action.CustomActionStore;
import listeners.ChatActionListener;
import formatting.MessageTextBinder;
import images.ImageLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MessageCardHolder extends BaseMessageHolder {
    private ImageView imageView;
    private TextView titleView;
    private TextView descriptionView;
    /**
     * The adapter built by the latest bind. reportActionResult and onFinish refresh this field,
     * not the adapter that started the request, so a result that arrives after a rebind still
     * redraws the rows on screen.
     */
    private ActionAdapter actionAdapter;
    private LinearLayout articlesContainer;
    private TextView articlesLabel;
    private LinearLayout actionsContainer;
    private TextView timeView;
    /**
     * Both lists get their layout manager once in the constructor, and bind attaches it again on
     * each call.
     */
    private RecyclerView articlesRecycler, actionsRecycler;
    private LinearLayoutManager articlesLayoutManager, actionsLayoutManager;
    private ChatActionListener listener;

    /**
     * Looks up every child view once and styles it, so bind only has to fill in content and set
     * visibility.
     */
    public MessageCardHolder(View rootView,ConstraintLayout cardLayout,ChatActionListener listener) {
        super(rootView);
        super.setMessageLayout(cardLayout);
        this.listener = listener;
        imageView = rootView.findViewById(R.id.P1);
        titleView = rootView.findViewById(R.id.U2);
        titleView.setTypeface(ChatUtils.getTitleTypeface());
        applyTextStyle(titleView);
        descriptionView = rootView.findViewById(R.id.E1);
        descriptionView.setTypeface(ChatUtils.getBodyTypeface());
        articlesContainer = rootView.findViewById(R.id.z1);
        articlesLabel = rootView.findViewById(R.id.A1);
        articlesLabel.setTypeface(ChatUtils.getTitleTypeface());
        articlesRecycler = rootView.findViewById(R.id.y1);
        articlesLayoutManager = new LinearLayoutManager(articlesRecycler.getContext());

        actionsContainer = rootView.findViewById(R.id.M2);
        // SRC_ATOP paints the themed colour only where the background drawable already has pixels,
        // so the drawable keeps its shape and takes on the theme tint.
        actionsContainer.getBackground().setColorFilter(ColorUtils.getAttrColor(actionsContainer.getContext(), R.attr.J), PorterDuff.Mode.SRC_ATOP);
        actionsRecycler = rootView.findViewById(R.id.K2);
        actionsRecycler.getBackground().setColorFilter(ColorUtils.getAttrColor(actionsRecycler.getContext(), R.attr.J), PorterDuff.Mode.SRC_ATOP);
        actionsLayoutManager = new LinearLayoutManager(actionsRecycler.getContext());
        applyTextStyle(descriptionView);
        timeView = rootView.findViewById(R.id.k0);
        // This runs after the title typeface set above, so the articles label ends up in the body
        // typeface.
        articlesLabel.setTypeface(ChatUtils.getBodyTypeface());
    }

    @Override
    public void bind(SalesIQChat chat, final Message message) {
        super.bind(chat, message);
        MessageTextBinder.bindText(titleView, message.getContent(), message, getLinkColor());
        if (message.getMeta() != null && message.getMeta().getDisplayCard()!=null) {
            String description = message.getMeta().getDisplayCard().getDescription();
            if (description != null) {
                descriptionView.setVisibility(View.VISIBLE);
                // The description is unescaped before it is rendered as HTML, so escaped markup in
                // the payload turns into real formatting.
                MessageTextBinder.bindHtmlText(descriptionView, LiveChatUtil.unescapeHtml(description), message,true,false,true);
            } else {
                descriptionView.setVisibility(View.GONE);
            }
            // The articles arrive as untyped objects. The raw cast below hands them to
            // ArticleAdapter, which reads each one as a single-entry map.
            List<Object> articles = message.getMeta().getDisplayCard().getArticles();
            if (articles != null && articles.size() > 0) {
                articlesContainer.setVisibility(View.VISIBLE);
                // Boolean.TRUE.equals treats a null flag as false, so the label shows unless
                // hiding is set explicitly.
                if(Boolean.TRUE.equals(message.getMeta().getDisplayCard().isHideLabel())) {
                    articlesLabel.setVisibility(View.GONE);
                }
                else {
                    articlesLabel.setVisibility(View.VISIBLE);
                }
                articlesRecycler.setLayoutManager(articlesLayoutManager);
                // A new adapter on each bind, so a recycled holder never shows the previous
                // message's articles.
                articlesRecycler.setAdapter(new ArticleAdapter((List) articles));
            } else {
                articlesContainer.setVisibility(View.GONE);
            }
            if (message.getMeta().getDisplayCard().getImage() != null) {
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.load(imageView, message.getMeta().getDisplayCard().getImage(),10.0F);
            }
            else {
                imageView.setVisibility(View.GONE);
            }
            if (message.getMeta().getDisplayCard().getActions() != null) {
                List<Message.Meta.DisplayCard.Action> actions = message.getMeta().getDisplayCard().getActions();

                // Client actions that the app has not registered are not shown
                for (int i=actions.size()-1;i>=0;i--) {
                    Message.Meta.DisplayCard.Action action = actions.get(i);
                    if(action != null) {
                        if ("client_action".equalsIgnoreCase(LiveChatUtil.getString(action.getType()))) {
                            String name = LiveChatUtil.getString(action.getClientActionName());
                            if(!ZohoLiveChat.ClientActions.getNames().contains(name)) {
                                actions.remove(i);
                            }
                        }
                    }
                }
                // If every action was filtered out, the whole actions block is hidden, as if the
                // card had no actions.
                if (actions.size() > 0){
                    actionsContainer.setVisibility(View.VISIBLE);
                    actionsRecycler.setLayoutManager(actionsLayoutManager);
                    // The field is replaced here so that callbacks from earlier requests refresh
                    // this adapter.
                    actionAdapter =  new ActionAdapter(actions, message);
                    actionsRecycler.setAdapter(actionAdapter);

                }
                else {
                    actionsContainer.setVisibility(View.GONE);
                }
            }
            else {
                actionsContainer.setVisibility(View.GONE);
            }
            timeView.setText(message.getFormattedClientTime());
            // The listener is set again on each bind so that it captures the current message.
            imageView.setOnClickListener(v -> onCardClicked(message,v));

        }
    }

    /**
     * Only the message goes to the listener. The tapped view is not used.
     */
    private void onCardClicked(Message message, View view) {
        listener.onCardImageClick(message);
    }


    /**
     * Each article is a map whose first key is the article id and whose value under that key is
     * the title shown in the row.
     */
    public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {

        private List<LinkedTreeMap<String, Object>> articles;

        ArticleAdapter(List<LinkedTreeMap<String, Object>> articles)
        {
            this.articles = articles;
        }

        @NonNull
        @Override
        public ArticleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.N0, parent, false);
            return new ArticleViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ArticleViewHolder viewHolder, int position) {
            LinkedTreeMap<String, Object> item = articles.get(position);
            Iterator<String> keys = item.keySet().iterator();
            // Only the first entry of the map is read. An empty map sets no text and no click
            // listener on the row.
            if( keys.hasNext()) {
                String id = keys.next();
                viewHolder.titleView.setText((String)item.get(id));

                viewHolder.container.setOnClickListener(v -> openArticle(id,v));
            }
        }

        private void openArticle(String id,View v) {
            // The article screen is started by class name from the card's own context, and the id
            // is passed under "article_id".
            Intent intent = new Intent().setClassName(MessageCardHolder.this.itemView.getContext(), "com.zoho.livechat.android.ui.activities.ArticlesActivity");
            intent.putExtra("article_id",id);
            MessageCardHolder.this.itemView.getContext().startActivity(intent);
        }

        @Override
        public int getItemCount() {
            // A null list shows as an empty list rather than failing.
            if (articles == null)
                return 0;
            return articles.size();
        }

        class ArticleViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout container;
            private TextView titleView;
            ArticleViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.w1);
                titleView = view.findViewById(R.id.x1);
                titleView.setTypeface(ChatUtils.getBodyTypeface());
                titleView.setTextColor(ColorUtils.getAttrColor(titleView.getContext(), R.attr.a));
            }

        }

    }

    /**
     * The adapter is also the listener of every ActionTimer it starts, so a countdown that runs
     * out comes back to onFinish on this adapter.
     */
    public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> implements LoaderTimerListener {

        private List<Message.Meta.DisplayCard.Action> actions;
        private Message message;
        /**
         * One field shared by all rows. It holds the timer of the last matching record bound, or
         * the timer most recently started.
         */
        private ActionTimer timer;

        ActionAdapter(List<Message.Meta.DisplayCard.Action> actions,Message message) {
            this.actions = actions;
            this.message = message;
        }

        @NonNull
        @Override
        public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.M0, parent, false);
            return new ActionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ActionViewHolder viewHolder, final int position) {
            try {
                Message.Meta.DisplayCard.Action action = actions.get(position);
                String label = action.getLabel();
                String name = action.getName();
                viewHolder.labelView.setText(label);
                viewHolder.labelView.setVisibility(View.VISIBLE);
                viewHolder.labelView.setTextColor(ColorUtils.getAttrColor(viewHolder.labelView.getContext(), R.attr.a));
                viewHolder.progressBar.setVisibility(View.GONE);
                if ("url".equalsIgnoreCase(action.getType())) {
                    // A url action only opens its link. It makes no store record and shows no
                    // spinner.
                    viewHolder.container.setOnClickListener(v -> openActionLink(action,v));

                }
                else if (action.getType().equalsIgnoreCase("client_action")) {
                    final String clientActionName = action.getClientActionName();
                    // Stored entries are single-key maps from message id to a CustomAction record. A
                    // record belongs to this button when its clientActionName, label and name fields equal the client
                    // action name, the label and the name.
                    ArrayList<Hashtable> actionList = CustomActionStore.get();
                    if (actionList != null && actionList.size() > 0) {
                        // The loop scans for the first record that belongs to this button and
                        // stops there. Rows without a match keep the plain label set above.
                        for (int k = 0; k < actionList.size(); k++) {
                            Hashtable map = actionList.get(k);
                            if (map != null) {
                                CustomAction customAction = (CustomAction) map.get(message.getId());
                                if (customAction != null) {
                                    if (customAction.clientActionName.equals(clientActionName) && customAction.label.equals(label) && customAction.name.equals(name)) {
                                        this.timer = customAction.timer;
                                        int timerValue = 0;
                                        // Resume the countdown of an action still waiting for its result
                                        if (customAction.startTime != 0) {
                                            // Example: a stored timeout of 30000 ms gives 30 s. If
                                            // the action started 12 s ago, this returns 18, and a
                                            // new 18000 ms timer ticking each 1000 ms replaces any
                                            // earlier one.
                                            timerValue = remainingSeconds(customAction.startTime);
                                            if (timerValue != 0) {
                                                if (this.timer != null) {
                                                    this.timer.cancel();
                                                }
                                                this.timer = new ActionTimer(timerValue * 1000, 1000, customAction);
                                                this.timer.setListener(this);
                                                this.timer.start();
                                                // The new timer is stored back on the record so that
                                                // saveAction can cancel it when a result arrives.
                                                customAction.timer = this.timer;
                                            }
                                        }

                                        // A non-null status means a result has arrived. result is the text
                                        // shown to the user, and the stored "Timeout" marker is
                                        // replaced by a localized string.
                                        if (customAction.status != null) {
                                            viewHolder.labelView.setVisibility(View.VISIBLE);
                                            if (customAction.result != null) {
                                                if (customAction.result.equalsIgnoreCase("Timeout")) {
                                                    viewHolder.labelView.setText(viewHolder.labelView.getContext().getResources().getString(R.string.u0));
                                                } else {
                                                    viewHolder.labelView.setText(customAction.result);
                                                }
                                                // Any other status keeps the themed colour set at
                                                // the start of the bind.
                                                if (customAction.status.equalsIgnoreCase("success")) {
                                                    viewHolder.labelView.setTextColor(Color.GREEN);
                                                } else if (customAction.status.equalsIgnoreCase("failure") || customAction.status.equalsIgnoreCase("timeout")) {
                                                    viewHolder.labelView.setTextColor(Color.RED);
                                                }
                                            }
                                            // After the result is shown, saveAction is called with
                                            // removeOnly set, so this rebuilt record is not stored
                                            // and the matching record is deleted. The next bind
                                            // shows the plain label again, and the button can be
                                            // tapped anew.
                                            final CustomAction rebuiltAction = new CustomAction(message.getId(), message.getId(), name, label, clientActionName, false, null, null, 0,timerValue !=0? this.timer:null);
                                            Hashtable hashtable = new Hashtable();
                                            hashtable.put(message.getId(),
                                                    rebuiltAction);
                                            saveAction(hashtable, message, name, label, clientActionName, true);

                                        } else {
                                            // A record with no status is still pending, so a
                                            // spinner replaces the label until a result or timeout
                                            // is stored.
                                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                                            viewHolder.labelView.setVisibility(View.GONE);

                                        }
                                        break;
                                    } else {
                                        viewHolder.progressBar.setVisibility(View.GONE);
                                    }
                                } else {
                                    viewHolder.progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    viewHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The store is read again at tap time rather than reusing the
                            // bind-time scan, since records may have changed since the row was
                            // bound.
                            ArrayList<Hashtable> actionList = CustomActionStore.get();
                            boolean isNew=true;
                            if (actionList != null && actionList.size() > 0) {
                                for (int k = 0; k < actionList.size(); k++) {
                                    Hashtable map = actionList.get(k);
                                    if(map != null) {
                                        CustomAction customAction = (CustomAction) map.get(message.getId());
                                        if(customAction != null) {
                                            if (customAction.clientActionName.equals(clientActionName) && customAction.label.equals(label) && customAction.name.equals(name)) {
                                                // Any matching record, pending or finished but not
                                                // yet cleared, blocks a second request for the same
                                                // button.
                                                isNew = false;
                                            }
                                        }
                                    }
                                }
                            }
                            // The handler must be registered and the name must still be among the
                            // registered names, or the tap does nothing.
                            if (isNew && ZohoLiveChat.ClientActions.getHandler() != null && ZohoLiveChat.ClientActions.getNames().contains(clientActionName)) {
                                // The record starts pending with the current elapsed time as its
                                // start and no timer. The timer is created on the rebind that
                                // follows, when remainingSeconds sees the non-zero start time.
                                CustomAction customAction = new CustomAction(message.getId(), message.getId(), name, label, clientActionName, true, null, null, LiveChatHolder.getElapsedTime(),null);
                                if (actionList == null) {
                                    actionList = new ArrayList<>();
                                }
                                Hashtable hashtable = new Hashtable();
                                hashtable.put(message.getId(),
                                        customAction);
                                actionList.add(hashtable);
                                CustomActionStore.save(actionList);
                                final CustomActionRequest customActionRequest = new CustomActionRequest(null, name, label, clientActionName);
                                try {
                                    // The handler may answer at any time through one of four
                                    // callbacks. Each one turns into a stored status of "success"
                                    // or "failure", with the handler's text, if any, as the
                                    // result.
                                    ZohoLiveChat.ClientActions.getHandler().handleCustomAction(customActionRequest, new SalesIQCustomActionListener() {
                                        @Override
                                        public void onFailure(String message) {
                                            reportActionResult(MessageCardHolder.ActionAdapter.this.message, customActionRequest, "failure", message);
                                        }

                                        @Override
                                        public void onFailure() {
                                            reportActionResult(MessageCardHolder.ActionAdapter.this.message, customActionRequest, "failure", null);
                                        }

                                        @Override
                                        public void onSuccess(String message) {
                                            reportActionResult(MessageCardHolder.ActionAdapter.this.message, customActionRequest, "success", message);
                                        }

                                        @Override
                                        public void onSuccess() {
                                            reportActionResult(MessageCardHolder.ActionAdapter.this.message, customActionRequest, "success", null);
                                        }
                                    });
                                    if(actionAdapter != null) {
                                        // Refreshing makes every row rebind, so this row finds its
                                        // pending record, shows the spinner and starts the
                                        // countdown.
                                        actionAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    // If the handler throws, the pending record saved above stays
                                    // in the store, and the refresh is skipped.
                                    LiveChatUtil.log(e);
                                }
                            }

                        }
                    });


                }
                // The last row has no divider under it. Every other row shows one, and the setting
                // is reapplied on each bind because holders are reused.
                if (position == getItemCount()-1) {
                    viewHolder.divider.setVisibility(View.GONE);
                }
                else {
                    viewHolder.divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
        }

        /**
         * Builds a finished record, with startTime 0 and no timer, from the request's fields and
         * stores it in place of the pending one. saveAction also cancels the pending record's
         * timer. The refresh then rebinds, which shows the result in colour.
         */
        private void reportActionResult(Message message, CustomActionRequest customActionRequest, String status, String msg) {
            CustomAction customAction = new CustomAction(LiveChatUtil.getString(message.getId()), customActionRequest.elementId, customActionRequest.name, customActionRequest.label, customActionRequest.clientActionName, false, status, msg,0,null);
            Hashtable hashtable = new Hashtable();
            hashtable.put(LiveChatUtil.getString(message.getId()),
                    customAction);
            saveAction(hashtable, message, customActionRequest.name, customActionRequest.label, customActionRequest.clientActionName, false);
            actionAdapter.notifyDataSetChanged();
        }

        /**
         * Removes the first stored record that matches, then adds the new one only when removeOnly is
         * false. When removeOnly is true this is a plain delete. If nothing matches, nothing is added,
         * although the list is still saved.
         */
        private void saveAction(Hashtable entry, Message message, String name, String label, String clientActionName, boolean removeOnly) {
            // Unlike the other readers of the store, this loop does not check get for null.
            ArrayList<Hashtable> actionList = CustomActionStore.get();
            // Removing by index is safe here because the loop breaks right after the removal.
            for (int k = 0; k < actionList.size(); k++) {
                Hashtable map = actionList.get(k);
                if (map != null) {
                    CustomAction action = (CustomAction) map.get(message.getId());
                    if (action != null) {
                        if (action.clientActionName.equals(clientActionName) && action.label.equals(label) && action.name.equals(name)) {
                            // A result ends the wait, so its countdown must not time it out later.
                            if (action.timer != null) {
                                action.timer.cancel();
                            }
                            actionList.remove(k);
                            if (!removeOnly) {
                                // The new record goes to the end of the list, not into the removed
                                // record's place.
                                actionList.add(entry);
                            }
                            break;
                        }
                    }
                }
            }
            CustomActionStore.save(actionList);
        }

        /**
         * Opens the action's link. The tapped view is not used.
         */
        private static void openActionLink(Message.Meta.DisplayCard.Action action,View v) {
            LiveChatUtil.openUrl(action.getLink());
        }

        @Override
        public int getItemCount() {
            if (actions == null)
                return 0;
            return actions.size();
        }

        /**
         * The countdown has run out, so the record is marked finished with a timeout result.
         * "Timeout" in result later shows as the localized timeout text, and red comes from status.
         */
        @Override
        public void onFinish(CustomAction action) {
            action.pending = Boolean.FALSE;
            action.status = "timeout";
            action.result = "Timeout";
            // Zeroing startTime keeps the next bind from restarting a countdown for this record.
            action.startTime = 0;
            Hashtable hashtable = new Hashtable();
            hashtable.put(action.messageId,
                    action);
            // The stored record is replaced without cancelling any timer, since the timer that
            // called this method has already run out.
            updateStoredAction(hashtable,action);
            if(actionAdapter != null) {
                actionAdapter.notifyDataSetChanged();
            }

        }

        /**
         * No per-second display. The spinner stays until onFinish or a result arrives.
         */
        @Override
        public void onTick(int secondsLeft) {

        }

        /**
         * The cast applies to the stored long before the division by 1000. The default of 30000
         * gives 30. Example: a start time 45000 units before now gives 30 - 45 = -15. A start time
         * of zero or below returns 0, and bind reads 0 as "no countdown to resume".
         */
        public int remainingSeconds(long startTime) {
            SharedPreferences prefs = ChatUtils.getPreferences();
            int remaining = (int)prefs.getLong("timeout", 30000) / 1000;
            if (startTime > 0) {
                // The elapsed difference is divided by 1000 to whole seconds, in the same way as
                // the timeout, before it is subtracted.
                remaining -= (int)((LiveChatHolder.getElapsedTime() - startTime) / 1000);
                return remaining;
            }
            return 0;
        }

        /**
         * Works like saveAction but always puts the entry back on a match and leaves timers alone.
         * A null store skips the search.
         */
        private void updateStoredAction(Hashtable entry,CustomAction action) {
            ArrayList<Hashtable> actionList = CustomActionStore.get();
            if (actionList != null) {
                for (int k = 0; k < actionList.size(); k++) {
                    Hashtable map = actionList.get(k);
                    if (map != null) {
                        CustomAction customAction = (CustomAction) map.get(LiveChatUtil.getString(action.messageId));
                        if (customAction != null) {
                            if (customAction.clientActionName.equals(action.clientActionName) && customAction.label.equals(action.label) && customAction.name.equals(action.name)) {
                                actionList.remove(k);
                                actionList.add(entry);
                                break;
                            }
                        }
                    }
                }
            }
            // The list is saved even when no record matched.
            CustomActionStore.save(actionList);
        }

        class ActionViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout container;
            private TextView labelView;
            private View divider;
            private ProgressBar progressBar;
            ActionViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.v1);
                labelView = view.findViewById(R.id.r1);
                labelView.setTypeface(ChatUtils.getTitleTypeface());
                divider = view.findViewById(R.id.t1);
                progressBar= view.findViewById(R.id.s1);
            }
        }


    }


}
