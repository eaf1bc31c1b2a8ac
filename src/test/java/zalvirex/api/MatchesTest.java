/*
 * Robolectric tests of the matches tab. Each test opens the tab through the shared test base and
 * taps views found by their visible text. It then checks the screens the taps start, what the test
 * server's fixture store holds, and the toasts shown. withText walks a view tree to find each tap
 * target. The tests cover the form strip, density scaling, the Top Predictors ranking, predicting
 * a game, the full fixture list, the one-prediction rule and offline behaviour.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import www.aeklinks.com.AppTest;
import www.aeklinks.com.R;
import www.aeklinks.com.TestMainApplication;

@RunWith(RobolectricTestRunner.class)
public class MatchesTest extends AppTest {

    /**
     * Depth-first search for the first TextView whose whole text equals the given string. Buttons
     * are included, since Button extends TextView. Children are searched in index order, and null
     * comes back when nothing matches, so a caller's performClick on a missing label fails with a
     * NullPointerException.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    @Test
    public void matchesTabShowsTheFormStripAndOpensTheFullList() {
        Fragment matches = openTab("matches", "Fixtures list");
        assertTrue(matches instanceof FixturesFragment);
        List<String> shown = texts(matches.getView());
        assertTrue(shown.containsAll(List.of("Top Predictors", "Form", "W", "L", "D")));

        withText(matches.getView(), "Fixtures list").performClick();
        // Robolectric records the intent the click tried to start instead of launching it, so the
        // test can check its target class.
        Intent list = shadowOf(matches.getActivity()).getNextStartedActivity();
        assertEquals(FixturesList.class.getName(), list.getComponent().getClassName());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp-hdpi")
    public void formCellsScaleWithTheScreensDensity() {
        Fragment matches = openTab("matches", "Fixtures list");
        // 24 units at 240 dpi, 1.5 times the 160 dpi baseline
        assertEquals(36, withText(matches.getView(), "W").getLayoutParams().width);
    }

    @Test
    public void topPredictorsListsTheRankingComputedFromThePredictions() {
        Fragment matches = openTab("matches", "Top Predictors");
        withText(matches.getView(), "Top Predictors").performClick();
        Intent top = shadowOf(matches.getActivity()).getNextStartedActivity();
        assertEquals(TopPredictors.class.getName(), top.getComponent().getClassName());

        // The recorded intent is built into a real TopPredictors activity and driven through its
        // lifecycle with setup. The ranking loads asynchronously, so the first name is awaited
        // before the others are checked.
        TopPredictors screen = org.robolectric.Robolectric.buildActivity(TopPredictors.class, top).setup().get();
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains("Mitsos21"));
        assertTrue(texts(screen.getWindow().getDecorView()).containsAll(List.of("KitrinoMavro", "Eleni_A")));
    }

    @Test
    public void predictingTheNextGameStoresItAndShowsThePercentages() {
        Fragment matches = openTab("matches", "Draw");
        // The prediction needs the guest user id, which arrives asynchronously, so the tap waits
        // until the id is no longer empty.
        waitFor(() -> !AppConfig.userId.equals(""));
        withText(matches.getView(), "Draw").performClick();
        waitFor(() -> texts(matches.getView()).contains("Your prediction: "));
        assertTrue(toast().startsWith("Thank you for your prediction!"));
        // A draw is stored as "2" for game 109 under this user's id.
        assertEquals("2", server.fixtures.prediction("109", AppConfig.userId));
        // the seed's four predictions of game 109 plus this one: 2 win, 2 draw, 1 lose
        PredictionBar bar = ((MatchBox) matches.getView().findViewById(R.id.mbox)).predictionBar;
        // Each share is a count over five votes: 2 / 5 = 40.0 for win and for draw, and 1 / 5 =
        // 20.0 for loss.
        assertEquals(List.of(40.0, 40.0, 20.0), List.of(bar.winPercent, bar.drawPercent, bar.lossPercent));
        // Once the game is predicted the answer buttons are gone, so no Win label remains.
        assertFalse(texts(matches.getView()).contains("Win"));
    }

    @Test
    public void fullFixtureListShowsEveryGameOfTheSeason() {
        Fragment matches = openTab("matches", "Fixtures list");
        withText(matches.getView(), "Fixtures list").performClick();
        Intent intent = shadowOf(matches.getActivity()).getNextStartedActivity();
        FixturesList list = Robolectric.buildActivity(FixturesList.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.rvflist);
        waitFor(() -> rows.getAdapter() != null);
        // The adapter is set only after the list loads, hence the wait; it then holds twelve rows,
        // one per game.
        assertEquals(12, rows.getAdapter().getItemCount());
        assertTrue(texts(rows).containsAll(List.of("Panathinaikos", "H", "Kifisia")));
    }

    @Test
    public void aSecondPredictionOfTheSameGameIsRefused() {
        Fragment matches = openTab("matches", "Draw");
        waitFor(() -> !AppConfig.userId.equals(""));
        withText(matches.getView(), "Draw").performClick();
        // Win is tapped straight after Draw, while the buttons still show. The server refuses it
        // and the stored answer stays the draw.
        withText(matches.getView(), "Win").performClick();
        waitFor(() -> "Error voting. Please try again".equals(toast()));
        assertEquals("2", server.fixtures.prediction("109", AppConfig.userId));
    }

    @Test
    public void offlineTheCachedFixturesShowButPredictingAndTopPredictorsAskToGoOnline() {
        Fragment matches = openTab("matches", "Draw");
        // Wi-Fi goes off only after the tab has loaded online, so the cache already holds the
        // rows.
        TestMainApplication.setWifi(context, false);
        ((FixturesFragment) matches).loadFixtures(false); // a swipe to refresh
        // the top menu hides while loading and shows again with the rows read from the cache
        waitFor(() -> texts(matches.getView()).containsAll(List.of("Top Predictors", "Form", "Draw")));
        // Offline mode also shows as a suffix on the activity title.
        assertTrue(matches.getActivity().getTitle().toString().endsWith(" (offline)"));
        withText(matches.getView(), "Draw").performClick();
        assertEquals(context.getString(R.string.voteoff_en), toast());
        // An empty value means the offline tap stored no prediction on the server.
        assertEquals("", server.fixtures.prediction("109", AppConfig.userId));

        withText(matches.getView(), "Top Predictors").performClick();
        assertEquals("Please go online to view Top match predictors", toast());
        // Null proves the offline tap started no screen.
        assertNull(shadowOf(matches.getActivity()).getNextStartedActivity());
    }
}
