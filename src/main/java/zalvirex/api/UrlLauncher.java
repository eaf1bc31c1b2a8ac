/*
 * Opens a URL as soon as it is constructed, preferring a Custom Tab in the browser package
 * returned by CustomTabsHelper and falling back to a plain ACTION_VIEW intent. For a Custom Tab it
 * binds to the browser's service from the application context; the callback warms it up, opens a
 * session and unbinds. Meanwhile the constructor goes on to build and launch the tab intent.
 * Fallback intents carry an android-app referrer from API 22 and start only when some activity can
 * handle them.
 */
package zalvirex.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class UrlLauncher {
    private CustomTabsSession customTabsSession;
    private CustomTabsServiceConnection customTabsConnection;
    private CustomTabsClient customTabsService;
    private CustomTabsIntent customTabsIntent;

    public UrlLauncher(final Context context, String url) {
        // Below API 15 the fallback intent is used directly.
        if (Build.VERSION.SDK_INT >= 15) {
            String packagename = CustomTabsHelper.getCustomTabsPackage(context);
            if (packagename == null) {
                Uri webpageUri = Uri.parse(url);
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, webpageUri);
                if (Build.VERSION.SDK_INT >= 22) {
                    urlIntent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                }
                // Checking resolveActivity first avoids ActivityNotFoundException when no app
                // handles the URL; in that case nothing opens.
                if (urlIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(urlIntent);
                }
            } else {
                // The application context outlives the caller, so the binding and its unbind in
                // the callback do not depend on an activity staying alive.
                final Context appContext = context.getApplicationContext();
                customTabsConnection = new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient tabs) {
                        customTabsService = tabs;
                        // warmup(0L) asks the browser to start early. The session ties later
                        // launches to this client, and the service is unbound once the session
                        // exists.
                        customTabsService.warmup(0L);
                        customTabsSession = customTabsService.newSession(null);
                        appContext.unbindService(this);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        customTabsService = null;
                    }
                };
                // bindCustomTabsService returns without waiting for the connection, so the
                // callback above runs later.
                CustomTabsClient.bindCustomTabsService(appContext, packagename, customTabsConnection);
                try {
                    // The two builds differ only in toolbar colour, which follows night mode.
                    if (AppConfig.nightMode) {
                        customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                                .setToolbarColor(ContextCompat.getColor(context, R.color.darkthememain))
                                .setShowTitle(true)
                                .enableUrlBarHiding()
                                .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back))
                                .build();
                    } else {
                        customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                                .setToolbarColor(ContextCompat.getColor(context, R.color.bar))
                                .setShowTitle(true)
                                .enableUrlBarHiding()
                                .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back))
                                .build();
                    }
                    // setFlags replaces the flags on the built intent. REORDER_TO_FRONT brings an
                    // existing instance of the target activity forward instead of starting a new
                    // one.
                    customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Pinning the package sends the URL to the browser found above rather than
                    // letting the system choose.
                    customTabsIntent.intent.setPackage(packagename);
                    if (Build.VERSION.SDK_INT >= 22) {
                        customTabsIntent.intent.putExtra(android.content.Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                    }
                    customTabsIntent.launchUrl(context, Uri.parse(url));
                } catch (Exception ee) {
                    // Any failure while building or launching is only logged under the tag
                    // customtaberr, and no fallback intent is tried.
                    Log.i("customtaberr", ee.toString());
                }
            }
        } else {
            Uri webpageUri = Uri.parse(url);
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, webpageUri);
            if (Build.VERSION.SDK_INT >= 22) {
                urlIntent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
            }

            if (urlIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(urlIntent);
            }
        }
    }


}
