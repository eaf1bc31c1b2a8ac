/*
 * Robolectric tests of the friends features: the friend rows on a profile, finding users to add,
 * the private chat with its attachments and mentions, and the chat menu. identity() logs a user in
 * by writing the member preferences; tests call it again partway through to view the same
 * friendship or thread from the other side. row() and tap() find a friend row by its visible text
 * and send a real touch sequence through the RecyclerView. After each action the test server's
 * friends state is checked: friendships, requests, messages, read flags, blocks and reports.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import www.aeklinks.com.AppTest;
import www.aeklinks.com.MainActivity;
import www.aeklinks.com.R;
import www.aeklinks.com.TestMainApplication;

/**
 * The tall screen qualifier lays out more rows at once, and row() can only find rows that are
 * attached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class FriendsTest extends AppTest {

    void identity(String uid, String nick, String token) {
        // The username is derived as "user" + uid, so user 10003 shows as "@user10003". Every key
        // is overwritten on each call, which is what lets a test switch sides.
        context.getSharedPreferences("app_members", 0).edit().putString("app_uid", uid).putString("app_uname", "user" + uid)
                .putString("app_nickname", nick).putString("app_ustatus", "verified").putString("app_utoken", token)
                .putBoolean("app_uloggedin", true).commit();
        acceptTerms();
    }

    /** The friend row of the profile that shows this nickname. */
    static View row(RecyclerView list, String nickname) {
        // Only the list's current children are searched, so the row must already be laid out. The
        // error message lists everything that was visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(nickname)) return list.getChildAt(i);
        }
        throw new AssertionError(nickname + " not in " + texts(list));
    }

    FragmentWall_Nickname profile(String friend) {
        // The profile opens with no extras, for the logged-in user. The caller's friend nickname
        // is the sign that its friend list has loaded.
        FragmentWall_Nickname profile = Robolectric.buildActivity(FragmentWall_Nickname.class).setup().get();
        RecyclerView friends = profile.findViewById(R.id.rvfriends);
        waitFor(() -> texts(friends).contains(friend));
        return profile;
    }

    static void tap(RecyclerView list, View child) {
        // getLeft and getTop are relative to the list, so this gives the child's centre in the
        // list's own coordinates, which is where the events are sent.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN followed by an UP at the same point 40 ms later forms a tap. Sending it through
        // the list, instead of calling performClick on the row, also exercises touch listeners
        // attached to the list.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    static AlertDialog dialog() {
        // The cast fails with ClassCastException if the latest dialog is not a support
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void profileFriendsAcceptOpensTheChat() {
        identity("10002", "Dimitris", "tok-dimitris");
        FragmentWall_Nickname profile = profile("Kostas");
        RecyclerView friends = profile.findViewById(R.id.rvfriends);
        // An accepted friend's row shows the username with an @ and the Message and Unfriend
        // actions.
        assertTrue(texts(row(friends, "Eleni")).containsAll(List.of("@user10003", "Message", "Unfriend")));
        row(friends, "Kostas").findViewById(R.id.factionmsg).performClick();
        // The profile finishes once the accept has gone through, and the chat intent it started is
        // read afterwards.
        waitFor(() -> server.friends.friends("10002", "10006") && profile.isFinishing());
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(FriendsMessagesChat.class.getName(), chat.getComponent().getClassName());
        // The chat receives the other user's id as a long extra and the nickname under "nname".
        assertEquals(10006L, chat.getLongExtra("id", 0));
        assertEquals("Kostas", chat.getStringExtra("nname"));
    }

    @Test
    public void deleteRequestAndUnfriendRemoveTheRows() {
        identity("10006", "Kostas", "tok-kostas");
        RecyclerView sent = profile("Dimitris").findViewById(R.id.rvfriends);
        // From the sender's side, an unanswered request shows as pending. Deleting it removes both
        // the row and the request on the server.
        assertTrue(texts(row(sent, "Dimitris")).contains("Pending\nAcceptance"));
        row(sent, "Dimitris").findViewById(R.id.factiondelrequest).performClick();
        waitFor(() -> !texts(sent).contains("Dimitris"));
        assertFalse(server.friends.requested("10006", "10002"));

        identity("10002", "Dimitris", "tok-dimitris");
        FragmentWall_Nickname profile = profile("Maria");
        RecyclerView friends = profile.findViewById(R.id.rvfriends);
        row(friends, "Maria").findViewById(R.id.factionunfriend).performClick();
        // The confirmation text must warn that the chat is deleted along with the friendship, and
        // the dialog's positive button confirms the unfriend.
        assertTrue(texts(dialog().getWindow().getDecorView()).get(1).startsWith("Unfriending 'Maria' will delete the chat"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !texts(friends).contains("Maria"));
        assertFalse(server.friends.friends("10002", "10005"));

        // After an unfriend, the remaining friend's Message action still opens a chat with that
        // friend's id.
        row(friends, "Eleni").findViewById(R.id.factionmsg).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(10003L, chat.getLongExtra("id", 0));
    }

    @Test
    public void findUsersFromTheMenuAndAddAFriend() {
        identity("10003", "Eleni", "tok-eleni");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_findusers);
        Intent sent = shadowOf(main).getNextStartedActivity();
        // The menu starts Users with actiontype 3, the mode in which it shows the add-a-friend
        // hint. The mention picker further down uses 2.
        assertEquals(3, sent.getIntExtra("actiontype", 0));
        Users users = Robolectric.buildActivity(Users.class, sent).setup().get();
        RecyclerView list = users.findViewById(R.id.rvbot);
        waitFor(() -> texts(list).contains("Kostas"));
        assertTrue(texts(users.getWindow().getDecorView()).contains("Tap on a user to add as a friend"));
        tap(list, row(list, "Kostas"));
        waitFor(() -> server.friends.requested("10003", "10006"));

        // The second user in the list is not verified. The tap is refused with a toast, while the
        // tap on the verified user sent a request.
        tap(list, row(list, "Nikos"));
        assertEquals("You cannot send a friend request to a non Verified User", toast());
    }

    @Test
    public void offlineTheUsersListComesFromTheCache() {
        identity("10003", "Eleni", "tok-eleni");
        Intent intent = new Intent(context, Users.class).putExtra("actiontype", 3);
        // The first launch is online, so it loads the users and fills the cache that the offline
        // launch reads.
        RecyclerView online = Robolectric.buildActivity(Users.class, intent).setup().get().findViewById(R.id.rvbot);
        waitFor(() -> texts(online).contains("Kostas"));

        TestMainApplication.setWifi(context, false);
        // The same intent is launched again with Wi-Fi off, so the rows can come only from the
        // cache. Tapping a row then sends no request.
        RecyclerView offline = Robolectric.buildActivity(Users.class, intent).setup().get().findViewById(R.id.rvbot);
        waitFor(() -> texts(offline).contains("Kostas"));
        tap(offline, row(offline, "Kostas"));
        assertEquals("Please go online to send this friend request", toast());
        assertFalse(server.friends.requested("10003", "10006"));
    }

    FriendsMessagesChat chat(long other, String nname) {
        // The chat needs the other user's id, nickname and username, as the profile's Message
        // action passes them.
        Intent intent = new Intent(context, FriendsMessagesChat.class).putExtra("id", other).putExtra("nname", nname).putExtra("uname", "@user" + other);
        FriendsMessagesChat chat = Robolectric.buildActivity(FriendsMessagesChat.class, intent).setup().get();
        return chat;
    }

    @Test
    public void chatLoadsTheThreadAndAMessageReachesTheFriend() {
        identity("10002", "Dimitris", "tok-dimitris");
        FriendsMessagesChat chat = chat(10003, "Eleni");
        RecyclerView list = chat.findViewById(R.id.rv);
        waitFor(() -> texts(list).contains("Great, see you there!"));
        assertTrue(texts(list).contains("Yes, with my brother. Gate 5 as usual."));

        ((EditText) chat.findViewById(R.id.wallpostreplytext)).setText("See you at gate 5");
        // Sending must both store the text on the server for the pair and mark the row as Sent.
        chat.findViewById(R.id.wallpostdo).performClick();
        waitFor(() -> server.friends.messages("10002", "10003").contains("See you at gate 5"));
        waitFor(() -> texts(list).containsAll(List.of("See you at gate 5", "Sent")));

        identity("10003", "Eleni", "tok-eleni");
        // After the switch to the other user, her chat with 10002 loads the thread from the
        // server, and the new message is part of it.
        RecyclerView hers = chat(10002, "Dimitris").findViewById(R.id.rv);
        waitFor(() -> texts(hers).contains("See you at gate 5"));
    }

    @Test
    public void aCancelledCameraAttachesNothingAndAGalleryPhotoIsAttachedAndPreviewed() throws Exception {
        // The permissions are granted up front, so the camera and gallery choices start their
        // activities directly.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PostingTest.MediaStoreStandIn.register(context);
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("photo_terms_300", false).commit();
        identity("10002", "Dimitris", "tok-dimitris");
        FriendsMessagesChat chat = chat(10003, "Eleni");
        chat.findViewById(R.id.addphototoreply).performClick();
        // Item 0 of the source dialog starts the camera. A cancelled result must leave photoPath
        // empty.
        dialog().getListView().performItemClick(null, 0, 0);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("", chat.photoPath);

        chat.findViewById(R.id.addphototoreply).performClick();
        // Item 1 starts the gallery. An OK result with a media content URI is copied to a file
        // whose name ends in _IMG_1.jpg, and a preview is added under layoutextras_image.
        dialog().getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));
        assertTrue(chat.photoPath.endsWith("_IMG_1.jpg"));
        assertTrue(((android.view.ViewGroup) chat.findViewById(R.id.layoutextras_image)).getChildCount() > 0);
    }

    @Test
    public void aPushedMessageShowsAndIsMarkedRead() throws Exception {
        identity("10002", "Dimitris", "tok-dimitris");
        RecyclerView list = chat(10003, "Eleni").findViewById(R.id.rv);
        waitFor(() -> texts(list).contains("Great, see you there!"));
        // Posts a message as user 10003 straight to the endpoint, the way the other device would.
        // The JSON reply supplies the message id and thread used in the broadcast.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppConfig.friendNewMessageUrl).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("uid=10003&receiver=10002&utoken=tok-eleni&rtext=Kickoff+at+8&msgtype=1".getBytes());
        org.json.JSONObject sent = new org.json.JSONObject(new String(c.getInputStream().readAllBytes()));
        String msgId = sent.getString("msgid");

        // The broadcast carries what a push delivers. Because the message id is included, the chat
        // can both show the text and mark that message read on the server.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("privatemsg.10003").putExtra("msg", "Kickoff at 8")
                .putExtra("msgdate", "2026-12-18 10:00:00").putExtra("msgid", sent.getLong("msgid")).putExtra("msgthread", sent.getLong("thread")));
        waitFor(() -> texts(list).contains("Kickoff at 8") && server.friends.read(msgId));
    }

    @Test
    public void aFailedMessageIsSentAgainOnTap() {
        identity("10002", "Dimitris", "tok-dimitris");
        FriendsMessagesChat chat = chat(10003, "Eleni");
        RecyclerView list = chat.findViewById(R.id.rv);
        waitFor(() -> texts(list).contains("Great, see you there!"));
        // With a token the server does not accept, the send fails. The row then offers a retry,
        // and nothing is stored.
        AppConfig.sessionToken = "expired";
        ((EditText) chat.findViewById(R.id.wallpostreplytext)).setText("Hello again");
        chat.findViewById(R.id.wallpostdo).performClick();
        waitFor(() -> texts(list).contains("Failed - Tap to retry"));
        assertFalse(server.friends.messages("10002", "10003").contains("Hello again"));

        AppConfig.sessionToken = "tok-dimitris";
        // With the valid token restored, tapping the failed row resends the same text.
        row(list, "Failed - Tap to retry").performClick();
        waitFor(() -> server.friends.messages("10002", "10003").contains("Hello again"));
    }

    @Test
    public void aMentionPickedFromTheUsersGoesIntoTheMessage() {
        identity("10002", "Dimitris", "tok-dimitris");
        FriendsMessagesChat chat = chat(10003, "Eleni");
        // The @ button starts Users for a result in actiontype 2, the picker mode.
        chat.findViewById(R.id.wallatuser).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(2, pick.getIntExtra("actiontype", 0));
        Users users = Robolectric.buildActivity(Users.class, pick).setup().get();
        RecyclerView list = users.findViewById(R.id.rvbot);
        waitFor(() -> texts(list).contains("Maria"));
        tap(list, row(list, "Maria"));
        // 300 ms of looper time lets the tap's delayed handling run and finish the picker.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(users.isFinishing());
        // Robolectric does not pass results between separately built activities, so the picker's
        // result intent is delivered to the chat by hand. The nickname then arrives with an @ in
        // front and a trailing space.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(users).getResultIntent());
        assertEquals("@Maria ", ((EditText) chat.findViewById(R.id.wallpostreplytext)).getText().toString());
    }

    @Test
    public void emptyMessageIsNotSent() {
        identity("10002", "Dimitris", "tok-dimitris");
        FriendsMessagesChat chat = chat(10003, "Eleni");
        chat.findViewById(R.id.wallpostdo).performClick();
        // Sending an empty field sets the field's required error instead of posting anything.
        assertEquals(chat.getString(R.string.error_field_required), ((EditText) chat.findViewById(R.id.wallpostreplytext)).getError().toString());
    }

    @Test
    public void blockReportUnblockAndUnfriendFromTheChatMenu() {
        identity("10002", "Dimitris", "tok-dimitris");
        FriendsMessagesChat chat = chat(10003, "Eleni");
        waitFor(() -> texts(chat.findViewById(R.id.rv)).contains("Great, see you there!"));
        // The menu handler is called directly with a RoboMenuItem carrying the item id. Blocking
        // swaps the reply area for the unblock layout.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.blockchatuser));
        waitFor(() -> chat.findViewById(R.id.unblocklayout).isShown());
        assertTrue(server.friends.blocked("10002", "10003"));

        chat.findViewById(R.id.unblockuser).performClick();
        waitFor(() -> !server.friends.blocked("10002", "10003") && chat.findViewById(R.id.replylayout).isShown());

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.reportchatuser));
        ListView reasons = dialog().getListView();
        // The reason at list position 2 is sent to the server as "3", so positions are sent
        // one-based.
        reasons.performItemClick(reasons.getAdapter().getView(2, null, reasons), 2, 2);
        waitFor(() -> server.friends.reports().size() == 1);
        assertTrue(server.friends.reports().get(0).contains("\"reason\":\"3\""));

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.unfriendchatuser));
        // Confirming an unfriend from the chat ends the friendship on the server and finishes the
        // chat.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(chat::isFinishing);
        assertFalse(server.friends.friends("10002", "10003"));
    }
}
