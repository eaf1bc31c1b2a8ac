package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import www.aeklinks.com.AppTest;
import www.aeklinks.com.MainActivity;
import www.aeklinks.com.R;

@RunWith(RobolectricTestRunner.class)
public class TeamTest extends AppTest {

    /** waitFor with room for the ads SDK, which holds the main thread for seconds at a time under Robolectric. */
    static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                waitFor(condition);
            } catch (AssertionError e) {
            }
        }
        waitFor(condition);
    }

    /** Opens a tab of MainActivity the way the tab strip does and returns its view once it shows the text. */
    static Fragment openTab(String tab, String shown) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("welcometermsaccepted", "accepted_test").putBoolean("whats_new_920", false).putBoolean("teamwelcome_2", false).commit();
        www.aeklinks.com.MainApplication.configure(org.robolectric.RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onSectionSelected(tab);
        Fragment[] f = new Fragment[1];
        await(() -> {
            for (Fragment x : activity.getSupportFragmentManager().getFragments()) {
                if (x.getView() != null && x.isMenuVisible() && texts(x.getView()).contains(shown)) f[0] = x;
            }
            return f[0] != null;
        });
        return f[0];
    }

    @Test
    public void standingsShowTheLeagueTableComputedFromTheResults() {
        Fragment standings = openTab("standings", "AEK");
        assertTrue(standings instanceof StandingsFragment);
        List<String> shown = texts(standings.getView());
        // #, team, games, points per row; the own team (own_team_id 1) leads on goal difference
        assertEquals(List.of("1", "AEK", "6", "11"), shown.subList(shown.indexOf("AEK") - 1, shown.indexOf("AEK") + 3));
        assertTrue(shown.containsAll(List.of("PAOK", "Olympiacos", "Volos")));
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
        AppConfig.currentNickname = "u42";
        int likes = server.stats.likes("1");
        Intent intent = new Intent(context, PlayerInfoStats.class).putExtra("pid", "1").putExtra("season", "");
        PlayerInfoStats profile = Robolectric.buildActivity(PlayerInfoStats.class, intent).setup().get();
        await(() -> texts(profile.getWindow().getDecorView()).contains("Petros Stathis"));
        TextView likesView = profile.findViewById(R.id.likeviews);
        assertEquals("" + likes, likesView.getText().toString());

        profile.findViewById(R.id.ilikebutton).performClick();
        await(() -> likesView.getText().toString().equals("" + (likes + 1)));
        assertEquals("1", server.stats.reaction("1", "u42"));
    }
}
