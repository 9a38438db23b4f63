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
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.VisitorChat;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.provider.SalesIQContract;
import com.zoho.livechat.android.provider.SalesIQProvider;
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
import java.util.List;

import app.chat.ui.ChatFragment;
import app.chat.ui.ImageViewerFragment;
import chatserver.ChatScreenRoutes;
import chatserver.ChatServer;
import callbacks.ResultCallback;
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
 *   image N             taps the image of row N (downloads it; once downloaded, opens the viewer)
 *   swipe next|back     swipes the image viewer to the next or the previous image
 *   share               the viewer's share item; download  its download item
 *   bars                the "201" broadcast (a tap on the image): the viewer's bars hide or show
 *   back                the viewer's back arrow
 *   close               the visitor leaves the chat screen
 *   api CALL [ARG]      the host app calls the library: startchat QUESTION, trigger [BOT NAME],
 *                       getchat [ID], sdk on|off, clearcache, clear (all chats but this one),
 *                       closechat; prints what comes back
 *
 * Run: mvn -B -q test -Pexample -Dchat.question="..." -Dchat.commands="..."
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChatHostExample {
    private ChatServer server;
    private Activity host;
    private ActivityController<ChatActivity> chat;
    // What a command started (the share sheet, a download), printed with the screen
    private final List<String> notes = new ArrayList<>();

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
        host = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            List<String> commands = new ArrayList<>();
            for (String command : System.getProperty("chat.commands", "").split(";")) {
                if (!command.trim().isEmpty()) commands.add(command.trim());
            }
            // Settings given before the chat opens are the app's configuration
            while (!commands.isEmpty() && commands.get(0).startsWith("settings ")) {
                run(commands.remove(0));
            }
            ConversationsHelper.startChat(System.getProperty("chat.question", "Hello, I need help"), null, null, result -> {
                if (!result.isSuccess()) System.out.println("startChat failed: " + (result.getError() != null ? result.getError().getMessage() : "no reason"));
            });
            Intent intent = await(() -> shadowOf(host).getNextStartedActivity());
            chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
            settle(1500);
            print("open");
            for (String command : commands) {
                run(command);
                settle(1500);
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
            case "back": {
                Toolbar toolbar = viewer().getView().findViewById(R.id.toolbar);
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
                }
                break;
            }
            case "close":
                chat.get().getOnBackPressedDispatcher().onBackPressed();
                break;
            case "api":
                api(argument);
                break;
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
                settle(1000);
                Intent intent = shadowOf(chat.get()).getNextStartedActivity();
                if (intent != null) chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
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
    private String conversation() {
        return fragment().acknowledgementKeyValue();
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
        ChatActivity activity = chat.get();
        System.out.println("---- after: " + step);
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
            clipboard.clearPrimaryClip();
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("toast: " + toast);
        ShadowToast.reset();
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
