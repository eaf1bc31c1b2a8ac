/*
 * Picks one installed package that can both open a web VIEW intent and serve the custom tabs
 * service, and caches it in a static field for the life of the process. getCustomTabsPackage
 * gathers the candidates and chooses among them. Before it prefers the system default handler, it
 * asks hasSpecializedHandler whether some app claims specific web paths. A failure or no match
 * yields null, which TagLinkLauncher takes as no custom tab support.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CustomTabsHelper {
    /**
     * Once non-null it is returned without querying again; a null result is not remembered, so the
     * next call queries afresh.
     */
    private static String cachedPackage;

    public static String getCustomTabsPackage(Context context) {
        if (cachedPackage != null) {
            return cachedPackage;
        }
        if (context == null) {
            return cachedPackage;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return cachedPackage;
            }

            // Get default VIEW intent handler.
            Intent activityIntent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("http://www.example.com"));
            // The package that would handle a generic web URL by default, when resolveActivity
            // returns one.
            ResolveInfo defaultViewHandlerInfo = packageManager
                    .resolveActivity(activityIntent, 0);
            String defaultViewHandlerPackageName = null;
            if (defaultViewHandlerInfo != null) {
                defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
            }

            // Get all apps that can handle VIEW intents.
            List handlers = packageManager.queryIntentActivities(activityIntent, 0);
            // Filled with candidates below, then chosen from in this order: none gives null, and a
            // single candidate wins. Next comes the default handler, when it is a candidate and no
            // specialized handler exists, then the first present of four fixed package names; if
            // none matches, the cache stays null. For example, candidates {A, B} with default B
            // and no specialized handler give B.
            List<String> packagesSupportingCustomTabs = new ArrayList<String>();
            // A VIEW handler counts only when its own package also resolves the custom tabs
            // service action.
            for (Object o : handlers) {
                ResolveInfo info = (ResolveInfo) o;
                Intent serviceIntent = new Intent();
                serviceIntent.setAction(
                        "android.support.customtabs.action.CustomTabsService");
                serviceIntent.setPackage(info.activityInfo.packageName);
                if (packageManager.resolveService(serviceIntent, 0) != null) {

                    // Skip this Samsung browser build
                    if(info.activityInfo.packageName.equals("com.sec.android.app.sbrowser")){
                        // For this one package the installed versionName decides: a version
                        // starting with the given prefix is left out, and so is the package when
                        // its info can't be read.
                        PackageInfo pInfo = null;
                        try {
                            pInfo = packageManager.getPackageInfo("com.sec.android.app.sbrowser", 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        if(pInfo != null) {
                            if(!pInfo.versionName.startsWith("4.0.10-51")){
                                packagesSupportingCustomTabs.add(info.activityInfo.packageName);

                            }
                        }
                    }else{
                        packagesSupportingCustomTabs.add(info.activityInfo.packageName);
                    }

                }
            }
            // Now packagesSupportingCustomTabs contains all apps that can
            // handle both VIEW intents and service calls.
            if (packagesSupportingCustomTabs.isEmpty()) {
                cachedPackage = null;
            } else if (packagesSupportingCustomTabs.size() == 1) {
                cachedPackage = packagesSupportingCustomTabs.get(0);
            } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                    && !hasSpecializedHandler(context, activityIntent)
                    && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
                cachedPackage = defaultViewHandlerPackageName;
            } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
                cachedPackage = "com.android.chrome";
            } else if (packagesSupportingCustomTabs.contains("com.chrome.beta")) {
                cachedPackage = "com.chrome.beta";
            } else if (packagesSupportingCustomTabs.contains("com.chrome.dev")) {
                cachedPackage = "com.chrome.dev";
            } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
                cachedPackage = "com.google.android.apps.chrome";
            }


            return cachedPackage;

        }catch(Exception e){
            return cachedPackage;
        }


    }
    /**
     * Returns true as soon as one resolved VIEW handler has activity info and a filter with at
     * least one data authority and at least one data path; a filter lacking either is skipped. An
     * empty result, or a RuntimeException (which is logged), gives false.
     */
    private static boolean hasSpecializedHandler(Context context, Intent intent) {
        try {
            PackageManager pm = context.getPackageManager();
            List handlers = pm.queryIntentActivities(intent,
                    PackageManager.GET_RESOLVED_FILTER);
            if (handlers == null || handlers.size() == 0) {
                return false;
            }
            for (Object o : handlers) {
                ResolveInfo resolveInfo = (ResolveInfo) o;
                IntentFilter filter = resolveInfo.filter;
                if (filter == null) continue;
                if (filter.countDataAuthorities() == 0
                        || filter.countDataPaths() == 0) continue;
                if (resolveInfo.activityInfo == null) continue;
                return true;
            }
        } catch (RuntimeException e) {
            Log.e("CustomTabsHelper", "Runtime exception while getting specialized handlers");
        }
        return false;
    }

}
