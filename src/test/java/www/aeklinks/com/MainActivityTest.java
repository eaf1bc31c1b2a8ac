package www.aeklinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import zalvirex.api.AppConfig;
import zalvirex.api.LatestLinksFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void launchShowsNineTabsWithLinksFirst() {
        acceptTerms();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> tabs = texts(activity.tabs);
        assertEquals(List.of("Links", "Wall", "Polls", "Lineup", "Matches", "Statistics", "Standings", "Team", "Videos"), tabs);
        assertEquals(0, activity.pager.getCurrentItem());
        assertTrue(activity.tabFragment(0) instanceof LatestLinksFragment);
    }

    @Test
    public void acceptingTheTermsStoresThemAndStartUpGoesOn() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent welcomeIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), welcomeIntent.getComponent().getClassName());

        Welcome welcome = Robolectric.buildActivity(Welcome.class, welcomeIntent).setup().get();
        welcome.findViewById(R.id.termsagree).performClick();
        welcome.findViewById(R.id.buttonNext).performClick();
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("welcometermsaccepted", "").startsWith("accepted_"));

        shadowOf(main.get()).receiveResult(welcomeIntent, Activity.RESULT_OK, null);
        assertFalse(main.get().isFinishing());
        waitFor(() -> !AppConfig.currentNickname.equals(""));
    }

    @Test
    public void leavingTheTermsFinishesTheApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent welcomeIntent = shadowOf(main.get()).getNextStartedActivity();
        Welcome welcome = Robolectric.buildActivity(Welcome.class, welcomeIntent).setup().get();
        welcome.findViewById(R.id.buttonExit).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(welcome).getResultCode());
        shadowOf(main.get()).receiveResult(welcomeIntent, Activity.RESULT_CANCELED, null);
        assertTrue(main.get().isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("welcometermsaccepted", ""));
    }

    @Test
    public void guestIdentityComesFromTheServerAndIsStored() {
        acceptTerms();
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences members = context.getSharedPreferences("app_members", 0);
        waitFor(() -> members.getString("app_uid", "").length() > 0);
        String uid = members.getString("app_uid", "");
        assertEquals(uid, AppConfig.currentNickname);
        assertEquals("guest", members.getString("app_ustatus", ""));
        assertTrue(server.accounts.tokenOk(uid, members.getString("app_utoken", "")));
    }

    @Test
    public void fragmentExtraSelectsItsTab() {
        acceptTerms();
        Intent intent = new Intent(context, MainActivity.class).putExtra("fragment", "wall");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals(1, main.get().pager.getCurrentItem());

        main.newIntent(new Intent(context, MainActivity.class).putExtra("fragment", "polls"));
        assertEquals(2, main.get().pager.getCurrentItem());
    }
}
