package www.aeklinks.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the app's tests and of the start command: starts the backend stand-in on a free loopback
 * port, points the app's backend_url setting at it, and lets the maker's pages on fixed plain-http
 * hosts reach it through the JVM's proxy setting (the pom's default is a closed local port).
 */
public abstract class AppTest {
    protected StubServer server;
    protected Context context;
    private Thread.UncaughtExceptionHandler jvmHandler;
    /** Set when the app tried to end the process (CrashReporter after a crash). */
    private static volatile SecurityException exitTried;

    static {
        // CrashReporter ends the process after a crash: that must fail the test, not end the run
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (e.getClassName().equals("zalvirex.api.CrashReporter")) {
                        exitTried = new SecurityException("the app tried to end the process (a crash)");
                        throw exitTried;
                    }
                }
            }
        });
    }

    @Before
    public void startServer() throws Exception {
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        exitTried = null;
        server = StubServer.start(0);
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        context = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots in a static cache; each test has its own external storage folder.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("backend_url", server.baseUrl()).commit();
        MainApplication.configure(context);
    }

    @After
    public void stopServer() {
        // the loads and image loads the test left running finish here, not in the next test (against
        // a stopped server, before its application exists): run the main looper until the app's
        // background tasks are done and nothing has reached it for a while
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000, quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        server.stop();
        System.setProperty("http.proxyPort", "9");
        // MainActivity installs CrashReporter, which ends the process: it must not outlive the
        // test and catch what a later test's leftover background threads throw
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        if (exitTried != null) throw exitTried;
    }

    /** Marks the terms as accepted, as Welcome does. */
    protected void acceptTerms() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("welcometermsaccepted", "accepted_test").putBoolean("whats_new_920", false).commit();
        MainApplication.configure(context);
    }

    /** Opens a tab of MainActivity the way the tab strip does and returns its fragment once it shows the text. */
    protected Fragment openTab(String tab, String shown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("teamwelcome_2", false).commit();
        acceptTerms();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onSectionSelected(tab);
        Fragment[] f = new Fragment[1];
        waitFor(() -> {
            for (Fragment x : activity.getSupportFragmentManager().getFragments()) {
                if (x.getView() != null && x.isMenuVisible() && texts(x.getView()).contains(shown)) f[0] = x;
            }
            return f[0] != null;
        });
        return f[0];
    }

    /**
     * Runs the main looper (and so the results of background tasks) until the condition holds;
     * the bound leaves room for the ads SDK, which holds the main thread for seconds under load.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The text of the app's latest toast (its toasts carry their own view), or null. */
    protected static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toasttext)).getText().toString();
    }

    /** The first view of a type that shows a text. */
    protected static <T extends View> T find(ViewGroup group, Class<T> type, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (type.isInstance(v) && ((TextView) v).getText().toString().equals(text)) return type.cast(v);
            if (v instanceof ViewGroup) {
                T found = find((ViewGroup) v, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every text that a view tree shows. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
