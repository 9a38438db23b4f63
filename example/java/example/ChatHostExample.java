package example;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.VisitorChat;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.provider.SalesIQContract;
import com.zoho.livechat.android.provider.SalesIQProvider;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.salesiqembed.android.tracking.UTSUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.ui.ChatFragment;
import app.chat.ui.ImageViewerFragment;
import app.launcher.LauncherState;
import app.launcher.LauncherUtil;
import app.livechat.state.ChatUtils;
import chatserver.ChatScreenRoutes;
import chatserver.ChatServer;
import callbacks.ResultCallback;
import chatserver.ChatStore;
import conversations.ConversationsHelper;
import datastore.ChatDataStore;
import network.ServerUrls;
import requests.AppRequestThread;
import settings.PreferenceKey;

import static org.robolectric.Shadows.shadowOf;

/**
 * An example host app: it starts the chat server stand-in, points the library at it, lets the
 * library start as in an app, opens a chat with a question through ConversationsHelper.startChat
 * and prints the chat screen after each command of the property chat.commands (";"-separated):
 *
 *   settings {json}     the app's settings on the server (what the operator side configures)
 *   send TEXT           the visitor types TEXT and taps send
 *   operator TEXT       an operator answers (posted to the stand-in)
 *   card {json}         an operator's message as the stand-in takes it (type, text, meta, ...)
 *   typing on|off       the operator starts or stops typing
 *   longpress N ACTION  long press on row N, then ACTION (Copy, Reply, Edit, Delete, Retry)
 *   dialog BUTTON       taps a button of the dialog shown (positive, negative)
 *   pick NAME BYTES     shares a file of that size from the picker
 *   photo               takes a photo with the camera
 *   network off|on      the device loses or gets back its network
 *   timer SECONDS       the operator starts the end-chat timer (0 stops it)
 *   mail ok|failed      the transcript mail went out or failed
 *   translate LANG      the operator turns on translation
 *   end                 the operator ends the chat
 *   wait SECONDS        time passes
 *   server down|up      the server stops answering the visitor, or answers again
 *   picture NAME WIDTH  an operator sends an image (a JPEG that wide, made here and uploaded)
 *   attach file|audio NAME BYTES  an operator sends a file or a voice note of that size (a voice
 *                       note lasts 5 s on this device)
 *   image N             taps the image of row N (downloads it; once downloaded, opens the viewer)
 *   swipe next|back     swipes the image viewer to the next or the previous image
 *   share               the viewer's share item; download  its download item
 *   bars                the "201" broadcast (a tap on the image): the viewer's bars hide or show
 *   close, back         the visitor goes back (leaves the chat or an article); the screen below
 *                       comes back
 *   api CALL [ARG]      the host app calls the library: startchat QUESTION, trigger [BOT NAME],
 *                       getchat [ID], sdk on|off, clearcache, clear (all chats but this one),
 *                       closechat; prints what comes back
 *   tap N TEXT          taps, in row N, the first shown view whose text or content description is
 *                       TEXT (#NAME: whose id is NAME), or the link TEXT in a text; "tap TEXT" does it in the foremost
 *                       window (the latest dialog shown, else the topmost fragment, e.g. a picker)
 *   type N TEXT         types TEXT into the text field of row N ("type TEXT": the foremost window's)
 *   slide N VALUE...    moves the slider of row N to the position VALUE (two for a range)
 *   hostaction NAME MODE  the host app registers the client action NAME; its handler answers
 *                       success or failure (MODE, then an optional message) at once, or with
 *                       "wait" keeps the tap pending until a later hostaction NAME answers it
 *   launcher [tap | drag DX DY | dismiss]  the launcher over the screen in front: printed; tapped;
 *                       dragged by DX DY pixels, held past a tap and released; long pressed and
 *                       dropped on the dismiss area
 *   kb category|article {json}  a knowledge-base category or article on the stand-in (snake case:
 *                       id, name, parent_category_id / id, title, content, category_id)
 *   articles            the host app opens the articles screen (its top level)
 *   search TEXT         in the articles screen, opens the search and types TEXT a key each 100 ms
 *
 * The run prints the host screen at start, then follows the screens the library opens (the chat
 * screen from startChat or a launcher tap, the articles screen from an article link) and prints
 * the one in front: the chat screen, or a screen with the launcher over it (rows of the articles
 * screen top down).
 *
 * Run: mvn -B -q test -Pexample -Dchat.question="..." -Dchat.commands="..."
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChatHostExample {
    private ChatServer server;
    private ActivityController<Activity> host;
    private ActivityController<ChatActivity> chat;
    // What a command started (the share sheet, a download), printed with the screen
    private final List<String> notes = new ArrayList<>();
    // The screens on the stack, the front one last, and the intents they started that open no screen
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Intent> opened = new ArrayList<>();
    // The host app's answers to its client actions by name, and the taps waiting for one
    private final Map<String, String> actionReplies = new HashMap<>();
    private final Map<String, SalesIQCustomActionListener> pendingActions = new HashMap<>();
    // The stand-in's messages of the chat already printed
    private int serverSeen;

    @Test
    public void run() throws Exception {
        server = ChatServer.start(0);
        ChatScreenRoutes.register(server);
        ServerUrls.setBaseUrl(server.getBaseUrl());
        // The app's start: the library's providers come up, then the app names its chat account
        Robolectric.setupContentProvider(MobilistenInitProvider.class);
        Robolectric.setupContentProvider(SalesIQProvider.class, SalesIQContract.AUTHORITY);
        android.app.Application app = MobilistenInitProvider.getApplication();
        ChatDataStore.getInstance(app).put(PreferenceKey.ScreenName, System.getProperty("chat.screen", "shop"));
        ChatDataStore.getInstance(app).put(PreferenceKey.AppId, System.getProperty("chat.app", "app1"));
        host = Robolectric.buildActivity(Activity.class).setup();
        screens.add(host);
        try {
            List<String> commands = new ArrayList<>();
            for (String command : System.getProperty("chat.commands", "").split(";")) {
                if (!command.trim().isEmpty()) commands.add(command.trim());
            }
            // Settings given before the chat opens are the app's configuration
            while (!commands.isEmpty() && commands.get(0).startsWith("settings ")) {
                run(commands.remove(0));
            }
            settle(1500);
            print("start");
            ConversationsHelper.startChat(System.getProperty("chat.question", "Hello, I need help"), null, null, result -> {
                if (!result.isSuccess()) System.out.println("startChat failed: " + (result.getError() != null ? result.getError().getMessage() : "no reason"));
            });
            open(await(() -> shadowOf(host.get()).getNextStartedActivity()));
            settle(1500);
            print("open");
            for (String command : commands) {
                run(command);
                settle(1500);
                follow();
                print(command);
            }
        } finally {
            server.stop();
        }
    }

    private void run(String command) throws Exception {
        String[] parts = command.split(" ", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        ChatFragment fragment = chat != null ? fragment() : null;
        switch (parts[0]) {
            case "settings":
                post("/operator/settings", argument);
                new AppRequestThread(System.getProperty("chat.app", "app1")).fetch();
                break;
            case "send":
                fragment.getChatViewHolder().getInputField().setText(argument);
                fragment.getChatViewHolder().getSendLayout().performClick();
                break;
            case "operator":
                post("/operator/conversations/" + conversation() + "/messages", "{\"text\":" + quote(argument) + "}");
                break;
            case "card":
                post("/operator/conversations/" + conversation() + "/messages", argument);
                break;
            case "typing":
                post("/operator/conversations/" + conversation() + "/typing", "{\"typing\":" + argument.equals("on") + "}");
                break;
            case "longpress": {
                String[] rowAndAction = argument.split(" ");
                row(Integer.parseInt(rowAndAction[0])).performLongClick();
                settle(300);
                ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                for (int i = 0; i < list.getCount(); i++) {
                    if (list.getItemAtPosition(i).toString().equalsIgnoreCase(rowAndAction[1])) {
                        list.performItemClick(list.getChildAt(i), i, i);
                    }
                }
                break;
            }
            case "dialog": {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                dialog.getButton(argument.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
            case "pick": {
                String[] nameAndSize = argument.split(" ");
                fragment.getChatViewHolder().getAttachmentLayout().performClick();
                Intent picker = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
                File file = new File(chat.get().getCacheDir(), nameAndSize[0]);
                try (RandomAccessFile content = new RandomAccessFile(file, "rw")) {
                    content.setLength(Long.parseLong(nameAndSize[1]));
                }
                Uri uri = FileProvider.getUriForFile(chat.get(), chat.get().getPackageName() + ".livechat.files", file);
                shadowOf(chat.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
                break;
            }
            case "photo": {
                fragment.getChatViewHolder().getCameraLayout().performClick();
                Intent camera = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
                Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream stream = chat.get().getContentResolver().openOutputStream(output)) {
                    android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                            .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, stream);
                }
                shadowOf(chat.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
                break;
            }
            case "network": {
                ConnectivityManager manager = (ConnectivityManager) chat.get().getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean on = argument.equals("on");
                shadowOf(manager).setActiveNetworkInfo(on
                        ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                        : null);
                Network network = ShadowNetwork.newInstance(1);
                for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
                    if (on) callback.onAvailable(network); else callback.onLost(network);
                }
                break;
            }
            case "timer":
                post("/operator/conversations/" + conversation() + "/timer", "{\"seconds\":" + Integer.parseInt(argument) + "}");
                break;
            case "mail":
                post("/operator/conversations/" + conversation() + "/transcript", "{\"sent\":" + argument.equals("ok") + "}");
                break;
            case "translate":
                post("/operator/conversations/" + conversation() + "/translation", "{\"language\":" + quote(argument) + "}");
                break;
            case "end":
                post("/operator/conversations/" + conversation() + "/end", "{}");
                break;
            case "wait":
                pass(Long.parseLong(argument));
                break;
            case "server":
                server.down = argument.equals("down");
                break;
            case "picture": {
                String[] nameAndWidth = argument.split(" ");
                int width = Integer.parseInt(nameAndWidth[1]);
                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, width * 3 / 4, android.graphics.Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xFF2F6FE4);
                java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
                argument = nameAndWidth[0];
                String file = post("/operator/files?file_name=" + argument, jpeg.toByteArray(), "image/jpeg");
                com.google.gson.JsonObject uploaded = com.google.gson.JsonParser.parseString(file).getAsJsonObject().getAsJsonObject("data");
                post("/operator/conversations/" + conversation() + "/messages", "{\"type\":\"image\",\"attachment\":{\"fileName\":" + quote(argument)
                        + ",\"fileSize\":" + uploaded.get("file_size") + ",\"url\":" + uploaded.get("url") + "}}");
                break;
            }
            case "attach": {
                String[] typeNameSize = argument.split(" ");
                String file = post("/operator/files?file_name=" + typeNameSize[1], new byte[Integer.parseInt(typeNameSize[2])], "application/octet-stream");
                com.google.gson.JsonObject uploaded = com.google.gson.JsonParser.parseString(file).getAsJsonObject().getAsJsonObject("data");
                String sent = post("/operator/conversations/" + conversation() + "/messages", ("{\"type\":" + quote(typeNameSize[0]) + ",\"attachment\":{\"fileName\":" + quote(typeNameSize[1])
                        + ",\"fileSize\":" + uploaded.get("file_size") + ",\"url\":" + uploaded.get("url") + "}}").getBytes(StandardCharsets.UTF_8), "application/json");
                // The device's media: the clip's length, read once it is downloaded
                long id = com.google.gson.JsonParser.parseString(sent).getAsJsonObject().getAsJsonObject("data").get("id").getAsLong();
                String path = com.zoho.livechat.android.utils.FileNameUtils.getFileFromDisk(com.zoho.livechat.android.utils.FileNameUtils.getFileName(typeNameSize[1], id)).getPath();
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource(path), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
                org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(path), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
                break;
            }
            case "image":
                row(Integer.parseInt(argument)).findViewById(R.id.M4).performClick();
                break;
            case "swipe": {
                ViewPager pager = viewer().getView().findViewById(R.id.imagePager);
                pager.setCurrentItem(pager.getCurrentItem() + (argument.equals("back") ? -1 : 1));
                break;
            }
            case "share": {
                ((Toolbar) viewer().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
                Intent started = shadowOf(chat.get()).getNextStartedActivity();
                Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
                notes.add("started: " + started.getAction() + " of " + shared.getAction() + " " + shared.getType() + " " + shared.getParcelableExtra(Intent.EXTRA_STREAM));
                break;
            }
            case "download": {
                ((Toolbar) viewer().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.download, 0);
                File[] downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
                for (File downloaded : downloads != null ? downloads : new File[0]) {
                    notes.add("Downloads: " + downloaded.getName() + " (" + downloaded.length() + " bytes)");
                }
                break;
            }
            case "bars":
                LocalBroadcastManager.getInstance(chat.get()).sendBroadcast(new Intent("201"));
                break;
            case "close":
            case "back":
                // Over the chat, the image viewer's back arrow
                if (parts[0].equals("back") && front().get() instanceof ChatActivity && viewer() != null) {
                    Toolbar toolbar = viewer().getView().findViewById(R.id.toolbar);
                    for (int i = 0; i < toolbar.getChildCount(); i++) {
                        if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
                    }
                    break;
                }
                ((androidx.activity.ComponentActivity) front().get()).getOnBackPressedDispatcher().onBackPressed();
                break;
            case "api":
                api(argument);
                break;
            case "launcher":
                launcher(argument);
                break;
            case "kb": {
                String[] kindAndJson = argument.split(" ", 2);
                post("/operator/knowledgebase/" + (kindAndJson[0].equals("category") ? "categories" : "articles"), kindAndJson[1]);
                break;
            }
            case "articles":
                front().get().startActivity(new Intent(front().get(), ArticlesActivity.class));
                break;
            case "search": {
                // The visitor opens the search and types the query a key at a time, 100 ms apart
                SearchView search = front().get().findViewById(R.id.articles_search);
                if (search.isIconified()) search.findViewById(androidx.appcompat.R.id.search_button).performClick();
                RecyclerView list = front().get().findViewById(R.id.articles_list);
                StringBuilder typed = new StringBuilder("typed:");
                for (int length = argument.isEmpty() ? 0 : 1; length <= argument.length(); length++) {
                    search.setQuery(argument.substring(0, length), false);
                    settle(100);
                    typed.append(" \"").append(argument, 0, length).append("\" (").append(list.getAdapter().getItemCount()).append(" rows)");
                }
                System.out.println(typed);
                break;
            }
            case "tap": {
                String[] rowAndText = argument.split(" ", 2);
                boolean inRow = rowAndText.length == 2 && rowAndText[0].matches("\\d+");
                String text = inRow ? rowAndText[1] : argument;
                if (!tap(inRow ? row(Integer.parseInt(rowAndText[0])) : foremost(), text)) System.out.println("tap: \"" + text + "\" is not shown");
                break;
            }
            case "type": {
                String[] rowAndText = argument.split(" ", 2);
                boolean inRow = rowAndText.length == 2 && rowAndText[0].matches("\\d+");
                EditText field = find(inRow ? row(Integer.parseInt(rowAndText[0])) : foremost(), EditText.class);
                if (field == null) System.out.println("type: no text field shown");
                else field.setText(inRow ? rowAndText[1] : argument);
                break;
            }
            case "slide": {
                String[] rowAndValues = argument.split(" ");
                View row = row(Integer.parseInt(rowAndValues[0]));
                RangeSlider range = find(row, RangeSlider.class);
                if (range != null) {
                    range.setValues(Float.parseFloat(rowAndValues[1]), Float.parseFloat(rowAndValues[2]));
                } else {
                    find(row, Slider.class).setValue(Float.parseFloat(rowAndValues[1]));
                }
                break;
            }
            case "hostaction": {
                String[] nameAndReply = argument.split(" ", 2);
                String name = nameAndReply[0];
                actionReplies.put(name, nameAndReply.length > 1 ? nameAndReply[1] : "success");
                ZohoLiveChat.ClientActions.register(name);
                ZohoLiveChat.ClientActions.setHandler((action, listener) -> {
                    System.out.println("host app: client action " + action.clientActionName + " (" + action.label + ")");
                    pendingActions.put(action.clientActionName, listener);
                    answerAction(action.clientActionName);
                });
                answerAction(name);
                break;
            }
            default:
                System.out.println("Unknown command: " + command);
        }
    }

    // The host app's calls into the library, each printing what comes back
    private void api(String call) throws Exception {
        String[] parts = call.split(" ", 2);
        String argument = parts.length > 1 ? parts[1] : null;
        ResultCallback<VisitorChat> print = result -> System.out.println(parts[0] + ": " + (result.isSuccess()
                ? "chat " + result.getData().getChatId() + ", status " + result.getData().getStatus() + ", attender " + result.getData().getAttenderId()
                : "refused, " + result.getError().getCode() + " " + result.getError().getMessage()));
        switch (parts[0]) {
            case "startchat":
                ConversationsHelper.startChat(argument, null, null, print);
                break;
            case "trigger": {
                // The bot that the tracking service offers for the widget interaction, if any
                UTSUtil.setBot("widget_interaction", argument != null ? new UTSUtil.Bot("bot-1", argument) : null);
                ConversationsHelper.startChatWithTrigger(null, null, print);
                break;
            }
            case "getchat":
                ConversationsHelper.getChat(argument != null ? argument : conversation(), print);
                break;
            case "sdk":
                ConversationsHelper.setSdkEnabled("on".equals(argument));
                System.out.println("sdk enabled: " + ConversationsHelper.isSdkEnabled());
                break;
            case "clearcache":
                ConversationsHelper.clearCache();
                break;
            case "clear":
                ConversationsHelper.clearConversationsExcept(java.util.Collections.singletonList(fragment().getSalesIQChat().getChid()));
                break;
            case "closechat":
                ConversationsHelper.closeVisitorChat(Long.parseLong(fragment().getSalesIQChat().getChid()));
                break;
            default:
                System.out.println("Unknown call: " + call);
        }
    }

    // The host app answers a tap waiting on its client action, unless told to wait
    private void answerAction(String name) {
        String[] reply = actionReplies.getOrDefault(name, "wait").split(" ", 2);
        SalesIQCustomActionListener listener = reply[0].equals("wait") ? null : pendingActions.remove(name);
        if (listener == null) return;
        if (reply[0].equals("failure")) {
            if (reply.length > 1) listener.onFailure(reply[1]); else listener.onFailure();
        } else {
            if (reply.length > 1) listener.onSuccess(reply[1]); else listener.onSuccess();
        }
    }

    // The window in front: the latest dialog still shown, else the topmost fragment over the chat
    private View foremost() {
        if (front() != chat) return front().get().getWindow().getDecorView();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        }
        List<Fragment> fragments = chat.get().getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (!(fragment instanceof ChatFragment) && fragment.isVisible() && fragment.getView() != null) return fragment.getView();
        }
        return chat.get().getWindow().getDecorView();
    }

    // Taps the first shown view with that text or description (or the view that takes its
    // clicks), a link with that text, or a toolbar menu item with that title
    private static boolean tap(View root, String text) {
        List<View> views = new ArrayList<>();
        all(root, views);
        for (View view : views) {
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
            if (!(shown != null && shown.toString().equals(text)) && !text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                    && !(text.startsWith("#") && view.getId() != View.NO_ID && view.getResources().getResourceEntryName(view.getId()).equals(text.substring(1)))) continue;
            for (View target = view; target != null && target != root.getParent(); target = (View) target.getParent()) {
                if (target.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) target.getParent();
                    int position = list.getPositionForView(target);
                    return list.performItemClick(target, position, list.getItemIdAtPosition(position));
                }
                if (target.hasOnClickListeners()) return target.performClick();
                if (!(target.getParent() instanceof View)) break;
            }
        }
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
                Spanned spanned = (Spanned) ((TextView) view).getText();
                for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                    if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
                        span.onClick(view);
                        return true;
                    }
                }
            }
            if (view instanceof Toolbar) {
                for (int i = 0; i < ((Toolbar) view).getMenu().size(); i++) {
                    MenuItem item = ((Toolbar) view).getMenu().getItem(i);
                    if (String.valueOf(item.getTitle()).equals(text)) return ((Toolbar) view).getMenu().performIdentifierAction(item.getItemId(), 0);
                }
            }
        }
        return false;
    }

    // The shown views under root, in layout order
    private static void all(View view, List<View> views) {
        if (!view.isShown()) return;
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), views);
        }
    }

    private static <T extends View> T find(View root, Class<T> type) {
        List<View> views = new ArrayList<>();
        all(root, views);
        for (View view : views) {
            if (type.isInstance(view)) return type.cast(view);
        }
        return null;
    }

    private ChatFragment fragment() {
        return (ChatFragment) chat.get().getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
    }

    // The image viewer when it is shown over the chat
    private ImageViewerFragment viewer() {
        for (androidx.fragment.app.Fragment shown : chat.get().getSupportFragmentManager().getFragments()) {
            if (shown instanceof ImageViewerFragment && shown.isResumed()) return (ImageViewerFragment) shown;
        }
        return null;
    }

    // The conversation on screen, as the operator side knows it (its acknowledgement key)
    // (a chat the launcher opened again goes by its chat id)
    private String conversation() {
        String key = fragment().acknowledgementKeyValue();
        String chatId = chat.get().getIntent().getStringExtra("chid");
        return key.isEmpty() && chatId != null ? chatId : key;
    }

    // Row N as printed: 1 is the oldest message on screen
    private View row(int number) {
        RecyclerView list = fragment().getChatViewHolder().getMessagesList();
        int position = list.getAdapter().getItemCount() - number;
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void print(String step) {
        System.out.println("---- after: " + step);
        if (front() != chat) {
            printScreen(front().get());
            return;
        }
        ChatActivity activity = chat.get();
        if (activity.isFinishing() || activity.isDestroyed()) {
            System.out.println("chat screen closed");
            return;
        }
        for (String note : notes) System.out.println(note);
        notes.clear();
        if (viewer() != null) {
            View view = viewer().getView();
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            ViewPager pager = view.findViewById(R.id.imagePager);
            System.out.println("image viewer: image " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount()
                    + (toolbar.getVisibility() == View.VISIBLE ? ", bars shown" : ", bars hidden") + "; app bar " + (activity.getToolbar().isShown() ? "shown" : "hidden"));
            System.out.println("viewer title: " + toolbar.getTitle() + " (" + toolbar.getSubtitle() + ")");
            return;
        }
        ChatFragment fragment = fragment();
        System.out.println("title: " + activity.getSupportActionBar().getTitle()
                + (activity.getSupportActionBar().getSubtitle() != null ? " (" + activity.getSupportActionBar().getSubtitle() + ")" : ""));
        System.out.println("status: " + fragment.getChatViewHolder().getStatusView().getText());
        View root = fragment.getView();
        for (int id : new int[]{R.id.subtitle_view, R.id.queue_layout, R.id.container_layout, R.id.card_layout, R.id.quote_layout, R.id.footer_layout}) {
            View view = root.findViewById(id);
            if (view.isShown()) System.out.println("banner: " + texts(view));
        }
        RecyclerView list = fragment.getChatViewHolder().getMessagesList();
        int count = list.getAdapter().getItemCount();
        for (int position = count - 1; position >= 0; position--) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            String prefix = "row " + (count - position) + ": ";
            if (holder == null) {
                // Scrolled out of the window: shown as it would be bound
                prefix = "row " + (count - position) + " (scrolled away): ";
                holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
                list.getAdapter().bindViewHolder(holder, position);
            }
            System.out.println(prefix + texts(holder.itemView));
        }
        System.out.println("input: " + (fragment.getChatViewHolder().getBottomLayout().isShown() ? "\"" + fragment.getChatViewHolder().getInputField().getText() + "\"" : "hidden"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            if (!(shown instanceof ChatFragment) && shown.isVisible() && shown.getView() != null) {
                System.out.println("on top: " + shown.getClass().getSimpleName() + ": " + texts(shown.getView()));
            }
        }
        // What the visitor's side sent to the server since the last step
        synchronized (server.store) {
            ChatStore.Conversation conversation = conversation().isEmpty() ? null : server.store.find(conversation());
            for (int i = serverSeen; conversation != null && i < conversation.messages.size(); i++) {
                ChatStore.Message message = conversation.messages.get(i);
                if (message.sender != null && "visitor".equals(message.sender.type)) {
                    System.out.println("server got: " + message.type + " " + message.message
                            + (message.respondedMessage != null ? " responded " + message.respondedMessage : ""));
                }
            }
            if (conversation != null) serverSeen = conversation.messages.size();
        }
        printOpened();
        if (com.zoho.livechat.android.utils.AudioPlayer.getPlayingUrl() != null) System.out.println("playing: " + com.zoho.livechat.android.utils.AudioPlayer.getPlayingUrl());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
            clipboard.clearPrimaryClip();
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("toast: " + toast);
        ShadowToast.reset();
    }

    // Screens and links opened that are no screen of this run (each shown once)
    private void printOpened() {
        for (Intent intent : opened) {
            StringBuilder line = new StringBuilder("opened: ").append(intent.getAction() != null ? intent.getAction() : "");
            if (intent.getComponent() != null) line.append(" ").append(intent.getComponent().getShortClassName());
            if (intent.getData() != null) line.append(" ").append(intent.getData());
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) line.append(" ").append(key).append("=").append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
        opened.clear();
    }

    // A screen other than the chat: the host app's, or the articles screen (search, each row top
    // down, loader or empty text); and the launcher over it
    private void printScreen(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        RecyclerView list = activity.findViewById(R.id.articles_list);
        if (list != null) {
            SearchView search = activity.findViewById(R.id.articles_search);
            if (search.isShown()) System.out.println("search: " + (search.isIconified() ? "closed" : "\"" + search.getQuery() + "\""));
            for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
                list.getAdapter().bindViewHolder(holder, position);
                System.out.println("row " + (position + 1) + ": " + texts(holder.itemView));
            }
            if (activity.findViewById(R.id.articles_progress).isShown()) System.out.println("loading");
            if (activity.findViewById(R.id.articles_empty).isShown()) System.out.println("empty: " + texts(activity.findViewById(R.id.articles_empty)));
        }
        LauncherState state = LauncherUtil.INSTANCE.getLauncherStates().get(activity.hashCode());
        if (state == null || !state.getLauncherLayout().isAttachedToWindow()) {
            System.out.println("launcher: not shown");
        } else {
            WindowManager.LayoutParams params = state.getChatParams();
            String side = params.x <= 0 ? "left edge" : params.x == ChatUtils.getScreenWidth() - ChatUtils.dpToPx(75) ? "right edge" : "off the edges";
            System.out.println("launcher: shown at x=" + params.x + " y=" + params.y + " (" + side + "), picture: "
                    + activity.getResources().getResourceEntryName(shadowOf(state.getLauncherImage().getDrawable()).getCreatedFromResId())
                    + ", dismiss area: " + (state.getDismissView().isShown() ? "shown" : "hidden"));
        }
        printOpened();
    }

    private ActivityController<? extends Activity> front() {
        return screens.get(screens.size() - 1);
    }

    // The screen a step started comes to the front, as the system brings it; a screen that
    // finished goes and the one below it comes back
    private void follow() throws InterruptedException {
        for (Intent intent; (intent = shadowOf(front().get()).getNextStartedActivity()) != null; ) {
            open(intent);
        }
        if (front().get().isFinishing() && screens.size() > 1) {
            ActivityController<? extends Activity> gone = screens.remove(screens.size() - 1);
            gone.pause();
            front().restart().resume();
            gone.stop().destroy();
            settle(1500);
        }
    }

    private void open(Intent intent) throws InterruptedException {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
        if (!name.equals(ChatActivity.class.getName()) && !name.equals(ArticlesActivity.class.getName())) {
            opened.add(intent);
            return;
        }
        ActivityController<? extends Activity> below = front();
        below.pause();
        screens.add(name.equals(ArticlesActivity.class.getName())
                ? Robolectric.buildActivity(ArticlesActivity.class, intent).setup()
                : (chat = Robolectric.buildActivity(ChatActivity.class, intent).setup()));
        below.stop();
        settle(1500);
    }

    // A finger on the launcher of the screen in front (screen coordinates): a tap, a drag by DX DY
    // held past the 500 ms of a tap then released, or a long press carried onto the dismiss area
    private void launcher(String gesture) throws InterruptedException {
        LauncherState state = LauncherUtil.INSTANCE.getLauncherStates().get(front().get().hashCode());
        if (gesture.isEmpty() || state == null) return;
        View view = state.getLauncherLayout();
        float x = state.getChatParams().x + view.getWidth() / 2f;
        float y = state.getChatParams().y + view.getHeight() / 2f;
        String[] parts = gesture.split(" ");
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        if (parts[0].equals("drag")) {
            x += Float.parseFloat(parts[1]);
            y += Float.parseFloat(parts[2]);
            touch(view, down, MotionEvent.ACTION_MOVE, x, y);
            System.out.println("dragged to: x=" + state.getChatParams().x + " y=" + state.getChatParams().y);
            Thread.sleep(600);
        } else if (parts[0].equals("dismiss")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(600);
            View area = state.getDismissView();
            System.out.println("long press: dismiss area " + (area.isShown() ? "shown" : "hidden"));
            int[] location = new int[2];
            area.getLocationOnScreen(location);
            x = location[0] + area.getWidth() / 2f;
            y = location[1] + area.getHeight() / 2f;
            touch(view, down, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(view, down, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, long down, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The texts shown in a view, in layout order
    private static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
            texts.add("[" + ((EditText) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    // Runs the main looper while the library's background work (server calls, pushes) goes on;
    // the screen's clock moves with the real one
    private static void settle(long millis) throws InterruptedException {
        for (long step = 0; step < millis; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    // Time passes on the screen's clock, a second at a time, with a moment for background work
    private static void pass(long seconds) throws InterruptedException {
        for (long second = 0; second < seconds; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle(100);
        }
    }

    private static <T> T await(java.util.function.Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(20);
        }
        throw new IllegalStateException("The chat screen did not open");
    }

    private void post(String path, String json) throws Exception {
        post(path, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    // The server's answer
    private String post(String path, byte[] body, String type) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        if (connection.getResponseCode() >= 300) System.out.println("server: " + connection.getResponseCode() + " for " + path);
        try (java.io.InputStream in = connection.getResponseCode() >= 300 ? connection.getErrorStream() : connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
