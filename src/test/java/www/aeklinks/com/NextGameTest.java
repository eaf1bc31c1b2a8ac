/*
 * Robolectric tests of the main screen's next-game box. Each test accepts the terms, builds
 * MainActivity through mainWithNextGame and waits until the box is visible before reading its text
 * views. The first test parses the shown kick-off time, checks the countdown against it, then
 * clicks the calendar view and the box itself. The second test builds the screen three times while
 * switching Wi-Fi off and back on, reading the cached match first and then a refreshed one.
 */
package www.aeklinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NextGameTest extends AppTest {

    /** Opens the main screen and waits for its next-game box to show a game. */
    private MainActivity mainWithNextGame() {
        acceptTerms();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The callers read the match and date text straight away, so they depend on this wait for
        // the box to be filled.
        waitFor(() -> activity.findViewById(R.id.nextgameshow).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void boxShowsTheNextGameWithItsCountdownOpensMatchesAndAddsItToTheCalendar() throws Exception {
        MainActivity activity = mainWithNextGame();
        assertTrue(text(activity, R.id.nextgame_match).contains(" - "));
        String date = text(activity, R.id.nextgame_date);
        // The date text must match this English pattern: a weekday abbreviation, day/month/year
        // and 24-hour time. Any other form throws ParseException, which the test method declares.
        long kickoff = new SimpleDateFormat("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH).parse(date).getTime();
        // the countdown shows the time left until kick-off, the minute rounded up
        waitFor(() -> text(activity, R.id.nextgame_minutess).matches("\\d\\d"));
        // The days view counts only when it is visible; a hidden one is taken as zero days. For
        // example, 0 days, 3 hours and 07 minutes gives (0*24+3)*60+7 = 187 minutes.
        int days = activity.findViewById(R.id.nextgame_days).getVisibility() == View.VISIBLE ? Integer.parseInt(text(activity, R.id.nextgame_days)) : 0;
        int left = (days * 24 + Integer.parseInt(text(activity, R.id.nextgame_hours))) * 60 + Integer.parseInt(text(activity, R.id.nextgame_minutess));
        // The two-minute tolerance covers the rounding up and the time that passes between
        // rendering the countdown and reading the clock here.
        assertEquals((kickoff - System.currentTimeMillis()) / 60000.0, left, 2);

        activity.findViewById(R.id.addtocal).performClick();
        Intent calendar = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals(kickoff, calendar.getLongExtra("beginTime", 0));
        // 7200000 ms is two hours, so the calendar event is expected to end two hours after
        // kick-off.
        assertEquals(kickoff + 7200000, calendar.getLongExtra("endTime", 0));
        assertEquals(text(activity, R.id.nextgame_match), calendar.getStringExtra("title"));

        activity.findViewById(R.id.nextgamerootlayer).performClick();
        // Tapping the box itself is expected to switch the pager to page index 4.
        assertEquals(4, activity.pager.getCurrentItem());
    }

    @Test
    public void offlineTheCachedNextGameShows() {
        String cached = text(mainWithNextGame(), R.id.nextgame_match);
        // A result is recorded on the fake server for the game currently shown as next, so a fresh
        // load should show a different game.
        server.fixtures.addResult(server.fixtures.nextGameId(), 1, 0);
        TestMainApplication.setWifi(context, false);
        // With Wi-Fi off, the box must still show the match read before the result was added, so
        // it comes from the cache.
        assertEquals(cached, text(mainWithNextGame(), R.id.nextgame_match));

        TestMainApplication.setWifi(context, true);
        MainActivity online = mainWithNextGame();
        // Back online, a new fetch should replace the cached match; waitFor polls until the text
        // differs.
        waitFor(() -> !text(online, R.id.nextgame_match).equals(cached));
    }
}
