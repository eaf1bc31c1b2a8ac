/*
 * Robolectric tests of the InfoTags screens. WallBot lists tags and opens either from the main
 * menu or directly with actiontype 1 (browse) or 2 (picker that returns a hashtag). WallBotView
 * shows one tag's page, and WallBotSuggestion sends a suggested tag. rows() forces a layout large
 * enough for every row and reads each row as one joined string. tapRow() sends a real tap and then
 * idles past the app's delay. Most tests check the intent a screen starts, rather than running the
 * target activity.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import www.aeklinks.com.AppTest;
import www.aeklinks.com.MainActivity;
import www.aeklinks.com.R;
import www.aeklinks.com.TestMainApplication;

@RunWith(RobolectricTestRunner.class)
public class InfoTagsTest extends AppTest {

    /** Opens the InfoTags screen from the main menu, as a user does. */
    private WallBot openFromMenu() {
        acceptTerms();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu item must start WallBot. The activity under test is then built from that exact
        // intent, so it gets the same extras as from the menu.
        shadowOf(main).clickMenuItem(R.id.action_infotags);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WallBot.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WallBot.class, intent).setup().get();
    }

    private static RecyclerView list(WallBot bot) {
        return bot.findViewById(R.id.rvbot);
    }

    private static List<String> rows(WallBot bot) {
        RecyclerView rv = list(bot);
        // A RecyclerView creates children only during layout. Measuring and laying it out at an
        // exact 1000 by 3000 px makes every row of the short list attached before it is read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
        List<String> out = new ArrayList<>();
        // A row's texts are joined with one space, so the title "The stadium" and the tag
        // "#stadium" read as "The stadium #stadium".
        for (int i = 0; i < rv.getChildCount(); i++) out.add(String.join(" ", texts(rv.getChildAt(i))));
        return out;
    }

    /** A finger tap on a row of the list, then the app's 220 ms delay. */
    private static void tapRow(WallBot bot, int position) {
        RecyclerView rv = list(bot);
        // position is a child index, not an adapter position; it matches only because rows() laid
        // out every row from the top.
        View row = rv.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling 300 ms gives the 220 ms delay a margin, so the delayed start or finish has run
        // before the test checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A browser on the device, for links opened with ACTION_VIEW. */
    static void installBrowser(android.content.Context context) throws Exception {
        // Registers an activity with an https VIEW filter, so the package manager resolves the
        // link intent. With no handler installed it resolves nothing.
        android.content.ComponentName browser = new android.content.ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void browseSearchAndOpenAnInfoTag() {
        WallBot bot = openFromMenu();
        // All four tags are listed before any search, with the first as title plus hashtag.
        waitFor(() -> rows(bot).size() == 4);
        assertEquals("Club history #history", rows(bot).get(0));
        List<String> screen = texts(bot.getWindow().getDecorView());
        // In menu mode the screen shows its title and the suggest button, but not the picker hint.
        assertTrue(screen.contains("InfoTags") && screen.contains("Suggest an InfoTag") && !screen.contains("Tap an InfoTag to attach it"));

        ((EditText) bot.findViewById(R.id.botsearchtext)).setText("stadium");
        waitFor(() -> rows(bot).size() == 1);
        assertEquals("The stadium #stadium", rows(bot).get(0));

        tapRow(bot, 0);
        Intent view = shadowOf(bot).getNextStartedActivity();
        assertEquals(WallBotView.class.getName(), view.getComponent().getClassName());
        // The tag's id travels as a String extra, together with its title and hashtag, which
        // WallBotView uses in its header.
        assertEquals("2", view.getStringExtra("item"));
        assertEquals("The stadium", view.getStringExtra("title"));
        assertEquals("#stadium", view.getStringExtra("htag"));
    }

    @Test
    public void viewAnInfoTagShowsItsPageAndShares() {
        acceptTerms();
        Intent intent = new Intent(context, WallBotView.class).putExtra("item", "1").putExtra("title", "Club history").putExtra("htag", "#history");
        WallBotView view = Robolectric.buildActivity(WallBotView.class, intent).setup().get();
        // The page is built asynchronously into infoContainer, so the test waits for its first
        // child.
        waitFor(() -> view.infoContainer.getChildCount() > 0);
        List<String> shown = texts(view.infoContainer);
        // The first text is the page body. The rest must be the section headings and captions in
        // exactly this order.
        assertTrue(shown.toString(), shown.get(0).startsWith("Founded in 1924"));
        assertEquals(List.of("Trophies", "The club's titles", "Photos", "Read more", "Full history", "Source: club archive", "Club archive"),
                shown.subList(1, shown.size()));
        int sliders = 0;
        for (int i = 0; i < view.infoContainer.getChildCount(); i++) {
            // Each slider on the page must be a ViewPager with two pages, and exactly two sliders
            // must exist.
            if (view.infoContainer.getChildAt(i) instanceof android.support.v4.view.ViewPager) {
                assertEquals(2, ((android.support.v4.view.ViewPager) view.infoContainer.getChildAt(i)).getAdapter().getCount());
                sliders++;
            }
        }
        assertEquals(2, sliders);
        // The header joins the hashtag and the title with " - ".
        assertEquals("#history - Club history", ((android.widget.TextView) view.findViewById(R.id.bottitle)).getText().toString());

        view.findViewById(R.id.sharebtn).performClick();
        Intent chooser = shadowOf(view).getNextStartedActivity();
        // Sharing starts a chooser, and the real share intent is wrapped in its EXTRA_INTENT. The
        // shared text is the tag's public page link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.example.com/infotags/history", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLinkTagOpensItsTargetInTheBrowser() throws Exception {
        installBrowser(context);
        WallBot bot = openFromMenu();
        waitFor(() -> rows(bot).size() == 4);
        // The third row is a link tag. Its tap first records an open on the server for tag "3" and
        // only then starts the VIEW intent, hence the two separate waits.
        tapRow(bot, 2);
        waitFor(() -> server.infoTags.linkOpens("3") == 1);
        waitFor(() -> shadowOf(bot).peekNextStartedActivity() != null);
        Intent opened = shadowOf(bot).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/shop", opened.getDataString());
    }

    @Test
    public void suggestAnInfoTagReachesTheMakersSite() {
        WallBot bot = openFromMenu();
        bot.findViewById(R.id.btnsuggesttag).performClick();
        Intent intent = shadowOf(bot).getNextStartedActivity();
        WallBotSuggestion form = Robolectric.buildActivity(WallBotSuggestion.class, intent).setup().get();
        Button send = find((android.view.ViewGroup) form.getWindow().getDecorView(), Button.class, "Send");
        // With an empty title the form is refused with a toast and stays open.
        send.performClick();
        assertEquals("Please enter a title", toast());
        form.titleEdit.setText("Coach");
        form.descriptionEdit.setText("The head coach");
        form.tagEdit.setText("#coach");
        send.performClick();
        // Once title, description and tag are filled, the form finishes with a thank-you toast,
        // and the server receives the fields with their labels.
        waitFor(form::isFinishing);
        assertTrue(toast().startsWith("Thank you for suggesting an InfoTag"));
        String sent = server.infoTags.suggestions().get(0);
        assertTrue(sent, sent.contains("Title: Coach") && sent.contains("Tag: #coach"));
    }

    @Test
    public void offlineTheListComesFromTheCacheAndTagsDoNotOpen() {
        WallBot first = openFromMenu();
        waitFor(() -> rows(first).size() == 4);
        TestMainApplication.setWifi(context, false);
        // The first, online, launch filled the cache. This launch with actiontype 1 and Wi-Fi off
        // lists the same four tags.
        WallBot bot = Robolectric.buildActivity(WallBot.class, new Intent(context, WallBot.class).putExtra("actiontype", 1)).setup().get();
        waitFor(() -> rows(bot).size() == 4);
        tapRow(bot, 0);
        // Offline, a tap shows the off_en string as a toast and starts nothing.
        assertEquals(context.getString(R.string.off_en), toast());
        assertEquals(null, shadowOf(bot).getNextStartedActivity());
    }

    @Test
    public void asAPickerATapReturnsTheHashtag() {
        acceptTerms();
        WallBot bot = Robolectric.buildActivity(WallBot.class, new Intent(context, WallBot.class).putExtra("actiontype", 2)).setup().get();
        // In picker mode the suggest button is hidden, the hint is shown, and the close button
        // reads Cancel.
        assertEquals(View.GONE, bot.findViewById(R.id.btnsuggesttag).getVisibility());
        assertTrue(texts(bot.getWindow().getDecorView()).contains("Tap an InfoTag to attach it"));
        assertEquals("Cancel", ((Button) bot.findViewById(R.id.btnlistclose)).getText().toString());
        waitFor(() -> rows(bot).size() == 4);
        tapRow(bot, 3);
        // Tapping the fourth row finishes the picker with that tag's hashtag as its "htag" result.
        assertTrue(bot.isFinishing());
        assertEquals("#academy", shadowOf(bot).getResultIntent().getStringExtra("htag"));
    }
}
