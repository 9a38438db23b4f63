/*
 * Robolectric tests of ArticlesActivity against a local ChatServer. setUp registers the content
 * provider, starts the server, points ServerUrls at it, stores a screen name and posts three
 * categories and three articles as fixtures. Each test builds the activity, either at the root or
 * straight into one article, and compares the list with expected rows, where each row is its
 * visible texts joined by " | ". Loads finish on other threads, so the checks poll the main looper
 * until the rows match or a 20 second deadline passes.
 */
package app.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import datastore.ChatDataStore;
import network.ServerUrls;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import settings.PreferenceKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticlesActivityTest {
    /**
     * Root rows: only top-level categories (Cards is nested under Billing, so it is absent), then
     * every article with its view count.
     */
    private static final List<String> ROOT = Arrays.asList("Categories", "Billing", "Setup", "Articles",
            "Pay an invoice | No views yet", "Refunds | No views yet", "Install the app | No views yet");

    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MobilistenInitProvider.class);
        // Port 0 lets the system pick a free port; getBaseUrl then reports the port actually
        // bound.
        server = ChatServer.start(0);
        // Must come before any activity is built, so its requests reach this server.
        ServerUrls.setBaseUrl(server.getBaseUrl());
        // VisitorInfo.getScreenName reads this key, so it is set before any activity starts.
        ChatDataStore.getInstance(MobilistenInitProvider.getApplication()).put(PreferenceKey.ScreenName, "shop");
        post("categories", "{'id':'billing','name':'Billing'}");
        // With billing as its parent, Cards is listed only inside Billing, never at the root.
        post("categories", "{'id':'cards','name':'Cards','parent_category_id':'billing'}");
        post("categories", "{'id':'setup','name':'Setup'}");
        // The content holds markup; the opened article's row expects it as plain text, "Open the
        // invoice and pay.".
        post("articles", "{'id':'a1','title':'Pay an invoice','content':'<b>Open</b> the invoice and pay.','category_id':'billing'}");
        post("articles", "{'id':'a2','title':'Refunds','content':'Refunds take a week.','category_id':'billing'}");
        post("articles", "{'id':'a3','title':'Install the app','content':'Download it.','category_id':'setup'}");
    }

    @After
    public void tearDown() {
        // Stops the server so the next test's setUp starts a fresh one with only its own fixtures
        // and view counts.
        server.stop();
    }

    @Test
    public void browsesCategoriesAndTheArticlesOfACategory() {
        Activity activity = Robolectric.buildActivity(ArticlesActivity.class).setup().get();
        waitForRows(activity, ROOT);

        click(activity, "Billing");
        waitForRows(activity, Arrays.asList("Categories", "Cards", "Articles", "Pay an invoice | No views yet", "Refunds | No views yet"));

        // A category with nothing in it says so once both loads are done
        click(activity, "Cards");
        // Cards has no subcategories and no articles, so even the "Categories" and "Articles"
        // headers disappear.
        waitForRows(activity, new ArrayList<>());
        waitFor(() -> activity.findViewById(R.id.articles_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.articles_progress).getVisibility());
    }

    @Test
    public void opensAnArticleFromAChatLinkWithItsRelatedArticles() {
        Activity activity = openArticle("a1");
        // Related articles here are the others in the same category: Refunds appears, Install the
        // app (Setup) does not.
        waitForRows(activity, Arrays.asList("Pay an invoice | Open the invoice and pay.", "Related articles", "Refunds | No views yet"));
        assertEquals(View.GONE, activity.findViewById(R.id.articles_progress).getVisibility());

        click(activity, "Refunds");
        // The first opening of a1 counted one view, which the related row now reports as "1 view".
        waitForRows(activity, Arrays.asList("Refunds | Refunds take a week.", "Related articles", "Pay an invoice | 1 view"));

        // An article the server does not have: no loader left, the empty text instead
        Activity missing = openArticle("gone");
        // The empty text is waited for first, since it shows only once the failed load is done.
        waitFor(() -> missing.findViewById(R.id.articles_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, missing.findViewById(R.id.articles_progress).getVisibility());
        assertEquals(new ArrayList<>(), rows(missing));
    }

    @Test
    public void listsRecentlyViewedArticlesAtTheTopAndInTheirCategory() {
        // Opening a1 twice brings its count to 2, and the root list then expects it under
        // "Recently viewed".
        waitForRows(openArticle("a1"), Arrays.asList("Pay an invoice | Open the invoice and pay.", "Related articles", "Refunds | No views yet"));
        waitForRows(openArticle("a1"), Arrays.asList("Pay an invoice | Open the invoice and pay.", "Related articles", "Refunds | No views yet"));

        Activity activity = Robolectric.buildActivity(ArticlesActivity.class).setup().get();
        List<String> root = new ArrayList<>(Arrays.asList("Recently viewed", "Pay an invoice | 2 views"));
        root.addAll(ROOT);
        // The same article also shows its new count in the ordinary Articles section.
        root.set(root.indexOf("Pay an invoice | No views yet"), "Pay an invoice | 2 views");
        waitForRows(activity, root);

        click(activity, "Billing");
        waitForRows(activity, Arrays.asList("Recently viewed", "Pay an invoice | 2 views", "Categories", "Cards",
                "Articles", "Pay an invoice | 2 views", "Refunds | No views yet"));
        // Back returns to the root; Setup holds no viewed article, so its rows have no "Recently
        // viewed" section.
        activity.onBackPressed();
        click(activity, "Setup");
        waitForRows(activity, Arrays.asList("Articles", "Install the app | No views yet"));
    }

    @Test
    public void searchesAsTheQueryIsTypedPastTheMinimumLength() throws Exception {
        Activity activity = Robolectric.buildActivity(ArticlesActivity.class).setup().get();
        waitForRows(activity, ROOT);
        SearchView search = activity.findViewById(R.id.articles_search);
        search.setIconified(false);

        // Too short: nothing is searched
        search.setQuery("i", false);
        // One character is below the minimum, so even past the 500 ms wait the root rows stay.
        settle(Duration.ofMillis(600));
        assertEquals(ROOT, rows(activity));

        // Debounced: a query typed over is never searched, the last one only after 500 ms
        search.setQuery("in", false);
        settle(Duration.ofMillis(300));
        search.setQuery("inv", false);
        // "in" was replaced after 300 ms, and 400 ms have passed since "inv", still short of 500,
        // so nothing is searched yet.
        settle(Duration.ofMillis(400));
        assertEquals(ROOT, rows(activity));
        settle(Duration.ofMillis(100));
        // Another 100 ms reaches 500 for "inv". Only "Pay an invoice" matches it, whereas "in"
        // would also have matched "Install the app", so this row shows which query ran.
        waitForRows(activity, Arrays.asList("Pay an invoice | No views yet"));

        search.setQuery("", false);
        // An empty query brings back the root rows instead of searching.
        settle(Duration.ofMillis(500));
        waitForRows(activity, ROOT);
    }

    private Activity openArticle(String id) {
        // The "article_id" extra opens the activity directly on that article.
        Intent intent = new Intent(MobilistenInitProvider.getApplication(), ArticlesActivity.class).putExtra("article_id", id);
        return Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get();
    }

    private void post(String kind, String json) throws Exception {
        // Fixtures are written with single quotes, which become JSON double quotes here, so a
        // fixture text cannot hold an apostrophe.
        Request request = new Request.Builder().url(server.getBaseUrl() + "/operator/knowledgebase/" + kind)
                .post(RequestBody.create(json.replace('\'', '"'), MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
    }

    // Lets the main looper's clock run on, then gives any request it started time to come back
    private static void settle(Duration duration) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        // The sleep gives a request started while the clock advanced time to return; the second
        // idle delivers its result.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once 20 seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs work posted to the main looper, which is where results from background loads
            // reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void waitForRows(Activity activity, List<String> expected) {
        try {
            waitFor(() -> expected.equals(rows(activity)));
        } catch (AssertionError e) {
            // Rechecks on timeout so the failure shows the expected rows beside the actual ones
            // instead of only "timed out".
            assertEquals(expected, rows(activity));
        }
    }

    // Each row as its texts, joined by " | "
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.articles_list);
        List<String> rows = new ArrayList<>();
        // Binds every adapter position, not only those on screen, so rows outside the visible area
        // are counted too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(text(bind(list, i).itemView));
        }
        return rows;
    }

    private static void click(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.articles_list);
        int position = 0;
        while (!rows(activity).get(position).startsWith(title)) position++;
        bind(list, position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bind(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A fresh holder per position, bound directly through the adapter, so a row's content can
        // be read whether or not the RecyclerView has laid it out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString().trim();
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Empty children are skipped, so a row reads e.g. "Pay an invoice | No views yet"
                // with no stray separators.
                String text = text(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) texts.add(text);
            }
        }
        return String.join(" | ", texts);
    }
}
