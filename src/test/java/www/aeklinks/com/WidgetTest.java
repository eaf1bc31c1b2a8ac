/*
 * Tests the next-game home-screen widget under Robolectric's AppWidgetManager shadow. Each test
 * places a widget through addWidget, which runs the configure activity with one theme button. It
 * then reads the widget's rendered views through text() while waitFor lets the update finish. The
 * tests cover the countdown alarm and its service, the tap targets, a refresh after the server's
 * fixtures change, the offline cache and the empty state.
 */
package www.aeklinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTest {

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(context));
    }

    private String text(int widgetId, int viewId) {
        TextView v = widgets().getViewFor(widgetId).findViewById(viewId);
        // Hidden views count as empty text, so a check such as contains(" - ") fails until the
        // view is both filled and visible.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /** Places the widget and picks a theme on its configure screen, as the launcher does. */
    private int addWidget(int themeButton) {
        int id = widgets().createWidget(NextGameWidget.class, R.layout.next_game_widget);
        Activity configure = Robolectric.buildActivity(NextGameWidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        configure.findViewById(themeButton).performClick();
        // The configure screen must end with RESULT_OK after a theme tap. The id returned is the
        // one created above and is used for every later view lookup.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        return id;
    }

    @Test
    public void addedWidgetShowsTheNextGameWithItsCountdownAndOpensTheApp() {
        int id = addWidget(R.id.b_dark);
        assertEquals("dark", NextGameWidgetConfigure.loadWidgetTheme(context, id));
        waitFor(() -> text(id, R.id.nextbottom2).contains(" - "));
        assertTrue(text(id, R.id.infobottom).length() > 0);

        // the one-second alarm starts the countdown service with the game's time
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent of the next scheduled alarm holds the intent that starts the countdown
        // service. Its countdown extra is the kick-off time in milliseconds, so it must lie ahead
        // of now.
        Intent tick = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertTrue(tick.getLongExtra("countdown", 0) > System.currentTimeMillis());
        // startCommand takes flags 0 and start id 1; the second run below uses start id 2.
        Robolectric.buildService(NextGameWidget.UpdateService.class, tick).create().startCommand(0, 1);
        assertTrue(text(id, R.id.wdays).matches("\\d\\d"));
        assertTrue(text(id, R.id.wmins).matches("\\d\\d"));
        // once the kick-off has passed, the countdown stays at zero
        tick.putExtra("countdown", 1000L);
        Robolectric.buildService(NextGameWidget.UpdateService.class, tick).create().startCommand(0, 2);
        assertEquals("00", text(id, R.id.wdays));
        assertEquals("00", text(id, R.id.whours));

        widgets().getViewFor(id).findViewById(R.id.nimageView1).performClick();
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void tapOnTheBodyRefreshesAndOfflineTheCacheShows() {
        int id = addWidget(R.id.b_white);
        waitFor(() -> text(id, R.id.nextbottom2).contains(" - "));
        String first = text(id, R.id.nextbottom2);

        // Adding a result to the current next game makes the server report a different next game,
        // so the refresh from tapping the body must change the line.
        server.fixtures.addResult(server.fixtures.nextGameId(), 2, 1);
        widgets().getViewFor(id).findViewById(R.id.wlayout).performClick();
        waitFor(() -> !text(id, R.id.nextbottom2).equals(first) && text(id, R.id.nextbottom2).contains(" - "));
        String second = text(id, R.id.nextbottom2);

        TestMainApplication.setWifi(context, false);
        // Offline, another result is added, yet the line must stay at the second game: the widget
        // shows its cached value instead of fetching.
        server.fixtures.addResult(server.fixtures.nextGameId(), 0, 0);
        widgets().getViewFor(id).findViewById(R.id.wlayout).performClick();
        waitFor(() -> text(id, R.id.nextbottom2).equals(second));
    }

    @Test
    public void withoutAGameOrCacheItSaysNotAvailable() {
        // Going offline before the widget is placed leaves it with neither a fetched game nor a
        // cached one.
        TestMainApplication.setWifi(context, false);
        int id = addWidget(R.id.b_clear);
        waitFor(() -> text(id, R.id.nexttop2).equals("Next Match: Not Available"));
    }
}
