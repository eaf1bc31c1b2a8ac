/*
 * Robolectric tests that drive the app's links feature from the user's side and check what
 * follows: rows shown, activities started, preferences and cache files written, and what the test
 * server under `server.links` records. Each test calls start() or acceptTerms() first, and start()
 * sets the shared `main` field that openSettings, settingsSaved and most tests read. Activities
 * the app starts are not launched here: the tests take the started Intent from the activity's
 * shadow and build the target activity from it themselves. Rows are found by title in the adapter,
 * and the list is laid out at a fixed size first so that findViewByPosition can return views for
 * them.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import www.aeklinks.com.AppTest;
import www.aeklinks.com.MainActivity;
import www.aeklinks.com.R;
import www.aeklinks.com.TestMainApplication;

@RunWith(RobolectricTestRunner.class)
public class LinksTest extends AppTest {

    /**
     * Set by start() and by tests that relaunch the app; openSettings and settingsSaved act on
     * whichever instance it holds at that moment.
     */
    private MainActivity main;

    /** Launches the app and waits for the links tab's list. */
    private RecyclerView start() {
        // Runs before the activity is built, as in every test here that launches an activity.
        acceptTerms();
        // setup() takes the activity through create, start, resume and visible, so its views and
        // list are ready to query.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return rows(main, R.id.rvlinks);
    }

    /**
     * Works for any activity with a RecyclerView, so it serves the main tabs, the sources dialog
     * and the search screen alike.
     */
    private static RecyclerView rows(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // The adapter is checked for null first so the condition never calls getItemCount on a
        // list that has no adapter yet.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        layout(list);
        return list;
    }

    private static void layout(View list) {
        // Exact specs give the list real bounds; the 12000 px height lets many rows get views at
        // once, so findViewByPosition and texts() can reach rows lower down, while rows past that
        // height still have none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(12000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 12000);
    }

    /** Position of the row with this title. */
    private static int row(RecyclerView list, String title) {
        LinkItemAdapter adapter = (LinkItemAdapter) list.getAdapter();
        // Linear scan that returns the first match, so a duplicated title resolves to its earliest
        // row; -1 means no row has that name.
        for (int i = 0; i < adapter.getItemCount(); i++) if (title.equals(adapter.getItem(i).name)) return i;
        return -1;
    }

    /** Taps a row as a finger does, then lets the app's short delays pass. */
    private static void tap(RecyclerView list, String title) {
        // Re-laid out because the list may have changed since the last layout; if the title is
        // missing, row() gives -1, findViewByPosition returns null and the next line throws.
        layout(list);
        View child = list.getLayoutManager().findViewByPosition(row(list, title));
        // Child bounds are relative to the list, which is where the touch is sent: 10 px in from
        // the row's left edge, halfway down; for example, a row at top 300 with height 200 gives y
        // = 400.
        float x = child.getLeft() + 10, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN at time t and UP with event time t + 50 make a short press, far below the
        // long-press timeout, so the list treats it as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Moves the paused main looper's clock on by 250 ms, so tasks the app posts with a short
        // delay after the tap get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static List<String> shown(RecyclerView list) {
        // Laid out again so texts() reads the rows as they are now, not as they were at the last
        // layout.
        layout(list);
        return texts(list);
    }

    /** The next screen the activity starts, once the app's reply and short delays have passed. */
    private static Intent nextStarted(Activity activity) {
        waitFor(() -> {
            // Each poll moves looper time on by 200 ms, so a startActivity the app posts after a
            // delay still takes place; peek leaves the intent in place.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        // getNextStartedActivity takes the intent off the queue, so a later call in the same test
        // sees the next one.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The links settings dialog, opened from the tab's settings button. */
    private Intent openSettings() {
        main.findViewById(R.id.linkssettings).performClick();
        // The settings screen must have been started for a result; this returns null otherwise and
        // the test fails here.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LinksSettings.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The news sources dialog, opened from the settings dialog; its rows loaded. */
    private LinksSources openSources() {
        LinksSettings settings = Robolectric.buildActivity(LinksSettings.class, openSettings()).setup().get();
        settings.findViewById(R.id.getsourcesbtn).performClick();
        // Forward-result hands the sources screen's result to the caller of the settings screen,
        // which is MainActivity; settingsSaved relies on this.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        LinksSources sources = Robolectric.buildActivity(LinksSources.class, intent).setup().get();
        // The returned list is not used; the call only holds until the sources rows exist and lays
        // them out for the tests that click them.
        rows(sources, R.id.rvls);
        return sources;
    }

    /** The settings dialog's RESULT_OK (forwarded from the sources dialog) reaches the app. */
    private void settingsSaved() {
        // Relies on the earlier startActivityForResult of LinksSettings from main; an Intent
        // naming the same component lets Robolectric match that request and call MainActivity's
        // result handler.
        shadowOf(main).receiveResult(new Intent(main, LinksSettings.class), Activity.RESULT_OK, null);
    }

    @Test
    public void latestLinksShowWithDayHeadlinesFromTheChosenSources() {
        List<String> texts = shown(start());
        // The list opens with a day header, and each source shows as its name followed by its
        // domain in parentheses.
        assertEquals("Today", texts.get(0));
        assertTrue(texts.contains("AEK prepare for the derby against Panathinaikos"));
        assertTrue(texts.contains("Sport Daily (sportdaily.example)"));
        assertTrue(texts.contains("Yesterday"));
        // Fan Radio is not among the user's chosen sources at launch, so its link must be absent.
        assertFalse(texts.contains("Fan Radio: your calls after the Cup win"));
        // Set.of rejects duplicate elements, so a token holding the same id twice would throw here
        // and not just fail the check.
        assertEquals(Set.of("1", "2", "3", "4", "6"), Set.of(AppConfig.userToken.split(",")));
    }

    @Test
    public void popularAndVideoButtonsSwitchTheList() {
        RecyclerView list = start();
        main.findViewById(R.id.popularlink).performClick();
        // The popular list has no day headers, so the "Today" header's absence shows the switch is
        // complete.
        waitFor(() -> row(list, "Kifisia 0-3 AEK: the goals") >= 0 && row(list, "Today") < 0);
        LinkItemAdapter adapter = (LinkItemAdapter) list.getAdapter();
        // Popular rows come in falling order of the server's view count, checked on the first two.
        assertTrue(server.links.views(adapter.getItem(0).link) >= server.links.views(adapter.getItem(1).link));

        main.findViewById(R.id.videoslink).performClick();
        waitFor(() -> row(list, "Kifisia 0-3 AEK | Highlights") >= 0);
        // Switching to videos removes the article rows.
        assertEquals(-1, row(list, "Kifisia 0-3 AEK: the goals"));
    }

    @Test
    public void tappingALinkCountsItMarksItSeenAndOpensItInApp() {
        RecyclerView list = start();
        tap(list, "AEK prepare for the derby against Panathinaikos");
        // Holds until the server records the view count this test expects for link 1001, so the
        // tap has reached the server before the started activity is checked.
        waitFor(() -> server.links.views("1001") == 41);
        Intent intent = nextStarted(main);
        assertEquals(ViewLink.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("item"));
        assertEquals("AEK prepare for the derby against Panathinaikos", intent.getStringExtra("title"));
        // The link id in the links cache file marks the link as seen.
        assertTrue(AppUtils.loadHashMap(context, AppConfig.linksCacheFile).containsKey("1001"));

        ViewLink view = Robolectric.buildActivity(ViewLink.class, intent).setup().get();
        WebView web = view.findViewById(R.id.web_view);
        // The trailing '&' after the link id shows more query parameters follow; only this prefix
        // is checked.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "viewlink.aspx?os=android&link=1001&"));
    }

    @Test
    public void loadMoreRowBringsTheNextPageInItsPlace() {
        // Committed before start() so the activity reads it at launch; with this value the first
        // page leaves out the Tactical review link, as the next line checks.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("applinksdisplay", "4").commit();
        RecyclerView list = start();
        assertFalse(shown(list).contains("Tactical review: how AEK beat Kifisia in the Cup"));
        tap(list, "");
        waitFor(() -> row(list, "Tactical review: how AEK beat Kifisia in the Cup") >= 0);
        List<String> texts = shown(list);
        assertTrue(texts.contains("AEK prepare for the derby against Panathinaikos"));
        // The next page takes the place of the single "Load more" row, so exactly one remains and
        // the earlier rows stay.
        assertEquals(1, texts.stream().filter("Load more"::equals).count());
    }

    @Test
    public void linkTypesOpenTheirTargetsAndTheBrowserSettingIsFollowed() {
        // With the external setting an article link goes to a browser instead of the in-app
        // viewer.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("openlinksin", "external").commit();
        RecyclerView list = start();
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "article.aspx?link=1002"));
        // Without a handler registered for this address the package manager finds no activity for
        // the view intent.
        browser(browse);
        tap(list, "Georgiou: 'We play every game like a final'");
        waitFor(() -> server.links.views("1002") == 86);
        Intent intent = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(browse.getData(), intent.getData());

        tap(list, "How the links tab works");
        // A help row starts User_Help and not a viewer.
        assertEquals(User_Help.class.getName(), nextStarted(main).getComponent().getClassName());
        tap(list, "New poll: vote for the player of the month");
        // A poll row starts no activity and switches the pager to page index 2.
        assertEquals(2, ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    /** A browser on the device that opens this address. */
    private void browser(Intent browse) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Robolectric's package manager then returns this ResolveInfo for intents matching the
        // given one.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(browse, browser);
    }

    @Test
    public void theInAppViewerShowsTheBundledOfflinePageWithoutNetwork() throws Exception {
        acceptTerms();
        // Wi-Fi is turned off before the viewer is built, so it loads the bundled asset and not
        // the server page.
        TestMainApplication.setWifi(context, false);
        Intent intent = new Intent(context, ViewLink.class).putExtra("item", "1001").putExtra("pigi", "Sport Daily").putExtra("title", "AEK prepare for the derby against Panathinaikos");
        ViewLink view = Robolectric.buildActivity(ViewLink.class, intent).setup().get();
        assertEquals("file:///android_asset/a.htm", shadowOf((WebView) view.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Also checks the asset exists and is not empty.
        assertTrue(context.getAssets().open("a.htm").available() > 0);
    }

    @Test
    public void aSingleTapHideNoticeIsRemovedAndStaysHidden() {
        RecyclerView list = start();
        assertTrue(shown(list).contains("Tip: tap this notice to hide it"));
        tap(list, "Tip: tap this notice to hide it");
        assertEquals(-1, row(list, "Tip: tap this notice to hide it"));
        // The notice's id is kept in the tap-actions cache file, which is what keeps it hidden
        // after a restart.
        assertTrue(AppUtils.loadHashMap(context, AppConfig.tapActionsCacheFile).containsKey("1200"));

        // Finished so start() can build a new MainActivity, which replaces `main`.
        main.finish();
        RecyclerView again = start();
        assertEquals(-1, row(again, "Tip: tap this notice to hide it"));
        // Only the notice stays hidden; the normal links still load.
        assertTrue(row(again, "AEK prepare for the derby against Panathinaikos") >= 0);
    }

    @Test
    public void theLinkOfANewsNotificationOpensWhenTheAppComesUp() {
        acceptTerms();
        // Static app state is set before the notifier is built, which reads it.
        AppConfig.unreadCountA = "1";
        AppConfig.userPrefs = new java.util.HashMap<>();
        Intent open = new Intent(context, MainActivity.class);
        new NewsNotifier(R.drawable.icon50, R.drawable.icon50n, 0, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE),
                open, new Intent(open).setAction("OPENAPP_ACTION"), true, null, false, "1003", context, "Club close to agreement for a young striker", "AEK", "1", true,
                PreferenceManager.getDefaultSharedPreferences(context));
        // The notifier stores the news link's id under "linkid" for MainActivity to pick up at
        // launch.
        assertEquals("1003", PreferenceManager.getDefaultSharedPreferences(context).getString("linkid", ""));

        // MainActivity is launched with the intent the notification was given.
        main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitFor(() -> server.links.views("1003") == 131);
        Intent intent = nextStarted(main);
        assertEquals(ViewLink.class.getName(), intent.getComponent().getClassName());
        assertEquals("1003", intent.getStringExtra("item"));
        // The default "x" means a removed key would fail this check: the app must write an empty
        // string, not drop the key.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("linkid", "x"));
    }

    @Test
    public void aSourcePickedInTheSourceListShowsOnlyItsLinks() {
        RecyclerView list = start();
        LinksSources sources = openSources();
        RecyclerView rows = sources.findViewById(R.id.rvls);
        // Only child views that exist after the layout in rows() are searched; every row whose
        // texts contain "Fan Radio" has its filter button clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains("Fan Radio")) rows.getChildAt(i).findViewById(R.id.lsfilter).performClick();
        }
        // Picking a source closes the sources screen at once with RESULT_OK and no save.
        assertTrue(sources.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sources).getResultCode());

        // Stands in for the result that forward-result routes to MainActivity.
        settingsSaved();
        waitFor(() -> row(list, "Fan Radio: your calls after the Cup win") >= 0);
        assertEquals(-1, row(list, "AEK prepare for the derby against Panathinaikos"));
        // The offline text view is reused here as the banner naming the filtered source.
        assertEquals("Links from Fan Radio", ((TextView) main.findViewById(R.id.offlinetext)).getText().toString());
    }

    @Test
    public void displaySettingsAreStoredAndTheListReloadsAsCards() {
        RecyclerView list = start();
        LinksSettings settings = Robolectric.buildActivity(LinksSettings.class, openSettings()).setup().get();
        settings.findViewById(R.id.makelistcard).performClick();
        settings.findViewById(R.id.checkboximgshow).performClick();
        settings.findViewById(R.id.linkssettingssok).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The card choice is stored as the string "1" in the default preferences.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("linkslistdisplaytypeview", ""));
        // Default true, so this passes only if the click stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showimagesinlinks", true));

        // The reload is detected by a new adapter instance, not by a change in rows.
        RecyclerView.Adapter before = list.getAdapter();
        settingsSaved();
        waitFor(() -> list.getAdapter() != before);
        layout(list);
        // After the new adapter is laid out, the row's view contains a CardView.
        assertTrue(list.getLayoutManager().findViewByPosition(row(list, "AEK prepare for the derby against Panathinaikos")).findViewById(R.id.card_view) instanceof CardView);
    }

    @Test
    public void chosenSourcesAreSavedToTheServerAndFeedTheList() {
        RecyclerView list = start();
        LinksSources sources = openSources();
        // Selecting all six sources and saving writes them to the server for this user.
        sources.findViewById(R.id.btnselectall).performClick();
        sources.findViewById(R.id.sourcessave).performClick();
        // The screen finishes only after the save, so the server check waits for it.
        waitFor(sources::isFinishing);
        assertEquals(Set.of("1", "2", "3", "4", "5", "6"), server.links.userSources(AppConfig.userId));

        settingsSaved();
        // The reload now includes Fan Radio, which the start-up choice left out.
        waitFor(() -> row(list, "Fan Radio: your calls after the Cup win") >= 0);
    }

    @Test
    public void fewerThanThreeSourcesAreRefused() {
        start();
        LinksSources sources = openSources();
        sources.findViewById(R.id.btndeselectall).performClick();
        sources.findViewById(R.id.sourcessave).performClick();
        // Saving with none selected shows a dialog with this message.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please select at least 3 links sources"));
        // The screen stays open and the server keeps the five sources chosen at start.
        assertFalse(sources.isFinishing());
        assertEquals(5, server.links.userSources(AppConfig.userId).size());
    }

    @Test
    public void aSuggestedSourceIsStoredByTheServer() {
        start();
        LinksSources sources = openSources();
        sources.findViewById(R.id.suggestsource).performClick();
        Intent intent = shadowOf(sources).getNextStartedActivity();
        SourceSuggestion suggestion = Robolectric.buildActivity(SourceSuggestion.class, intent).setup().get();
        ((EditText) suggestion.findViewById(R.id.suggestsourcename)).setText("Union Radio");
        suggestion.findViewById(R.id.suggestsourcesend).performClick();
        // A name without an address sets an error on the address field and the screen stays open.
        assertTrue(((EditText) suggestion.findViewById(R.id.suggestsourceurl)).getError() != null);
        ((EditText) suggestion.findViewById(R.id.suggestsourceurl)).setText("unionradio.example");
        suggestion.findViewById(R.id.suggestsourcesend).performClick();
        // The second send has both fields and the screen closes once it is done.
        waitFor(suggestion::isFinishing);
        assertEquals("Thank you for suggesting a news source", toast());
        assertEquals(1, server.links.sourceSuggestions().size());
        assertEquals("Union Radio", server.links.sourceSuggestions().get(0).get("sname"));
        // The server stores the suggestion under "sname" for the name and "uid" for the user id.
        assertEquals(AppConfig.userId, server.links.sourceSuggestions().get(0).get("uid"));
    }

    @Test
    public void searchFromTheSearchBoxListsMatchesThatOpenInApp() {
        start();
        main.findViewById(R.id.searchlink).performClick();
        // The search box is a popup window, found through the application's shadow and not the
        // activity's views.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        EditText box = popup.findViewById(R.id.linkssearchtext);
        // A two-character query is refused with a toast and no activity is started.
        box.setText("de");
        popup.findViewById(R.id.linksdosearch).performClick();
        assertEquals("Please enter more than 2 characters for your search", toast());
        assertNull(shadowOf(main).getNextStartedActivity());
        box.setText("derby");
        popup.findViewById(R.id.linksdosearch).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The accepted query goes to the search screen under the standard SearchManager.QUERY
        // extra.
        assertEquals("derby", intent.getStringExtra(SearchManager.QUERY));

        SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
        RecyclerView results = rows(search, R.id.rvlinkssearch);
        assertEquals("Search results for: derby", ((TextView) search.findViewById(R.id.searchtextfor)).getText().toString());
        List<String> texts = shown(results);
        assertTrue(texts.contains("AEK prepare for the derby against Panathinaikos"));
        assertTrue(texts.contains("Referee appointed for the derby"));
        // Only titles containing the query appear in the results.
        assertFalse(texts.contains("Two clubs ask about Novak"));
        tap(results, "Referee appointed for the derby");
        // A tapped search result opens in the in-app viewer, as list rows do.
        Intent open = nextStarted(search);
        assertEquals(ViewLink.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void searchIntentFindsBySourceNameAndTellsWhenNothingMatches() {
        start();
        // A query equal to a source name returns that source's links, not only title matches.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(context, SearchableActivity.class).putExtra(SearchManager.QUERY, "Fan Radio");
        SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
        assertTrue(shown(rows(search, R.id.rvlinkssearch)).contains("Fan Radio: your calls after the Cup win"));

        intent = new Intent(Intent.ACTION_SEARCH).setClass(context, SearchableActivity.class).putExtra(SearchManager.QUERY, "zzzz");
        SearchableActivity none = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
        TextView indicator = none.findViewById(R.id.searchingindicator);
        // An empty result set is shown as text on the searching indicator.
        waitFor(() -> indicator.getText().toString().equals("No results found..."));
    }

    @Test
    public void theVideosTabListsVideosThatOpenInTheBrowser() {
        start();
        main.goToTab("videos");
        RecyclerView list = rows(main, R.id.rvlinksvideos);
        assertTrue(shown(list).contains("Coach Theodorou before the derby"));
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "article.aspx?link=5002"));
        browser(browse);

        tap(list, "Coach Theodorou before the derby");
        Intent intent = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(browse.getData(), intent.getData());
        // Opening a video also records its id in the links cache file as seen.
        assertTrue(AppUtils.loadHashMap(context, AppConfig.linksCacheFile).containsKey("5002"));
    }

    @Test
    public void offlineTheCachedListShowsUnderTheOfflineBanner() {
        // This first online run fills the cache that the offline run reads.
        start();
        main.finish();
        TestMainApplication.setWifi(context, false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = rows(main, R.id.rvlinks);
        assertTrue(shown(list).contains("AEK prepare for the derby against Panathinaikos"));
        TextView banner = main.findViewById(R.id.offlinetext);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The offline banner shows and starts with the last update text.
        assertTrue(banner.getText().toString().startsWith("Offline mode, last updated: "));
        tap(list, "AEK prepare for the derby against Panathinaikos");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Offline, tapping a link starts nothing and shows the string resource off_en as a toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(context.getString(R.string.off_en), toast());

        TestMainApplication.setWifi(context, true);
        RecyclerView.Adapter cached = list.getAdapter();
        SwipeRefreshLayout swipe = main.findViewById(R.id.mSwipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // A new adapter means the list loaded again from the network, and the banner hides.
        waitFor(() -> list.getAdapter() != cached);
        assertEquals(View.GONE, banner.getVisibility());
    }

    /** Taps the row of a tablet's sources panel that names this source, once the panel lists them all. */
    private static void tapSource(ListView panel, int count, String name) {
        // Holds until the panel's adapter has exactly the given number of rows; any other count
        // keeps the condition false.
        waitFor(() -> panel.getAdapter() != null && panel.getAdapter().getCount() == count);
        // Each item must be a ListItem; every row whose text equals the name gets an item click
        // through the shadow.
        for (int i = 0; i < count; i++) if (((ListItem) panel.getItemAtPosition(i)).text.equals(name)) shadowOf(panel).performItemClick(i);
    }

    @Test
    @Config(qualifiers = "sw600dp-w900dp-h1200dp")
    public void onATabletTheSourcesPanelShowsOnlyATappedSourcesLinksAndVideosUntilAllSourcesIsTapped() {
        RecyclerView list = start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sourceslistlayout).getVisibility());
        // The links panel has seven rows, counting "All sources"; tapping one source hides the
        // others' links.
        tapSource(main.findViewById(R.id.listView0), 7, "Goal Review");
        waitFor(() -> row(list, "AEK prepare for the derby against Panathinaikos") < 0);
        assertTrue(row(list, "Tactical review: how AEK beat Kifisia in the Cup") >= 0);
        tapSource(main.findViewById(R.id.listView0), 7, "All sources");
        waitFor(() -> row(list, "AEK prepare for the derby against Panathinaikos") >= 0);

        main.goToTab("videos");
        RecyclerView videos = rows(main, R.id.rvlinksvideos);
        // The videos tab has its own panel, with four rows counting "All sources", and filters its
        // list the same way.
        tapSource(main.findViewById(R.id.listView0_video), 4, "Fan Cam");
        waitFor(() -> row(videos, "Kifisia 0-3 AEK | Highlights") < 0);
        assertTrue(row(videos, "Fans travel to Kifisia") >= 0);
        tapSource(main.findViewById(R.id.listView0_video), 4, "All sources");
        waitFor(() -> row(videos, "Kifisia 0-3 AEK | Highlights") >= 0);
    }
}
