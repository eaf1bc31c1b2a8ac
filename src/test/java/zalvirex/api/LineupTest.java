/*
 * Robolectric tests of the lineup features: rating a game's players, filtering past games, player
 * rating pages opened from a game or the roster, and building a lineup picture in LineupBuild. The
 * helpers walk the view tree: all() collects views of one type, withText() finds a label, games()
 * picks out game titles, and openGame() separates the open game's rating boxes from result boxes.
 * tap() draws a view before touching it, so coordinates worked out while drawing are in place.
 * fill() taps a field slot and then scrolls the squad dialog until it can tap a free player that
 * fits the slot.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import www.aeklinks.com.AppTest;
import www.aeklinks.com.TestMainApplication;

@RunWith(RobolectricTestRunner.class)
public class LineupTest extends AppTest {

    /**
     * The walk is depth first and adds the root before its children, so the results keep on-screen
     * order and a spinner's index is stable across calls.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    private static View withText(View root, String text) {
        // Returns null when no TextView matches, so a caller's performClick then throws a
        // NullPointerException.
        for (TextView v : all(root, TextView.class)) if (v.getText().toString().equals(text)) return v;
        return null;
    }

    /** The game titles the page shows. */
    private static List<String> games(View root) {
        List<String> out = new ArrayList<>();
        // A title counts as a game when a score of digits, a dash and digits is set off by spaces
        // on both sides, as in "A 2 - 1 B".
        for (String t : texts(root)) if (t.matches(".* \\d+ - \\d+ .*")) out.add(t);
        return out;
    }

    /** The lineup tab's game that is open for rating, and its rating boxes. */
    private static LineupItem openGame(LineupFragment lineup, List<LineupBox> boxes) {
        // boxes is filled as an out parameter with every box not in poll mode, meaning the ones
        // still open for rating. The game returned is the first item whose voteMode is "0".
        for (LineupBox box : all(lineup.getView(), LineupBox.class)) if (!box.pollMode) boxes.add(box);
        for (LineupItem item : lineup.lineupItems) if ("0".equals(item.voteMode)) return item;
        return null;
    }

    private static void choose(Spinner spinner, String option) {
        // There is no break, so the last matching option is the one selected. With no match the
        // selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).toString().equals(option)) spinner.setSelection(i);
    }

    /** Taps a view where it has been drawn, as on a screen. */
    private static void tap(View view, float x, float y) {
        // Drawing into a throwaway bitmap of the view's size runs its draw code first.
        // Bitmap.createBitmap throws if the width or height is 0, so the view must already be laid
        // out.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the click or dialog work that the touch posted, before the caller looks for
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a slot of the field and, in the squad list that opens, the first free player that fits it. */
    private static void fill(LineupBuild build, int slot, boolean goalkeeper) {
        // The slot's x and y on the field view are where the tap lands.
        tap(build.lineupView, build.lineupView.players.get(slot).x, build.lineupView.players.get(slot).y);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_players_list);
        // Each pass scans the attached rows and, if none fits, scrolls down by half the list's
        // height. The loop ends only once a row has been found and tapped.
        for (View row = null; row == null; list.scrollBy(0, list.getHeight() / 2)) {
            for (int i = 0; i < list.getChildCount() && row == null; i++) {
                // The child's adapter position indexes build.players, so the player checked is the
                // one bound to that row.
                LineupItem p = build.players.get(list.getChildAdapterPosition(list.getChildAt(i)));
                // A player fits when the type is "player", the status is empty, inUse is "0", and
                // whether playerInfo contains GK equals the goalkeeper flag.
                if (p.type.equals("player") && p.status.isEmpty() && p.inUse.equals("0") && p.playerInfo.contains("GK") == goalkeeper) row = list.getChildAt(i);
            }
            // The tap lands 10 px in from the row's left edge at its vertical centre, in the
            // list's coordinates.
            if (row != null) tap(list, row.getLeft() + 10, row.getTop() + row.getHeight() / 2f);
        }
    }

    @Test
    public void ratingEveryPlayerStoresTheRatingsAndShowsTheAverages() throws Exception {
        LineupFragment lineup = (LineupFragment) openTab("lineup", "Submit");
        List<LineupBox> boxes = new ArrayList<>();
        LineupItem game = openGame(lineup, boxes);
        // The open game has exactly one rating box per player.
        assertEquals(game.players.length(), boxes.size());
        for (LineupBox box : boxes) box.valueButton8.performClick();
        // Each box keeps its last choice, so the first player ends at 6 and all others at 8.
        boxes.get(0).valueButton6.performClick();
        withText(lineup.getView(), "Submit").performClick();

        // After a successful submit the rating form gives way to the results view, which shows
        // Season.
        waitFor(() -> !texts(lineup.getView()).contains("Submit") && texts(lineup.getView()).contains("Season"));
        assertTrue(toast().startsWith("Thank you for rating the players"));
        String first = game.players.getJSONObject(0).getString("id");
        assertEquals(6, (int) server.lineup.ratings(game.nid, AppConfig.userId).get(first));
        assertEquals(game.players.length(), server.lineup.ratings(game.nid, AppConfig.userId).size());
        LineupBox shown = all(lineup.getView(), LineupBox.class).get(0);
        // The box shows the server's average with one decimal in Locale.ROOT. For example, a
        // single 6 is shown as "6.0".
        assertEquals(String.format(Locale.ROOT, "%.1f", server.lineup.average(game.nid, first)), shown.averageText.getText().toString());
    }

    @Test
    public void filtersShowTheGamesOfTheChosenCompetitionAndOpponent() {
        LineupFragment lineup = (LineupFragment) openTab("lineup", "Opponent");
        // Unfiltered, the list includes a cup game that the League filter must remove.
        assertTrue(games(lineup.getView()).contains("AEK 2 - 2 Fiorentina"));
        // Spinner 1 is the competition filter and spinner 2 the opponent filter, by their order in
        // the view tree.
        choose(all(lineup.getView(), Spinner.class).get(1), "League");
        waitFor(() -> !games(lineup.getView()).isEmpty() && !games(lineup.getView()).contains("AEK 2 - 2 Fiorentina"));
        choose(all(lineup.getView(), Spinner.class).get(2), "Olympiacos");

        waitFor(() -> games(lineup.getView()).size() == 2);
        // Both games against the chosen opponent appear in this order, and the spinners keep the
        // chosen values.
        assertEquals(List.of("Olympiacos 1 - 1 AEK", "AEK 2 - 1 Olympiacos"), games(lineup.getView()));
        List<Spinner> spinners = all(lineup.getView(), Spinner.class);
        assertEquals("League", spinners.get(1).getSelectedItem().toString());
        assertEquals("Olympiacos", spinners.get(2).getSelectedItem().toString());
    }

    @Test
    public void aPlayersRatingsOpenFromARatedGameAndFromTheRoster() {
        LineupFragment lineup = (LineupFragment) openTab("lineup", "Opponent");
        LineupBox box = null;
        // The first box in poll mode belongs to an already rated game and opens that player's
        // ratings.
        for (LineupBox b : all(lineup.getView(), LineupBox.class)) if (b.pollMode && box == null) box = b;
        box.performClick();
        Intent intent = shadowOf(lineup.getActivity()).getNextStartedActivity();
        assertEquals(PlayerInfo.class.getName(), intent.getComponent().getClassName());
        PlayerInfo info = Robolectric.buildActivity(PlayerInfo.class, intent).setup().get();
        String name = box.playerNameText.getText().toString();
        waitFor(() -> texts(info.getWindow().getDecorView()).contains(name));
        assertEquals(box.averageText.getText().toString(), info.avgText.getText().toString());
        // On a game's page the vote count is shown and the season statistics are hidden.
        assertEquals("4 votes", info.votesText.getText().toString());
        assertEquals(View.GONE, info.statsLayout.getVisibility());

        Fragment team = openTab("team", "Petros Stathis");
        // The roster row's average is found two parents up from the player's name label.
        TextView rosterAverage = ((View) withText(team.getView(), "Petros Stathis").getParent().getParent()).findViewById(R.id.lineup_avg);
        rosterAverage.performClick();
        PlayerInfo season = Robolectric.buildActivity(PlayerInfo.class, shadowOf(team.getActivity()).getNextStartedActivity()).setup().get();
        waitFor(() -> texts(season.getWindow().getDecorView()).contains("Petros Stathis"));
        assertTrue(texts(season.getWindow().getDecorView()).contains("Season 2026-27"));
        assertEquals(View.VISIBLE, season.statsLayout.getVisibility());
        // the roster's average counts what the page it opens shows: the league's rated games
        assertEquals(rosterAverage.getText().toString(), season.avgText.getText().toString());
    }

    @Test
    public void builtLineupIsSavedAsAPictureForTheCaller() {
        acceptTerms();
        Intent intent = new Intent(context, LineupBuild.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        LineupBuild build = Robolectric.buildActivity(LineupBuild.class, intent).setup().get();
        waitFor(() -> build.players != null && !build.players.isEmpty());
        build.formationButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("Formation: 4-3-3", build.formationButton.getText().toString());
        // Slot 0 is filled with a goalkeeper and slots 1 to 10 with outfield players.
        for (int slot = 0; slot < 11; slot++) fill(build, slot, slot == 0);
        build.saveButton.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(build).getResultCode());
        String path = shadowOf(build).getResultIntent().getStringExtra("lineuppath");
        // Saving returns RESULT_OK with the picture's file path, and the saved picture decodes to
        // 800 px wide.
        assertEquals(800, BitmapFactory.decodeFile(path).getWidth());
    }

    @Test
    public void submitIsRefusedUntilAllAreRatedAndWhenTheServerRefuses() throws Exception {
        LineupFragment lineup = (LineupFragment) openTab("lineup", "Submit");
        List<LineupBox> boxes = new ArrayList<>();
        LineupItem game = openGame(lineup, boxes);
        // Every box except the first gets a 7, so submitting must be refused for the unrated one.
        for (LineupBox box : boxes.subList(1, boxes.size())) box.valueButton7.performClick();
        withText(lineup.getView(), "Submit").performClick();
        assertEquals("Please rate the coach's and all players performance within this match", toast());

        // the same user rates the game from another device first
        StringBuilder rates = new StringBuilder();
        // prates lists "id|rating" pairs separated by commas. For player ids 11 and 12 it reads
        // "11|5,12|5".
        for (int i = 0; i < game.players.length(); i++) rates.append(i == 0 ? "" : ",").append(game.players.getJSONObject(i).getString("id")).append("|5");
        HttpURLConnection other = (HttpURLConnection) new URL(server.baseUrl() + "mobile_json_nextgame_lineup_answer.aspx").openConnection();
        other.setDoOutput(true);
        // Posting as the same user straight to the endpoint stores all-5 ratings, so the app's own
        // submit afterwards is refused by the server.
        other.getOutputStream().write(("nid=" + game.nid + "&prates=" + rates + "&uid=" + AppConfig.userId).getBytes());
        assertEquals("ok", new String(other.getInputStream().readAllBytes()));
        boxes.get(0).valueButton9.performClick();
        withText(lineup.getView(), "Submit").performClick();
        waitFor(() -> "Error voting. Please try again".equals(toast()));
        // The refused submit leaves the ratings from the direct post untouched.
        assertTrue(server.lineup.ratings(game.nid, AppConfig.userId).values().stream().allMatch(r -> r == 5));
    }

    @Test
    public void offlineTheTabShowsTheCachedGamesAndNeitherVotesNorOpensPlayers() {
        // The first, online, open fills the cache that the offline open reads.
        openTab("lineup", "Submit");
        TestMainApplication.setWifi(context, false);
        LineupFragment lineup = (LineupFragment) openTab("lineup", "Submit");
        // Offline, the activity title ends in "(offline)".
        assertTrue(lineup.getActivity().getTitle().toString().endsWith("(offline)"));
        List<LineupBox> boxes = new ArrayList<>();
        LineupItem game = openGame(lineup, boxes);
        for (LineupBox box : boxes) box.valueButton7.performClick();
        withText(lineup.getView(), "Submit").performClick();
        // Voting offline shows the voteoff_en string, and nothing reaches the server.
        assertEquals(lineup.getString(R.string.voteoff_en), toast());
        assertTrue(server.lineup.ratings(game.nid, AppConfig.userId).isEmpty());

        // Offline, result boxes only toast and start no player page.
        for (LineupBox b : all(lineup.getView(), LineupBox.class)) if (b.pollMode) b.performClick();
        assertEquals("Please go online to view RateLineup votes", toast());
        assertNull(shadowOf(lineup.getActivity()).getNextStartedActivity());
    }

    @Test
    public void builderRefusesAGoalkeeperOutOfGoalAndAnIncompleteLineup() {
        acceptTerms();
        LineupBuild build = Robolectric.buildActivity(LineupBuild.class, new Intent(context, LineupBuild.class)).setup().get();
        waitFor(() -> build.players != null && !build.players.isEmpty());
        fill(build, 0, true);
        assertTrue(build.lineupView.players.get(0).filled);
        // A goalkeeper is accepted in slot 0 but refused in slot 1, which stays empty. fill still
        // ends, because a fitting row was found and tapped.
        fill(build, 1, true);
        assertEquals("You cannot use a Goalkeeper in this position", toast());
        assertFalse(build.lineupView.players.get(1).filled);

        // Deleting clears the filled slot, and the formation stays at the default 4-4-2.
        build.deleteButton.performClick();
        assertFalse(build.lineupView.players.get(0).filled);
        assertEquals("Formation: 4-4-2", build.formationButton.getText().toString());
        // Saving with empty slots is refused with a toast, and the builder stays open.
        build.saveButton.performClick();
        assertEquals("Please fill all positions with players", toast());
        assertFalse(build.isFinishing());
    }
}
