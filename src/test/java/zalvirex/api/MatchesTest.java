package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import www.aeklinks.com.AppTest;

@RunWith(RobolectricTestRunner.class)
public class MatchesTest extends AppTest {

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
        Intent list = shadowOf(matches.getActivity()).getNextStartedActivity();
        assertEquals(FixturesList.class.getName(), list.getComponent().getClassName());
    }

    @Test
    public void topPredictorsListsTheRankingComputedFromThePredictions() {
        Fragment matches = openTab("matches", "Top Predictors");
        withText(matches.getView(), "Top Predictors").performClick();
        Intent top = shadowOf(matches.getActivity()).getNextStartedActivity();
        assertEquals(TopPredictors.class.getName(), top.getComponent().getClassName());

        TopPredictors screen = org.robolectric.Robolectric.buildActivity(TopPredictors.class, top).setup().get();
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains("Mitsos21"));
        assertTrue(texts(screen.getWindow().getDecorView()).containsAll(List.of("KitrinoMavro", "Eleni_A")));
    }
}
