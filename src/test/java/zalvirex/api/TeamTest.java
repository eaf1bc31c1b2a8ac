/*
 * Robolectric tests of the team section: the stats tab's charts, the standings table, the squad
 * list with its position filter and sort, player profile likes and dislikes, the fallback when the
 * server fails or wifi is off, and the team welcome dialog. Each test opens a screen through
 * helpers inherited from AppTest, waits for texts drawn from the test server's data, then checks
 * views, stored reactions or started intents. The private helpers below read the squad adapter's
 * rows, find a spinner inside a header, and capture what a chart draws by rendering it onto a
 * shadowed Canvas.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import www.aeklinks.com.AppTest;
import www.aeklinks.com.MainActivity;
import www.aeklinks.com.TestMainApplication;
import www.aeklinks.com.R;

/**
 * Robolectric shadows views, loopers, dialogs and canvases in the JVM; openTab, texts, waitFor,
 * toast, server and context are inherited from AppTest.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamTest extends AppTest {

    @Test
    public void statsTabDrawsTheChartsComputedFromTheResultsAndReloadsPerCompetition() {
        // The cast fails with ClassCastException if the stats tab hosts any other fragment type.
        StatisticsFragment stats = (StatisticsFragment) openTab("stats", "Results");
        assertTrue(texts(stats.getView()).containsAll(List.of("2026-27", "All", "Form (points per game)", "Goals per game", "Averages")));
        // 8 games played this season in all competitions: 4 wins, 3 draws, 1 loss
        assertEquals(List.of("Wins", "Draws", "Losses", "4", "3", "1"), drawn(stats, 2));
        // the form chart's "next" arrow scrolls it to its last game
        ViewGroup panel = (ViewGroup) stats.chartsLayout.getChildAt(0);
        // In panel 0 (the form chart), child 1 is the scrolling ChartsLayout and child 0 is its
        // header; the header's second child holds the arrows, and its second child is the one
        // clicked.
        ChartsLayout form = (ChartsLayout) panel.getChildAt(1);
        ((ViewGroup) ((ViewGroup) panel.getChildAt(0)).getChildAt(1)).getChildAt(1).performClick();
        // Advancing the main looper by three seconds lets work posted by the click run before the
        // scroll position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The scrollX > 0 part matters because an unscrolled chart with nothing to scroll would
        // have scrollX == maxScrollX == 0 and pass the equality alone.
        assertTrue(form.getScrollX() > 0 && form.getScrollX() == form.getMaxScrollX());

        // Header 1 holds the competition spinner; the reload after the selection is asynchronous,
        // so the result is polled instead of asserted at once.
        spinner(stats.chartMasterLayout, 1).setSelection(1);
        // league games only: 3 wins, 2 draws, 1 loss
        waitFor(() -> drawn(stats, 2).equals(List.of("Wins", "Draws", "Losses", "3", "2", "1")));
        assertTrue(texts(stats.getView()).containsAll(List.of("2026-27", "League")));
    }

    @Test
    public void standingsShowTheLeagueTableComputedFromTheResults() {
        Fragment standings = openTab("standings", "AEK");
        assertTrue(standings instanceof StandingsFragment);
        List<String> shown = texts(standings.getView());
        // #, team, games, points per row; the own team (own_team_id 1) leads on goal difference
        assertEquals(List.of("1", "AEK", "6", "11"), shown.subList(shown.indexOf("AEK") - 1, shown.indexOf("AEK") + 3));
        assertTrue(shown.containsAll(List.of("PAOK", "Olympiacos")));
    }

    @Test
    public void teamTabListsTheSquadWithTheirStats() {
        Fragment team = openTab("team", "Petros Stathis");
        assertTrue(team instanceof TeamStatsFragment);
        List<String> shown = texts(team.getView());
        assertTrue(shown.containsAll(List.of("Goalkeepers", "GK, age 31", "Apps", "Mins")));
    }

    @Test
    public void likingAPlayerOnHisProfileIsStoredAndCounted() {
        acceptTerms();
        AppConfig.userId = "u42";
        // The count is read from the server before the profile opens, so the check holds whatever
        // number of likes is seeded for player 1.
        int likes = server.stats.likes("1");
        Intent intent = new Intent(context, PlayerInfoStats.class).putExtra("pid", "1").putExtra("season", "");
        PlayerInfoStats profile = Robolectric.buildActivity(PlayerInfoStats.class, intent).setup().get();
        waitFor(() -> texts(profile.getWindow().getDecorView()).contains("Petros Stathis"));
        TextView likesView = profile.findViewById(R.id.likeviews);
        assertEquals("" + likes, likesView.getText().toString());

        // One like must raise the shown count by exactly one, and the server then records reaction
        // "1" for this player and user; the dislike test below sees "2" for a dislike.
        profile.findViewById(R.id.ilikebutton).performClick();
        waitFor(() -> likesView.getText().toString().equals("" + (likes + 1)));
        assertEquals("1", server.stats.reaction("1", "u42"));
    }

    @Test
    public void standingsAndStatsFallBackToTheirCacheWhenTheServerFailsOrOffline() {
        // Standings are opened once while the server is up, so there is cached data for the
        // offline step at the end of the test.
        openTab("standings", "AEK");
        StatisticsFragment stats = (StatisticsFragment) openTab("stats", "Results");
        server.stop();
        // With the server stopped, refreshData fails; the toast is shown and the pie chart still
        // draws the earlier 4-3-1 counts.
        stats.refreshData();
        waitFor(() -> "Error retrieving statistics. Check your internet connection and click refresh to try again".equals(toast()));
        assertEquals(List.of("Wins", "Draws", "Losses", "4", "3", "1"), drawn(stats, 2));

        // Turning wifi off makes standings load without the network; the rows still appear and the
        // activity title gains the " (offline)" suffix.
        TestMainApplication.setWifi(context, false);
        Fragment standings = openTab("standings", "AEK");
        assertTrue(texts(standings.getView()).containsAll(List.of("PAOK", "Olympiacos")));
        assertEquals("Fan Links (offline)", standings.getActivity().getTitle().toString());
    }

    @Test
    public void squadFilterByPositionStaysWhenSortedAndAPlayerOpensHisProfile() {
        TeamStatsFragment team = (TeamStatsFragment) openTab("team", "Petros Stathis");
        // Position spinner item 4 selects forwards; the list puts a section label row before the
        // players, so the wait checks that the label comes first.
        spinner(team.masterLayout, 1).setSelection(4);
        waitFor(() -> squad(team).indexOf("Forwards") == 0);
        assertEquals(List.of("Forwards", "Kostas Georgiou", "Tomas Novak", "Alexis Vlachos"), squad(team));

        // Sort spinner item 1 sorts by goals; once sorted the section label row is gone, which is
        // what the wait detects.
        spinner(team.masterLayout, 2).setSelection(1);
        waitFor(() -> !squad(team).contains("Forwards"));
        // by goals, still forwards only: 4 goals, then the two without a goal by name
        assertEquals(List.of("Kostas Georgiou", "Alexis Vlachos", "Tomas Novak"), squad(team));
        RecyclerView list = team.getView().findViewById(R.id.rvteamplayers);
        waitFor(() -> texts(list).contains("Kostas Georgiou"));
        // The top row after sorting is Kostas Georgiou, so clicking it must start PlayerInfoStats
        // with pid "9" and the season shown on the stats tab.
        list.getChildAt(0).findViewById(R.id.plbox).performClick();
        Intent profile = shadowOf(team.getActivity()).getNextStartedActivity();
        assertEquals(PlayerInfoStats.class.getName(), profile.getComponent().getClassName());
        assertEquals("9", profile.getStringExtra("pid"));
        assertEquals("2026-27", profile.getStringExtra("season"));
    }

    @Test
    public void dislikingALikedPlayerMovesTheVoteAndAnUnknownUserIsRefused() {
        acceptTerms();
        AppConfig.userId = "u42";
        Intent intent = new Intent(context, PlayerInfoStats.class).putExtra("pid", "9").putExtra("season", "");
        PlayerInfoStats profile = Robolectric.buildActivity(PlayerInfoStats.class, intent).setup().get();
        waitFor(() -> texts(profile.getWindow().getDecorView()).contains("Kostas Georgiou"));
        TextView likes = profile.findViewById(R.id.likeviews), dislikes = profile.findViewById(R.id.nolikeviews);
        profile.findViewById(R.id.ilikebutton).performClick();
        // The like moves the count from 25 to 26; the dislike then moves the vote, so dislikes
        // reach 6, likes drop back to 25, and the stored reaction becomes "2".
        waitFor(() -> likes.getText().toString().equals("26"));
        profile.findViewById(R.id.inolikebutton).performClick();
        waitFor(() -> dislikes.getText().toString().equals("6"));
        assertEquals("25", likes.getText().toString());
        assertEquals("2", server.stats.reaction("9", "u42"));

        // An empty userId is refused with a toast, and the like count stays at 25.
        AppConfig.userId = "";
        profile.findViewById(R.id.ilikebutton).performClick();
        waitFor(() -> "Please try again".equals(toast()));
        assertEquals("25", likes.getText().toString());
    }

    @Test
    public void theTeamWelcomeShowsOnlyOnTheFirstVisit() {
        acceptTerms();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onSectionSelected("team");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.teamwelcome), message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Counting the shown dialogs before the second activity starts lets the final check prove
        // that the second visit opened no new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.onSectionSelected("team");
        // The squad must have appeared before counting, so a dialog shown late in the load would
        // still be caught.
        waitFor(() -> texts(again.getWindow().getDecorView()).contains("Petros Stathis"));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** The labels and player names of the squad list. */
    private static List<String> squad(TeamStatsFragment team) {
        RecyclerView list = team.getView().findViewById(R.id.rvteamplayers);
        List<String> names = new ArrayList<>();
        // A null adapter yields an empty list, which lets waitFor poll before the list is built;
        // section labels and players both come from playerName.
        if (list.getAdapter() != null) for (LineupItem row : ((TeamRosterAdapter) list.getAdapter()).items) names.add(row.playerName);
        return names;
    }

    private static Spinner spinner(ViewGroup headers, int index) {
        // Each header is a group whose child 1 is the spinner; index picks the header inside the
        // layout.
        return (Spinner) ((ViewGroup) headers.getChildAt(index)).getChildAt(1);
    }

    /** The texts that the chart of a panel of the stats tab draws. */
    private static List<String> drawn(StatisticsFragment stats, int panel) {
        // Returns an empty list while the panel has not been added yet, so callers can poll it
        // with waitFor.
        if (stats.chartsLayout.getChildCount() <= panel) return List.of();
        ViewGroup chart = (ViewGroup) ((ViewGroup) stats.chartsLayout.getChildAt(panel)).getChildAt(1);
        // The bitmap only backs the canvas; the shadow's text history records each drawText call
        // in order, so for the pie chart the labels come before the counts.
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888));
        // Child 0 of the chart group is the view that does the drawing; draw() runs its onDraw
        // directly without a layout pass.
        chart.getChildAt(0).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) out.add(drawn.getDrawnTextEvent(i).text);
        return out;
    }
}
