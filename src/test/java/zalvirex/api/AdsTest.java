package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import android.support.v7.widget.RecyclerView;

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
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return texts(a.getWindow().getDecorView());
    }

    @Test
    public void inListAdsShowInTheWallAndTheLinksWithTheirImpressionRecorded() {
        acceptTerms();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.rvlinks)).getAdapter().getItemCount() > 3);
        ((RecyclerView) main.findViewById(R.id.rvlinks)).scrollToPosition(3);
        waitFor(() -> shown(main).contains("Away travel packages"));
        waitFor(() -> server.device.impressions("l1") > 0);
        main.goToTab("wall");
        waitFor(() -> shown(main).contains("Official kit 2025"));
        waitFor(() -> server.device.impressions("w1") > 0);
    }
}
