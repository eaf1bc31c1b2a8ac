/*
 * Robolectric tests of push handling. push() builds the bundle a delivered message carries and
 * passes it straight to FCMListenerService.onMessageReceived; the shadow NotificationManager's
 * last notification is then checked for channel, text and tap intent. Tap intents are replayed
 * into MainActivity to check which pager page or dialog opens. Other tests drive the notification
 * settings screens, token storage and registration with the fake server, and the news-source
 * filter after the in-memory config maps are reset. Firebase is initialised again before every
 * test and cleared after it.
 */
package www.aeklinks.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalvirex.api.AppConfig;
import zalvirex.api.FragmentWall_Nickname;
import zalvirex.api.LinksSources;
import zalvirex.api.SaveNots;
import zalvirex.api.ViewLink;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    @Before
    public void firebase() {
        // Clearing first lets initializeApp run again against this test's context; initialising a
        // default app that already exists would throw.
        FirebaseApp.clearInstancesForTest();
        // the instance-id library keeps its token store (on the first test's app) in a static
        ReflectionHelpers.setStaticField(FirebaseInstanceId.class, "zzb", null);
        FirebaseApp.initializeApp(context);
    }

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    /** Delivers a push as the platform hands it to the messaging service: a bundle with collapse key and data. */
    private void push(String collapseKey, String... data) {
        Bundle b = new Bundle();
        b.putString("from", "1234567890");
        // The message id is taken from the nano clock so that each push gets a different one.
        b.putString("google.message_id", "0:" + System.nanoTime());
        // A null collapse key leaves the key out entirely, as in the private-message push below.
        if (collapseKey != null) b.putString("collapse_key", collapseKey);
        // The varargs are read as key, value pairs; an odd count would index past the end and
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        // A new service is built and created for every push, and the handler is called
        // synchronously, so the notification exists as soon as push() returns.
        Robolectric.buildService(FCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(b));
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification latest() {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        // Returns null when nothing was posted, which the gating tests assert; otherwise it
        // returns the notification posted last.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static Intent tapIntent(Notification n) {
        // The saved intent is the one the notification's PendingIntent would start, so a test can
        // replay a tap with it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void wallPushNotifiesAndItsTapOpensTheWallTab() {
        acceptTerms();
        push("wall_update", "count", "2", "payload", "Nick wrote on the wall");
        Notification n = latest();
        // Each kind of push is expected on its own channel, and that channel must also have been
        // created, as checked below.
        assertEquals("dev_links_wall", n.getChannelId());
        assertEquals("Nick wrote on the wall", shadowOf(n).getContentText().toString());
        // The push's count field is expected to be copied into this static config field.
        assertEquals("2", AppConfig.unreadCountD);
        assertNotNull(notifications().getNotificationChannel("dev_links_wall"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tapIntent(n)).setup();
        // A tap on the wall push must open page 1. After the test moves to the links tab, a polls
        // tap delivered as a new intent to the same activity must move it to page 2.
        assertEquals(1, main.get().pager.getCurrentItem());
        main.get().goToTab("links");
        push("polls_update", "count", "1", "payload", "New poll");
        main.newIntent(tapIntent(latest()));
        assertEquals(2, main.get().pager.getCurrentItem());
    }

    @Test
    public void eachKindOfPushPostsOnItsChannelAndOpensItsTab() {
        acceptTerms();
        // Each row holds the push's collapse key, the expected channel and the expected fragment
        // extra of its tap intent.
        String[][] kinds = {
                {"links_update", "aekathens_links_news", "links"},
                {"polls_update", "dev_links_polls", "polls"},
                {"lineup_update", "dev_links_ratelineup", "lineup"},
                {"free_text", "dev_links_freetext", "wall"},
        };
        for (String[] kind : kinds) {
            // Every kind gets the same extra fields, so the kinds differ only in their collapse
            // key.
            push(kind[0], "count", "1", "payload", "About " + kind[2], "lid", "7", "target", "wall", "sflag", "1");
            Notification n = latest();
            assertEquals(kind[1], n.getChannelId());
            assertEquals(kind[2], tapIntent(n).getStringExtra("fragment"));
        }
        // the free text shows on opening
        Robolectric.buildActivity(MainActivity.class, tapIntent(latest())).setup();
        // The free-text push's payload is expected to appear as the message of a dialog shown on
        // opening.
        assertEquals("About wall", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // With no collapse key, the fcmtype field marks this push as a private message.
        push(null, "fcmtype", "message", "sender", "42", "body", "Hi there", "msgid", "1", "msgthread", "1");
        // The private message is looked up by notification id 42, the value of its sender field.
        Notification pm = shadowOf(notifications()).getNotification(42);
        assertEquals("dev_links_privatemsg", pm.getChannelId());
        assertEquals("Hi there", shadowOf(pm).getContentText().toString());
    }

    @Test
    public void settingsGateEachKindAndTheSoundIdIsTheAppSound() {
        acceptTerms();
        // the sound the code names by number (on API 26+ the channel's sound plays instead)
        assertEquals("raw/notification_sound", context.getResources().getResourceName(2131689472).split(":")[1]);

        // the settings dialog turns lineup pushes off: the next lineup push shows nothing
        SaveNots settings = Robolectric.buildActivity(SaveNots.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.checkBoxlineup)).setChecked(false);
        // With the lineup box unchecked, a lineup push must post nothing while a wall push still
        // posts, so the gate works per kind.
        push("lineup_update", "count", "1", "payload", "Rate the lineup");
        assertNull(latest());
        push("wall_update", "count", "1", "payload", "Still on");
        assertNotNull(latest());
    }

    @Test
    public void nothingShowsBeforeTheTermsAreAccepted() {
        // Without acceptTerms and with featureNote empty, even a wall push must post nothing.
        AppConfig.featureNote = "";
        push("wall_update", "count", "3", "payload", "Hidden");
        assertNull(latest());
    }

    @Test
    public void nicknamePushAsksTheOpenAppToShowTheRequest() {
        acceptTerms();
        List<String> got = new ArrayList<>();
        // The receiver records the action of each local broadcast on this action, which the
        // service is expected to send for a nickname push.
        LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getAction());
            }
        }, new android.content.IntentFilter("push.not.received.nicknamerequest"));
        push("nickname_update", "payload", "Newnick");
        // The broadcast may arrive after push() returns, so the test polls for it.
        waitFor(() -> !got.isEmpty());
        // The nickname push is expected to set savedTabIndex to 1 and store its payload in
        // themeName.
        assertEquals(1, AppConfig.savedTabIndex);
        assertEquals("Newnick", AppConfig.themeName);
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp") // the profile's friends list shows below its other parts
    public void friendRequestCountShowsOnTheProfileButtonUntilTheFriendsListShows() {
        // This stores a logged-in member in the preferences the app reads at start, so the profile
        // button shows the nickname.
        context.getSharedPreferences("app_members", 0).edit().putString("app_uid", "10002").putString("app_uname", "user10002")
                .putString("app_nickname", "Dimitris").putString("app_ustatus", "verified").putString("app_utoken", "tok-dimitris")
                .putBoolean("app_uloggedin", true).commit();
        acceptTerms();
        AppConfig.retryCountA = AppConfig.retryCountB = 0;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("fragment", "wall")).setup();
        TextView profile = main.get().findViewById(R.id.setnickname);
        assertEquals("Dimitris", profile.getText().toString());

        push("free_text", "fcmtype", "newfriendrequest", "target", "wall", "payload", "Kostas sent you a friend request");
        // A friend-request push should append the pending count in brackets to the profile button.
        waitFor(() -> profile.getText().toString().equals("Dimitris (1)"));

        profile.performClick();
        // The main screen is paused while the friends screen runs. Resuming it after the list has
        // shown is expected to drop the count from the button.
        main.pause();
        FragmentWall_Nickname friends = Robolectric.buildActivity(FragmentWall_Nickname.class,
                shadowOf(main.get()).getNextStartedActivityForResult().intent).setup().get();
        // The requester's name must show in the friends list before the main screen resumes.
        waitFor(() -> texts(friends.findViewById(R.id.rvfriends)).contains("Kostas"));
        main.resume();
        assertEquals("Dimitris", profile.getText().toString());
    }

    @Test
    public void notificationSwitchesFromTheMenuAreStoredAndReported() {
        acceptTerms();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu item opens Settings_Notifications, and the first row of its list starts the
        // SaveNots dialog.
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        Settings_Notifications settings = Robolectric.buildActivity(Settings_Notifications.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(settings.getListView()).performItemClick(0);
        Intent dialogIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SaveNots.class.getName(), dialogIntent.getComponent().getClassName());

        SaveNots nots = Robolectric.buildActivity(SaveNots.class, dialogIntent).setup().get();
        ((CheckBox) nots.findViewById(R.id.checkBoxwall)).setChecked(false);
        // Unchecking wall is expected to report off to the server at once and store false under
        // pushnotswall.
        waitFor(() -> server.device.notification(AppConfig.hashedDeviceId, "wall").equals("off"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pushnotswall", true));
        nots.findViewById(R.id.notsok).performClick();
        // OK is expected to report the other switches as well, including lineup, which is still
        // on, and then close the dialog.
        waitFor(() -> server.device.notification(AppConfig.hashedDeviceId, "lineup").equals("on"));
        assertTrue(nots.isFinishing());
    }

    @Test
    public void offlineTheSwitchesStayAsTheyWere() {
        acceptTerms();
        TestMainApplication.setWifi(context, false);
        SaveNots nots = Robolectric.buildActivity(SaveNots.class).setup().get();
        ((CheckBox) nots.findViewById(R.id.checkBoxpolls)).setChecked(false);
        // Offline, the change is refused with a toast, and no preference is written for it.
        assertEquals("Go online to change notification settings", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("pushnotspoll"));
    }

    @Test
    public void newTokenIsStoredAndRegisteredAtTheNextStart() {
        acceptTerms();
        // onNewToken stores the token in the default preferences at once; registering it with the
        // server happens only when MainActivity starts, which the wait below checks.
        Robolectric.buildService(FCMListenerService.class).create().get().onNewToken("token-new");
        assertEquals("token-new", PreferenceManager.getDefaultSharedPreferences(context).getString("fcmtoken", ""));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> server.device.pushToken(AppConfig.hashedDeviceId).equals("token-new"));
    }

    @Test
    public void tokenRefreshEventRegistersTheDevice() {
        acceptTerms();
        // the token the instance-id library fetched and keeps in its store
        context.getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|" + context.getString(R.string.gcm_defaultSenderId) + "|*",
                        "{\"token\":\"token-refreshed\",\"appVersion\":\"1\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();
        // Starting the service with the refresh action is expected to read the stored token, copy
        // it to fcmtoken and register it with the server.
        Robolectric.buildService(FCMInstanceIDListenerService.class, new Intent(FirebaseInstanceIdService.ACTION)).create().startCommand(0, 1);
        assertEquals("token-refreshed", PreferenceManager.getDefaultSharedPreferences(context).getString("fcmtoken", ""));
        waitFor(() -> server.device.pushToken(AppConfig.hashedDeviceId).equals("token-refreshed"));
    }

    /** The app as a user opens it, once the links tab's list (and its saved sources) has loaded. */
    private ActivityController<MainActivity> openApp() {
        acceptTerms();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.rvlinks);
        // The helper waits for at least one row, so the sources the list saves exist before a test
        // uses them.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return main;
    }

    /** A one-article news push, as the server sends it for link 1003 of source 6. */
    private void newsPush(String source) {
        // Only the source in fid varies between calls; the link id and payload stay fixed.
        push("links_update", "count", "1", "lid", "1003", "fid", source, "sflag", "1", "payload", "Club close to agreement for a young striker");
    }

    @Test
    public void aNewsPushTappedWithTheAppOpenOpensItsArticle() {
        ActivityController<MainActivity> main = openApp();
        newsPush("6");
        main.newIntent(tapIntent(latest()));
        // Opening the article is expected to count one view on the fake server, raising it from
        // 130, the count the next test checks is left untouched, to 131.
        waitFor(() -> server.links.views("1003") == 131);
        // The article starts after a delay on the main looper, so each poll advances the looper by
        // 200 ms until a started activity appears.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(main.get()).peekNextStartedActivity() != null;
        });
        Intent article = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ViewLink.class.getName(), article.getComponent().getClassName());
        assertEquals("1003", article.getStringExtra("item"));
    }

    @Test
    public void openAppOnANewsNotificationOpensNoArticle() {
        acceptTerms();
        newsPush("6");
        Notification n = latest();
        // The second action is Open App, and its intent must open the links page without opening
        // the article.
        assertEquals("Open App", n.actions[1].title.toString());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(n.actions[1].actionIntent).getSavedIntent()).setup();
        RecyclerView list = main.get().findViewById(R.id.rvlinks);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, main.get().pager.getCurrentItem());
        // The default x would show that the key was never written, so reading "" proves linkid was
        // set to empty.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("linkid", "x"));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // The view count stays at 130, one below what an opened article leads to in the test
        // above.
        assertEquals(130, server.links.views("1003"));
    }

    @Test
    public void aPushThatStartsTheProcessFollowsTheSourcesSwitchedOff() {
        openApp();
        // the user switches source 2 off in the news sources dialog
        LinksSources sources = Robolectric.buildActivity(LinksSources.class).setup().get();
        RecyclerView rows = sources.findViewById(R.id.rvls);
        // Six sources are listed. The list is measured and laid out by hand so that its rows exist
        // as children to search.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 6);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // This clicks the checkbox of the row whose texts include that source name, switching
            // the source off.
            if (texts(rows.getChildAt(i)).contains("Yellow Black News")) rows.getChildAt(i).findViewById(R.id.lschbox).performClick();
        }
        sources.findViewById(R.id.sourcessave).performClick();
        waitFor(sources::isFinishing);

        // a later process started by a push: only the saved files remain
        AppConfig.tempValues = new HashMap<>();
        AppConfig.userPrefs = new HashMap<>();
        MainApplication.configure(context);
        newsPush("2");
        // A push from the switched-off source 2 must post nothing, while one from source 1 still
        // posts.
        assertNull(latest());
        newsPush("1");
        assertNotNull(latest());
    }
}
