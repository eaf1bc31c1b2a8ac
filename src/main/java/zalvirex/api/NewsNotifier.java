/*
 * Builds and posts one news notification from within the constructor; nothing is returned or kept.
 * It fills title, text, count and style, and records a linked article in prefs under "linkid" and
 * "linktitle" or clears them. It adds "Read article" and "Open App" actions under the same
 * conditions used for that record. On Android O and later it creates the channel first, then posts
 * with id 1, so each new notification replaces the previous one. largeIconLink serves both as the
 * tracked link id and as the image key.
 */
package zalvirex.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

public class NewsNotifier {

    public NewsNotifier(int notificationIcon, int notificationSmallIcon, int notificationColor, NotificationManager notificationManager, Intent activityIntent, Intent appIntent, boolean useDefaults, Uri uri, boolean useLargeIcon, String largeIconLink, Context context, String stickyTickerText, String stickyTitle, String trackingFlag, boolean hasTrackedLink, SharedPreferences prefs) {

        // This channel id must match the one created for Android O and later below, or the
        // notification is posted to a channel that does not exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConfig.teamCode + "_links_news")
                .setAutoCancel(true)
                .setTicker(stickyTickerText)
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis());

        // Only the non-default branch sets a custom sound, from uri.
        if (useDefaults) {
            builder.setDefaults(17);
        } else {
            builder.setDefaults(16);
            builder.setSound(uri);
        }

        builder.setContentTitle(stickyTitle)
                .setContentText(stickyTickerText);

        try {
            // A non-numeric count makes parseInt throw. The catch below then clears the stored
            // link but still routes the tap to the "links" fragment.
            if (!AppConfig.unreadCountA.equals("0")) {
                builder.setNumber(Integer.parseInt(AppConfig.unreadCountA));
            }
            // set fragment for deep linking
            activityIntent.putExtra("fragment", "links");

            if (hasTrackedLink) {
                // A link is recorded only when exactly one item is unread, userPrefs exists and
                // does not yet hold this link id, and trackingFlag is "1". In every other case
                // both keys are set to "", so a stale link from an earlier notification is not
                // kept.
                if (AppConfig.unreadCountA.equals("1") && AppConfig.userPrefs != null && !AppConfig.userPrefs.containsKey(largeIconLink)) {
                    if (trackingFlag.equals("1")) {
                        prefs.edit().putString("linkid", largeIconLink).apply();
                        prefs.edit().putString("linktitle", stickyTickerText).apply();
                    } else {
                        prefs.edit().putString("linkid", "").apply();
                        prefs.edit().putString("linktitle", "").apply();
                    }
                } else {
                    prefs.edit().putString("linkid", "").apply();
                    prefs.edit().putString("linktitle", "").apply();
                }
            }
        } catch (Exception e) {
            activityIntent.putExtra("fragment", "links");
            prefs.edit().putString("linkid", "").apply();
            prefs.edit().putString("linktitle", "").apply();
        }

        // Request code 0 with FLAG_UPDATE_CURRENT updates the extras of a matching existing
        // PendingIntent, so a tap uses the current "fragment" extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        if (hasTrackedLink && !largeIconLink.equals("0")) {
            // The condition matches the one used for recording the link, plus largeIconLink not
            // being "0", so the actions appear only when a link was stored.
            if (AppConfig.unreadCountA.equals("1") && AppConfig.userPrefs != null && !AppConfig.userPrefs.containsKey(largeIconLink) && trackingFlag.equals("1")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.addAction(R.drawable.ic_read3, "Read article", pendingIntent);

                    appIntent.putExtra("fragment", "links");
                    appIntent.putExtra("fromopenapp", "yes");
                    PendingIntent launchIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.ic_launch_black_24dp, "Open App", launchIntent);
                }
            }
        }

        // The big-text style repeats the title and ticker text so the full text shows when the
        // notification is expanded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle bigTextStyle =
                    new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(stickyTitle);
            bigTextStyle.bigText(stickyTickerText);
            builder.setStyle(bigTextStyle);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(AppConfig.teamCode + "_links_news",
                    "News",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }

        // On Lollipop and later the small icon and accent color come from notificationSmallIcon
        // and notificationColor. The fallback large icon must resolve to a BitmapDrawable, or the
        // cast throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            builder.setColor(notificationColor);
            builder.setSmallIcon(notificationSmallIcon);

            if (useLargeIcon) {
                if (!largeIconLink.equals("0")) {
                    // The fetch blocks until the image loads or fails. A null result falls back to
                    // notificationIcon, so a failed download still posts the notification.
                    Bitmap bmp = BitmapFetcher.fetchBitmap(largeIconLink, context);
                    if (bmp != null) {
                        builder.setLargeIcon(bmp);
                    } else {
                        builder.setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(context, notificationIcon)).getBitmap());
                    }
                    notificationManager.notify(1, builder.build());
                } else {
                    builder.setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(context, notificationIcon)).getBitmap());
                    notificationManager.notify(1, builder.build());
                }
            } else {
                builder.setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(context, notificationIcon)).getBitmap());
                notificationManager.notify(1, builder.build());
            }
        } else {
            // Before Lollipop, notificationIcon is used as the small icon and no large icon or
            // color is set.
            builder.setSmallIcon(notificationIcon);
            notificationManager.notify(1, builder.build());
        }
    }

}
