/*
 * Drives MainActivity under Robolectric against the server that AppTest starts for each test. Most
 * tests call acceptTerms first so that launch skips the terms screen; the terms tests instead
 * capture the Welcome intent and feed its result back by hand. Checks read visible tab texts,
 * pager positions, stored preferences and started intents. waitFor covers results that depend on a
 * background call to the server.
 */
package www.aeklinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import zalvirex.api.AppConfig;
import zalvirex.api.LatestLinksFragment;
import zalvirex.api.User_Help;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void launchShowsNineTabsWithLinksFirst() {
        acceptTerms();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // texts collects only visible, non-empty TextViews in tree order, so this compares the tab
        // titles in the order the strip shows them.
        List<String> tabs = texts(activity.tabs);
        assertEquals(List.of("Links", "Wall", "Polls", "Lineup", "Matches", "Statistics", "Standings", "Team", "Videos"), tabs);
        assertEquals(0, activity.pager.getCurrentItem());
        assertTrue(activity.tabFragment(0) instanceof LatestLinksFragment);
    }

    @Test
    public void acceptingTheTermsStoresThemAndStartUpGoesOn() {
        // Without acceptTerms the stored acceptance is empty, so MainActivity opens Welcome first,
        // and the next started activity is that intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent welcomeIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), welcomeIntent.getComponent().getClassName());

        // Welcome is built from the captured intent, so its result can be sent back to
        // MainActivity with that same intent.
        Welcome welcome = Robolectric.buildActivity(Welcome.class, welcomeIntent).setup().get();
        // Next without the agreement ticked accepts nothing
        welcome.findViewById(R.id.buttonNext).performClick();
        assertFalse(welcome.isFinishing());
        // "" is the getString default, so this asserts that nothing was stored for the key.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("welcometermsaccepted", ""));

        welcome.findViewById(R.id.termsagree).performClick();
        welcome.findViewById(R.id.buttonNext).performClick();
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        // Only the prefix is checked: the stored value is accepted_ followed by more text, just as
        // acceptTerms writes accepted_test.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("welcometermsaccepted", "").startsWith("accepted_"));

        // receiveResult delivers the result to MainActivity as if Welcome had returned, which lets
        // start-up continue.
        shadowOf(main.get()).receiveResult(welcomeIntent, Activity.RESULT_OK, null);
        assertFalse(main.get().isFinishing());
        // The user id is filled in later by a request to the server, so the test waits for it
        // instead of asserting at once.
        waitFor(() -> !AppConfig.userId.equals(""));
    }

    @Test
    public void leavingTheTermsFinishesTheApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent welcomeIntent = shadowOf(main.get()).getNextStartedActivity();
        Welcome welcome = Robolectric.buildActivity(Welcome.class, welcomeIntent).setup().get();
        welcome.findViewById(R.id.buttonExit).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(welcome).getResultCode());
        shadowOf(main.get()).receiveResult(welcomeIntent, Activity.RESULT_CANCELED, null);
        // A cancelled result from Welcome makes MainActivity finish, and the empty preference
        // shows that leaving stored no acceptance.
        assertTrue(main.get().isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("welcometermsaccepted", ""));
    }

    @Test
    public void guestIdentityComesFromTheServerAndIsStored() {
        acceptTerms();
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences members = context.getSharedPreferences("app_members", 0);
        // app_uid is written by the background guest sign-up, so the test waits until it is
        // non-empty.
        waitFor(() -> members.getString("app_uid", "").length() > 0);
        String uid = members.getString("app_uid", "");
        assertEquals(uid, AppConfig.userId);
        assertEquals("guest", members.getString("app_ustatus", ""));
        // tokenOk confirms that the token stored on the device is the one the server issued for
        // that uid.
        assertTrue(server.accounts.tokenOk(uid, members.getString("app_utoken", "")));
    }

    @Test
    public void fragmentExtraSelectsItsTab() {
        acceptTerms();
        Intent intent = new Intent(context, MainActivity.class).putExtra("fragment", "wall");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // "wall" selects index 1, which matches Wall's second place in the tab order of the first
        // test.
        assertEquals(1, main.get().pager.getCurrentItem());

        // newIntent reaches the already running activity through onNewIntent, and the pager moves
        // to index 2 (Polls) without a new launch.
        main.newIntent(new Intent(context, MainActivity.class).putExtra("fragment", "polls"));
        assertEquals(2, main.get().pager.getCurrentItem());
    }

    @Test
    public void navigationMenuSwipedInFromTheLeftEdgeOpensAnItemsScreen() {
        acceptTerms();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        long t = SystemClock.uptimeMillis();
        // The drag starts at x = 2 px, inside DrawerLayout's left edge zone, which is what lets it
        // open the drawer.
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 400, 0));
        // Moves in 40 px steps to x = 600, each timed at t + x/4 (10 ms apart), so the gesture is
        // a quick rightward swipe.
        for (int x = 40; x <= 600; x += 40) drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + x / 4, MotionEvent.ACTION_MOVE, x, 400, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, 600, 400, 0));
        // Advancing the looper clock by one second lets the drawer's settle animation finish
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        View menu = main.findViewById(R.id.navmenu);
        assertTrue(texts(menu).containsAll(List.of("Find users", "Dark mode", "Help", "Clear app data")));
        ((View) find((ViewGroup) menu, TextView.class, "Help").getParent()).performClick();
        assertEquals(User_Help.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
