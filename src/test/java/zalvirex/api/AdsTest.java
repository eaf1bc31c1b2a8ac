/*
 * Robolectric tests check that each screen carrying ads still shows its own content, and that the
 * test server records impressions under the keys "l1", "w1", "b1" and "f1". Each test accepts the
 * terms, builds the activity, then reads the window's texts through shown(), which first moves the
 * main looper one second forward so delayed ad loaders run before each check. Ad fill failures are
 * reached by idling the looper for a minute, or with a real sleep in the chat case. After that the
 * content must still be on screen and the activity must not be finishing.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import www.aeklinks.com.AppTest;
import www.aeklinks.com.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTest {

    /** The screen's texts once the ad loaders' delays (up to a second) have passed. */
    private static java.util.List<String> shown(android.app.Activity a) {
        // idleMainLooper advances the paused looper's clock by the given time and runs every task
        // due by then. Calling shown() inside a waitFor condition therefore moves time forward on
        // each check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return texts(a.getWindow().getDecorView());
    }

    @Test
    public void inListAdsShowInTheWallAndTheLinksWithTheirImpressionRecorded() {
        acceptTerms();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView links = main.findViewById(R.id.rvlinks);
        // The count guard makes sure position 3 exists before the list is scrolled to it.
        waitFor(() -> links.getAdapter() != null && links.getAdapter().getItemCount() > 3);
        links.scrollToPosition(3);
        waitFor(() -> shown(main).contains("Away travel packages"));
        // The list placement counts under "l1". After the switch to the wall tab, the wall's
        // placement counts under "w1".
        waitFor(() -> server.device.impressions("l1") > 0);
        main.goToTab("wall");
        waitFor(() -> shown(main).contains("Official kit 2025"));
        waitFor(() -> server.device.impressions("w1") > 0);
    }

    @Test
    public void searchShowsTheOwnBannerPlacementAndKeepsWorkingWhenAdMobFails() {
        acceptTerms();
        // The query travels in SearchManager.QUERY, the extra a search dispatch fills, so the
        // activity runs the search on start.
        SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class,
                new Intent(context, SearchableActivity.class).putExtra(SearchManager.QUERY, "derby")).setup().get();
        waitFor(() -> shown(search).contains("AEK prepare for the derby against Panathinaikos"));
        waitFor(() -> server.device.impressions("b1") > 0);
        GoAheadAdBPlacement placement = search.findViewById(R.id.adplacementboxview);
        // The own placement is visible independently of the interstitial, whose failure is checked
        // next.
        assertEquals(View.VISIBLE, placement.getVisibility());
        // the interstitial never fills here: its failure leaves the results on screen
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // A minute of looper time covers the interstitial's failed load. The activity must neither
        // finish nor drop the results it already shows.
        assertFalse(search.isFinishing());
        assertTrue(shown(search).contains("AEK prepare for the derby against Panathinaikos"));
    }

    @Test
    public void pollsShowWhileTheirNativeAndInterstitialAdsFail() {
        acceptTerms();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.goToTab("polls");
        waitFor(() -> shown(main).contains("Who was the man of the match against Kifisia?"));
        View nativeAd = main.findViewById(R.id.native_banner_ad_container);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // The check is on the native ad view's parent container, because it is that parent which
        // hides once the ad fails.
        assertEquals(View.GONE, ((View) nativeAd.getParent()).getVisibility());
        // A second poll still on screen shows that the list outlived the failure of both ads.
        assertTrue(shown(main).contains("Which competition should the team focus on this season?"));
    }

    @Test
    public void lineupBuilderShowsTheFieldBannerAndThePlacement() {
        acceptTerms();
        LineupBuild build = Robolectric.buildActivity(LineupBuild.class, new Intent(context, LineupBuild.class)).setup().get();
        waitFor(() -> {
            // The result of shown() is ignored here; it is called only to advance the looper one
            // second per check until both impressions are recorded.
            shown(build);
            return server.device.impressions("f1") > 0 && server.device.impressions("b1") > 0;
        });
        assertFalse(build.isFinishing());
    }

    @Test
    public void chatKeepsItsRowsWhenItsNativeAdRowFails() throws InterruptedException {
        // Writes the member preferences of a logged-in, verified user 10002. commit() stores them
        // synchronously, so the chat sees them when it starts.
        context.getSharedPreferences("app_members", 0).edit().putString("app_uid", "10002").putString("app_nickname", "Dimitris")
                .putString("app_ustatus", "verified").putString("app_utoken", "tok-dimitris").putBoolean("app_uloggedin", true).commit();
        acceptTerms();
        FriendsMessagesChat chat = Robolectric.buildActivity(FriendsMessagesChat.class, new Intent(context, FriendsMessagesChat.class)
                .putExtra("id", 10003L).putExtra("nname", "Eleni").putExtra("uname", "@user10003")).setup().get();
        RecyclerView list = chat.findViewById(R.id.rv);
        waitFor(() -> texts(list).contains("Great, see you there!"));
        // every sixth message brings a native ad row, which AdMob never fills here
        for (int i = 1; i <= 6; i++) {
            // The action name carries the other user's id, which is how the open chat with 10003
            // receives these six messages.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("privatemsg.10003")
                    .putExtra("msg", "Goal " + i).putExtra("msgdate", "2026-12-18 10:00:00"));
        }
        // containsAll does not check order. It only requires the fifth message, the ad row's
        // placeholder text and the sixth message to all be present.
        waitFor(() -> shown(chat).containsAll(java.util.List.of("Goal 5", "Loading ad...", "Goal 6")));
        // the SDK gives up on the ad within a minute of real time: the row then hides its loading text
        Thread.sleep(15000);
        // findViewById on the list returns the first loadingadtext view in it, which belongs to
        // the ad row.
        waitFor(() -> shown(chat).contains("Goal 6") && list.findViewById(R.id.loadingadtext).getVisibility() == View.GONE);
        assertTrue(texts(list).contains("Goal 5"));
        assertFalse(chat.isFinishing());
    }
}
