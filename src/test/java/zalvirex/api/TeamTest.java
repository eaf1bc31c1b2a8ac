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
import www.aeklinks.com.R;

@RunWith(RobolectricTestRunner.class)
public class TeamTest extends AppTest {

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
        waitFor(() -> texts(profile.getWindow().getDecorView()).contains("Petros Stathis"));
        TextView likesView = profile.findViewById(R.id.likeviews);
        assertEquals("" + likes, likesView.getText().toString());

        profile.findViewById(R.id.ilikebutton).performClick();
        waitFor(() -> likesView.getText().toString().equals("" + (likes + 1)));
        assertEquals("1", server.stats.reaction("1", "u42"));
    }
}
