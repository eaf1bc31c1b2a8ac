package www.aeklinks.com;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;
import zalvirex.api.LatestLinksFragment;

/**
 * Configures the app once per process, before any screen, push message or widget update: the
 * push service and the widget run without MainActivity.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        configure(this);
    }

    /**
     * Points every endpoint at the backend named by the "backend_url" setting (the string resource
     * backend_url unless a setting overrides it) and copies the saved preferences into the
     * AppConfig fields that read them.
     */
    public static void configure(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String backend = prefs.getString("backend_url", context.getString(R.string.backend_url));
        AppConfig.configure(backend, context.getString(R.string.api_key), context.getString(R.string.ads_key),
                context.getString(R.string.team_code), AppUtils.getHashedAndroidId(context), backend,
                context.getResources().getInteger(R.integer.ads_app_type), prefs.getString("fcmtoken", ""));
        AppConfig.interstitialAdUnitId = context.getString(R.string.interstitial_ad_unit);
        AppConfig.bannerAdUnitId = context.getString(R.string.ads_placement_id);
        AppConfig.ownTeamId = context.getString(R.string.own_team_id);
        try {
            AppConfig.versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }

        SharedPreferences members = context.getSharedPreferences("app_members", Context.MODE_PRIVATE);
        AppConfig.userId = members.getString("app_uid", "");
        AppConfig.userName = members.getString("app_uname", "");
        AppConfig.selectedCategory = members.getString("app_upass", "");
        AppConfig.userNickname = members.getString("app_nickname", "");
        AppConfig.guestUserName = members.getString("app_ustatus", "");
        AppConfig.sessionToken = members.getString("app_utoken", "");
        AppConfig.isLoggedIn = members.getBoolean("app_uloggedin", false);

        AppConfig.featureNote = prefs.getString("welcometermsaccepted", "");
        AppConfig.pushToken = prefs.getString("fcmtoken", "");
        AppConfig.languageCode = prefs.getString("applang", "en");
        AppConfig.playerType = prefs.getString("openlinksin", "internal");
        AppConfig.defaultBadgeCount = prefs.getString("linkslistdisplaytypeview", "0");
        AppConfig.showAds = prefs.getBoolean("showimagesinlinks", true);
        AppConfig.isDarkTheme = prefs.getBoolean("blacktextlinks", false);
        AppConfig.feedFilter = prefs.getString("newrepliesontop", "1");
        AppConfig.listLayout = prefs.getString("boldnickname", "1");
        AppConfig.viewMode = prefs.getString("showusernames", "1");
        // a push may start the process: its news gates read the seen links and the chosen sources
        LatestLinksFragment.loadSavedSources(context);
        updateNightMode(context);
    }

    /** Dark mode: 0 off, 1 on, 2 between the scheduled evening and morning times. */
    public static void updateNightMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppConfig.adLoadCount = prefs.getInt("night_mode_type", 0);
        AppConfig.eveningNotifyTime = prefs.getString("night_mode_schedule_start_time", AppConfig.eveningNotifyTime);
        AppConfig.morningNotifyTime = prefs.getString("night_mode_schedule_end_time", AppConfig.morningNotifyTime);
        AppConfig.nightMode = AppConfig.adLoadCount == 1
                || (AppConfig.adLoadCount == 2 && AppUtils.isTimeBetween(AppConfig.eveningNotifyTime, AppConfig.morningNotifyTime));
    }
}
