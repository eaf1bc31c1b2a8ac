package www.aeklinks.com;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app under Robolectric, on a device as the app meets it: it has an ANDROID_ID, an http.agent,
 * and its networks carry their type names (Robolectric's have none of them).
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e2a9c01d4f7b836");
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        setWifi(this, true);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // Robolectric's clock starts at 1970
        super.onCreate();
    }

    /** Wi-Fi on (online) or off (offline, with mobile data off too). */
    public static void setWifi(android.content.Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", connected);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }
}
