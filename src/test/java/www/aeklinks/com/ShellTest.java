/*
 * Robolectric tests of the app's shell screens: offline banner, rate prompt, crash report, tour
 * tip, help and legal pages, dark mode, settings and data clearing. Most tests accept the terms or
 * write preferences first, then launch MainActivity and click menu items. follow() takes the
 * intents the caller started, drops those for other screens and builds the wanted screen from its
 * intent, so a test moves from screen to screen as a user would. backdrop and drawnContrast check
 * dark-mode colours: the first finds the colour behind a view, the second renders the window and
 * measures text contrast.
 */
package www.aeklinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalvirex.api.AppConfig;
import zalvirex.api.CrashReporter;
import zalvirex.api.DarkModeActivity;
import zalvirex.api.ErrorActivity;
import zalvirex.api.SaveNots;
import zalvirex.api.TourTipLayout;
import zalvirex.api.TourTipManager;
import zalvirex.api.User_Help;
import zalvirex.api.User_TermsPolicy;
import zalvirex.api.User_Whatsnew;

/** The app shell: offline mode, rate prompt, crash report, tour tips, pages, dark mode, settings, clear data. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest extends AppTest {

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static RecyclerView links(MainActivity main) {
        // tabFragment(0) is the links tab. Its view must already exist, since a null getView()
        // makes this throw.
        return (RecyclerView) main.tabFragment(0).getView().findViewById(R.id.rvlinks);
    }

    /** Runs a started activity with the intent the caller sent. */
    private static <T extends Activity> T follow(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // Intents for other screens are taken and dropped. If none matches, the loop ends on null
        // and the assert fails, naming the screen.
        while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(caller).getNextStartedActivity();
        }
        assertNotNull(type.getSimpleName() + " not started", intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void offlineTheLinksShowTheirCacheAndReloadWhenTheConnectionReturns() {
        acceptTerms();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> links(first.get()).getAdapter() != null && links(first.get()).getAdapter().getItemCount() > 0);
        int rows = links(first.get()).getAdapter().getItemCount();
        // The first activity is torn down so that the offline launch below starts fresh and can
        // only show what was cached.
        first.pause().stop().destroy();

        TestMainApplication.setWifi(context, false);
        MainActivity main = launch();
        // The offline list must show exactly as many rows as were cached while online.
        waitFor(() -> links(main).getAdapter() != null && links(main).getAdapter().getItemCount() == rows);
        TextView banner = main.tabFragment(0).getView().findViewById(R.id.offlinetext);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().startsWith("Offline mode, last updated: "));
        assertTrue(main.getTitle().toString().endsWith("(offline)"));

        TestMainApplication.setWifi(context, true);
        // The connectivity broadcast tells the app the network is back; the banner must then hide
        // and the title lose its offline suffix.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        waitFor(() -> banner.getVisibility() == View.GONE);
        assertEquals(context.getString(R.string.app_name), main.getTitle().toString());
    }

    @Test
    public void theRatePromptShowsAtTheThirtiethLaunchAndOpensTheStorePage() {
        acceptTerms();
        // launch_count starts at 28. The first launch is expected to bring it to 29 with no
        // prompt, and the second to 30 with the prompt showing.
        context.getSharedPreferences("appraterforstore", 0).edit().putLong("launch_count", 28).commit();
        launch();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        MainActivity main = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the store intent has been started by the time
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        // Choosing to rate also sets dontshowagain, so the prompt is not offered again.
        assertTrue(context.getSharedPreferences("appraterforstore", 0).getBoolean("dontshowagain", false));
    }

    @Test
    @SuppressWarnings("removal")
    public void aCrashShowsTheErrorScreenWhichSendsTheReport() {
        acceptTerms();
        MainActivity main = launch();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashReporter);
        // CrashReporter ends the process after starting the error screen: keep this JVM alive
        SecurityManager old = System.getSecurityManager();
        // checkPermission is overridden empty so that only exit is refused. The SecurityException
        // thrown on exit then unwinds out of uncaughtException.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            // fail() is reached only if the handler returned without trying to exit.
            fail();
        } catch (SecurityException exited) {
        } finally {
            // The old manager is restored in finally, so later tests run without the exit block.
            System.setSecurityManager(old);
        }
        assertTrue(main.isFinishing());
        // The error screen must have been started by the handler before it tried to exit.
        ErrorActivity error = follow(main, ErrorActivity.class);
        assertTrue(texts(error.getWindow().getDecorView()).contains(context.getString(R.string.app_name)));
        ((EditText) error.findViewById(R.id.erroremail)).setText("fan@mail.example");
        // senderror sends the report with the entered email, and the screen is expected to finish
        // after a thank-you toast.
        error.senderror(null);
        waitFor(error::isFinishing);
        assertEquals("Thank you for reporting the error to Bluefield Software", ShadowToast.getTextOfLatestToast());
        // The report separates its sections with <br> breaks: the cause with the exception class
        // and message comes first, and the email comes last.
        String report = server.device.errorReports().get(0);
        assertTrue(report.startsWith("************ CAUSE OF ERROR ************<br><br>java.lang.IllegalStateException: boom"));
        assertTrue(report.endsWith("************ EMAIL ************<br><br>fan@mail.example"));
    }

    @Test
    public void aFailedCrashReportKeepsTheErrorScreenOpen() {
        // The error screen is built straight from an intent carrying its extras, with no crash
        // behind it.
        Intent intent = new Intent(context, ErrorActivity.class).putExtra("error", "boom")
                .putExtra("appurl", "http://help.example/").putExtra("appname", "x").putExtra("teamselector", "t");
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        System.setProperty("http.proxyPort", "9"); // the maker's site can't be reached
        error.senderror(null);
        // The progress dialog closing marks the end of the send; after the failure the screen
        // stays open and the server holds no report.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(error.isFinishing());
        assertTrue(server.device.errorReports().isEmpty());
    }

    @Test
    public void theTourTipsShowOverTheLinksAfterTheTermsAreAccepted() {
        // the manager is a process-wide singleton: a tip of an earlier test would still be showing
        ReflectionHelpers.setStaticField(TourTipManager.class, "instance", null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent welcome = shadowOf(main.get()).getNextStartedActivity();
        // Returning RESULT_OK for the welcome screen is what accepts the terms here; the first
        // tour tip is then expected to show as a popup.
        shadowOf(main.get()).receiveResult(welcome, Activity.RESULT_OK, null);
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        assertTrue(tip.getContentView() instanceof TourTipLayout);
        // Tapping the tip's content dismisses it.
        tip.getContentView().performClick();
        assertFalse(tip.isShowing());
    }

    @Test
    public void whatsNewShowsOncePerVersion() {
        // With this acceptance value saved and the config reloaded, the first launch is expected
        // to open the what's-new page and the second launch not to.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("welcometermsaccepted", "accepted_1").commit();
        MainApplication.configure(context);
        MainActivity main = launch();
        User_Whatsnew page = follow(main, User_Whatsnew.class);
        assertEquals("Fan Links What's New", page.getSupportActionBar().getTitle());
        WebView web = page.findViewById(R.id.webviewhelp);
        assertEquals("https://help.appmaker.example/appsv7/whatsnew.aspx?team=" + AppConfig.teamCode + "&os=android", shadowOf(web).getLastLoadedUrl());

        MainActivity again = launch();
        Intent next;
        // Every intent the second launch started is drained, and none of them may be for the
        // what's-new page.
        while ((next = shadowOf(again).getNextStartedActivity()) != null) {
            assertFalse(next.getComponent().getClassName().equals(User_Whatsnew.class.getName()));
        }
    }

    @Test
    public void helpOpensFromTheMenu() {
        acceptTerms();
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_help);
        User_Help help = follow(main, User_Help.class);
        assertEquals("Fan Links (Help)", help.getSupportActionBar().getTitle());
        WebView web = help.findViewById(R.id.webviewhelp);
        assertEquals("https://help.example/appsv7/?team=" + AppConfig.teamCode + "&os=android", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void termsAndPrivacyLoadTheMakersPages() {
        acceptTerms();
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_terms);
        User_TermsPolicy terms = follow(main, User_TermsPolicy.class);
        TextView text = terms.findViewById(R.id.usertermsandconditions);
        waitFor(() -> text.getText().length() > 0);
        assertTrue(text.getText().toString().startsWith("Terms of use"));

        // Switching applang to gr and configuring again makes the privacy page load in Greek. The
        // terms screen opened earlier stays alive until its OK button finishes it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("applang", "gr").commit();
        MainApplication.configure(context);
        shadowOf(main).clickMenuItem(R.id.action_privacy);
        TextView privacy = follow(main, User_TermsPolicy.class).findViewById(R.id.usertermsandconditions);
        waitFor(() -> privacy.getText().length() > 0);
        assertTrue(privacy.getText().toString().startsWith("Πολιτική απορρήτου"));
        terms.findViewById(R.id.termsokbutton).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void darkModeSavedOnTurnsTheAppDark() {
        acceptTerms();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_darkmode);
        // The intent is only peeked, so follow() can still take it, and the same intent is handed
        // back later with the result.
        Intent sent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        DarkModeActivity dark = follow(main.get(), DarkModeActivity.class);
        ((android.widget.CompoundButton) dark.findViewById(R.id.switch2)).setChecked(true);
        dark.findViewById(R.id.notsok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dark).getResultCode());
        // Switching dark mode on is stored as night_mode_type 1; the scheduled mode, 2, is tested
        // below.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("night_mode_type", 0));

        // Delivering the result to the main screen is expected to set nightMode and repaint the
        // links toolbar and the tabs in the dark sub-colour.
        shadowOf(main.get()).receiveResult(sent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        View toolbar = main.get().tabFragment(0).getView().findViewById(R.id.newslinkstoolbar);
        assertTrue(AppConfig.nightMode);
        assertEquals(context.getColor(R.color.darkthemesub), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(context.getColor(R.color.darkthemesub), ((ColorDrawable) main.get().tabs.getBackground()).getColor());
    }

    /** The colour of the first opaque background at or above a view: what shows behind it. */
    private static int backdrop(View view) {
        // The loop has no stop of its own: it relies on some ancestor having a colour background
        // before the parent chain leaves the views.
        for (View v = view; ; v = (View) v.getParent()) {
            // Fully transparent colour drawables are passed over, since nothing of them shows.
            if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getAlpha() > 0) return ((ColorDrawable) v.getBackground()).getColor();
        }
    }

    /** The contrast ratio, as drawn, between the commonest colour in the box of a view's text and the pixel there that stands out most from it. */
    private static double drawnContrast(TextView view) {
        View root = view.getRootView();
        // The whole window is drawn into a bitmap; the native graphics mode on the calling test
        // gives it real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The sampled box is centred on the text area and spans the measured text width and one
        // text size in height.
        int halfWidth = (int) view.getPaint().measureText(view.getText().toString()) / 2, halfHeight = (int) view.getTextSize() / 2;
        // the middle of the text's area, inside the padding
        int cx = at[0] + (view.getTotalPaddingLeft() + view.getWidth() - view.getTotalPaddingRight()) / 2;
        int cy = at[1] + (view.getTotalPaddingTop() + view.getHeight() - view.getTotalPaddingBottom()) / 2;
        Map<Integer, Integer> counts = new HashMap<>();
        // Each pixel colour in the box is counted; the commonest one is taken as the colour behind
        // the text.
        for (int x = cx - halfWidth; x <= cx + halfWidth; x++)
            for (int y = cy - halfHeight; y <= cy + halfHeight; y++) counts.merge(shot.getPixel(x, y), 1, Integer::sum);
        double behind = Color.luminance(Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey()), most = 1;
        for (int pixel : counts.keySet()) {
            double l = Color.luminance(pixel);
            // The ratio puts the lighter luminance over the darker, each plus 0.05. For example,
            // white on black gives 1.05 / 0.05 = 21. Starting at 1 means a box of a single colour
            // scores 1.
            most = Math.max(most, (Math.max(l, behind) + 0.05) / (Math.min(l, behind) + 0.05));
        }
        return most;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void inDarkModeTheTabsLieOnTheDarkBackdropAndTheWallsLikeCountAndTheNotificationsOkLabelStandOut() {
        acceptTerms();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("night_mode_type", 1).commit();
        MainActivity main = launch();
        RecyclerView links = links(main);
        waitFor(() -> links.getAdapter() != null && links.getAdapter().getItemCount() > 0);
        // The list is given a 1080x1920 size and laid out so that its rows exist for find to
        // search.
        links.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        links.layout(0, 0, 1080, 1920);
        assertEquals(context.getColor(R.color.darkthememain), backdrop(find(links, TextView.class, "Today")));

        main.goToTab("wall");
        RecyclerView posts = main.tabFragment(1).getView().findViewById(R.id.rvwallposts);
        waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() > 1);
        assertEquals(context.getColor(R.color.darkthememain), backdrop(posts));
        // The wall's like count must reach a contrast of more than 3, and the OK label of the
        // notification dialog more than 4.5.
        assertTrue(drawnContrast(posts.findViewById(R.id.likeviews)) > 3);

        Fragment team = openTab("team", "Goalkeepers");
        assertEquals(context.getColor(R.color.darkthememain), backdrop(find((ViewGroup) team.getView(), TextView.class, "Goalkeepers")));

        SaveNots nots = Robolectric.buildActivity(SaveNots.class).setup().visible().get();
        assertTrue(drawnContrast(nots.findViewById(R.id.notsok)) > 4.5);
    }

    @Test
    public void scheduledDarkModeFollowsTheClock() {
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A window from one hour before now to one hour after puts now inside it, so night mode
        // turns on. Moving the window to one to two hours ahead turns it off.
        prefs.edit().putInt("night_mode_type", 2).putString("night_mode_schedule_start_time", hm.format(new Date(now - 3600000)))
                .putString("night_mode_schedule_end_time", hm.format(new Date(now + 3600000))).commit();
        MainApplication.updateNightMode(context);
        assertTrue(AppConfig.nightMode);
        prefs.edit().putString("night_mode_schedule_start_time", hm.format(new Date(now + 3600000)))
                .putString("night_mode_schedule_end_time", hm.format(new Date(now + 7200000))).commit();
        MainApplication.updateNightMode(context);
        assertFalse(AppConfig.nightMode);
    }

    @Test
    public void settingsReachTheFieldsTheScreensRead() {
        acceptTerms();
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsFragment fragment = (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        System.gc(); // the settings keep their change listener only weakly
        ((ListPreference) fragment.findPreference("applang")).setValue("gr");
        ((ListPreference) fragment.findPreference("openlinksin")).setValue("external");
        ((ListPreference) fragment.findPreference("applinksdisplay")).setValue("20");
        ((ListPreference) fragment.findPreference("linkslistdisplaytypeview")).setValue("2");
        // Each list preference's summary is expected to follow the label of its chosen entry.
        assertEquals("Timeline", fragment.findPreference("linkslistdisplaytypeview").getSummary());
        assertEquals("20 Links", fragment.findPreference("applinksdisplay").getSummary());
        // Pausing the screen is expected to carry applang into languageCode, openlinksin into
        // playerType and linkslistdisplaytypeview into defaultBadgeCount.
        settings.pause();
        assertEquals("gr", AppConfig.languageCode);
        assertEquals("external", AppConfig.playerType);
        assertEquals("2", AppConfig.defaultBadgeCount);
        // the links and videos lists read the count per page from the settings themselves
        assertEquals("20", PreferenceManager.getDefaultSharedPreferences(context).getString("applinksdisplay", "40"));
    }

    @Test
    public void clearingAppDataKeepsTheIdentityAndTheTerms() {
        acceptTerms();
        MainActivity main = launch();
        SharedPreferences members = context.getSharedPreferences("app_members", 0);
        // The launch is expected to store a member id; the test waits for it so it can check that
        // the id survives the clearing.
        waitFor(() -> members.getString("app_uid", "").length() > 0);
        String uid = members.getString("app_uid", "");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("applang", "gr").commit();

        shadowOf(main).clickMenuItem(R.id.action_cleardata);
        Intent sent = shadowOf(main).peekNextStartedActivityForResult().intent;
        ClearAppData clear = follow(main, ClearAppData.class);
        // Confirming is expected to wipe the login token and the language while keeping the member
        // id and the terms acceptance.
        clear.findViewById(R.id.deleteyes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(clear).getResultCode());
        assertEquals(List.of("App data cleared"), texts(ShadowToast.getLatestToast().getView()));
        assertEquals(uid, members.getString("app_uid", ""));
        assertEquals("", members.getString("app_utoken", ""));
        assertEquals("accepted_test", prefs.getString("welcometermsaccepted", ""));
        assertEquals("en", prefs.getString("applang", "en"));

        // Passing the result back to the main screen is expected to reload the config:
        // userDataChanged false, the same user id and the language back to en.
        shadowOf(main).receiveResult(sent, Activity.RESULT_OK, null);
        assertFalse(AppConfig.userDataChanged);
        assertEquals(uid, AppConfig.userId);
        assertEquals("en", AppConfig.languageCode);
    }
}
