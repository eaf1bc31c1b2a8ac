/*
 * Tests the account screens end to end against the test server: profile, nickname change, login,
 * logout, registration with a mailed password, deletion, data download and viewing another user.
 * Each test first writes a stored identity with identity(), then builds the activity it needs.
 * Chained screens are followed through started(), and results are passed back with receiveResult
 * when a parent activity must react. Outcomes are checked in three places: the shown texts or
 * dialogs, the app_members preferences with the static AppConfig fields, and the server's account,
 * mail and friend records.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import www.aeklinks.com.AppTest;
import www.aeklinks.com.DeleteUserAccount;
import www.aeklinks.com.DownloadUserinfo;
import www.aeklinks.com.MainActivity;
import www.aeklinks.com.R;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /** Stores an identity as start-up or login leaves it, and configures the app. */
    SharedPreferences identity(String uid, String nick, String status, String token, boolean loggedIn) {
        // Preferences file app_members opened with mode 0 (private). The username is derived from
        // the uid, e.g. 10002 gives user10002. commit() writes at once, so the activity built next
        // reads these values.
        SharedPreferences members = context.getSharedPreferences("app_members", 0);
        members.edit().putString("app_uid", uid).putString("app_uname", "user" + uid).putString("app_nickname", nick)
                .putString("app_ustatus", status).putString("app_utoken", token).putBoolean("app_uloggedin", loggedIn).commit();
        acceptTerms();
        return members;
    }

    static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty list stands for no dialog or a dismissed one, so a waitFor on contains(...)
        // keeps waiting until the expected dialog is actually showing.
        return d == null || !d.isShowing() ? List.of() : texts(d.getWindow().getDecorView());
    }

    static <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes, and so removes, the next started intent from the shadow's queue. Its component
        // must be the expected class, and the activity is then built from that intent so its
        // extras reach it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void profileShowsStatsAndSavesANewNickname() {
        // A verified, logged-in identity; the profile loads its stats from the server, and the
        // wait ends once the post count has arrived.
        identity("10002", "Dimitris", "verified", "tok-dimitris", true);
        FragmentWall_Nickname profile = Robolectric.buildActivity(FragmentWall_Nickname.class).setup().get();
        waitFor(() -> texts(profile.getWindow().getDecorView()).contains("My total posts: 1"));
        List<String> shown = texts(profile.getWindow().getDecorView());
        // The seed makes Dimitris a member for 900 days, counted back from today.
        String since = LocalDate.now(ZoneOffset.UTC).minusDays(900).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH));
        assertTrue(shown.containsAll(List.of("user10002", "Verified", "Logout", "Member since " + since)));

        // key by key, as a hardware keyboard commits it
        EditText nickname = profile.findViewById(R.id.nicknametext);
        nickname.setText("");
        // Appending one character at a time makes any text listener on the field run once per key,
        // unlike the single setText used by type().
        for (char c : "Dimitrakis".toCharArray()) nickname.append(String.valueOf(c));
        profile.findViewById(R.id.nicknamedo).performClick();
        waitFor(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        // The new nickname must reach both the server account and the locally stored app_nickname.
        assertEquals("Dimitrakis", server.accounts.nickname("10002"));
        assertEquals("Dimitrakis", context.getSharedPreferences("app_members", 0).getString("app_nickname", ""));
    }

    @Test
    public void nicknameTakenOrBadIsRefused() {
        identity("10004", "Nikos", "guest", "tok-nikos", false);
        FragmentWall_Nickname profile = Robolectric.buildActivity(FragmentWall_Nickname.class).setup().get();
        EditText field = profile.findViewById(R.id.nicknametext);
        // This nickname belongs to another seeded account (the one with uid 10003 below), so the
        // server answer sets an error on the field.
        type(profile, R.id.nicknametext, "Eleni");
        profile.findViewById(R.id.nicknamedo).performClick();
        waitFor(() -> field.getError() != null);
        assertEquals("This nickname is already taken", field.getError().toString());

        // This value is refused with a dialog instead of a field error, and neither refusal
        // changes the server record or closes the screen.
        type(profile, R.id.nicknametext, "stupid fan");
        profile.findViewById(R.id.nicknamedo).performClick();
        waitFor(() -> dialogTexts().contains("Please use proper words in your nickname"));
        assertEquals("Nikos", server.accounts.nickname("10004"));
        assertFalse(profile.isFinishing());
    }

    @Test
    public void loginFromTheProfileSwitchesToTheVerifiedAccount() {
        SharedPreferences members = identity("10004", "Nikos", "guest", "tok-nikos", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setnickname).performClick();
        // peek leaves the intent in the queue for started() to take, while keeping a copy to
        // address the result back to MainActivity's request.
        Intent sent = shadowOf(main).peekNextStartedActivity();
        FragmentWall_Nickname profile = started(main, FragmentWall_Nickname.class);
        profile.findViewById(R.id.userlogin).performClick();
        // The profile's result intent after the login tap is forwarded to MainActivity, which
        // reacts by starting User_Login, taken on the next line.
        shadowOf(main).receiveResult(sent, Activity.RESULT_OK, shadowOf(profile).getResultIntent());

        User_Login login = started(main, User_Login.class);
        type(login, R.id.rEmail, "dimitris@example.com");
        type(login, R.id.rPass, "kitrina21");
        login.findViewById(R.id.loginlogin).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // After login the verified account's uid replaces the guest's, and the guest uid is kept
        // under temp_app_uid.
        assertEquals("10002", members.getString("app_uid", ""));
        assertEquals("10004", members.getString("temp_app_uid", ""));
        assertTrue(members.getBoolean("app_uloggedin", false));
        assertEquals("Dimitris", AppConfig.userNickname);
        // The token stored locally must be one the server accepts for the new uid.
        assertTrue(server.accounts.tokenOk("10002", members.getString("app_utoken", "")));
    }

    @Test
    public void loginNeedsBothFieldsAndTheRightPassword() {
        identity("10004", "Nikos", "guest", "tok-nikos", false);
        User_Login login = Robolectric.buildActivity(User_Login.class).setup().get();
        // With both fields empty, the required-field errors are set at once, without waiting for
        // the server.
        login.findViewById(R.id.loginlogin).performClick();
        assertEquals("Required field", ((EditText) login.findViewById(R.id.rEmail)).getError().toString());
        assertEquals("Required field", ((EditText) login.findViewById(R.id.rPass)).getError().toString());

        type(login, R.id.rEmail, "dimitris@example.com");
        type(login, R.id.rPass, "wrong");
        login.findViewById(R.id.loginlogin).performClick();
        waitFor(() -> dialogTexts().contains("Wrong email/username or password"));
        assertFalse(login.isFinishing());
        // A failed login leaves the guest identity in place.
        assertEquals("10004", AppConfig.userId);
    }

    @Test
    public void forgotPasswordMailsANewOne() {
        identity("10004", "Nikos", "guest", "tok-nikos", false);
        User_Login login = Robolectric.buildActivity(User_Login.class).setup().get();
        type(login, R.id.rEmail, "eleni@example.com");
        login.findViewById(R.id.forgotpass).performClick();
        // startsWith is used because the confirmation text continues after this opening.
        waitFor(() -> dialogTexts().stream().anyMatch(t -> t.startsWith("Done! Please check your inbox")));
        assertNotNull(server.accounts.mailedPassword("eleni@example.com"));
    }

    @Test
    public void logoutBringsTheGuestBackAndEndsTheToken() {
        SharedPreferences members = identity("10004", "Nikos", "guest", "tok-nikos", false);
        User_Login login = Robolectric.buildActivity(User_Login.class).setup().get();
        // The login field also accepts the username rather than the email.
        type(login, R.id.rEmail, "user10002");
        type(login, R.id.rPass, "kitrina21");
        login.findViewById(R.id.loginlogin).performClick();
        waitFor(login::isFinishing);
        // The token is read before logout so the server can be asked afterwards whether it was
        // ended.
        String token = members.getString("app_utoken", "");
        FragmentWall_Nickname profile = Robolectric.buildActivity(FragmentWall_Nickname.class).setup().get();
        profile.findViewById(R.id.loginlogout).performClick();
        waitFor(profile::isFinishing);
        assertEquals("logout", shadowOf(profile).getResultIntent().getStringExtra("action"));
        // Logout restores the guest uid and nickname and clears the logged-in flag.
        assertEquals("10004", members.getString("app_uid", ""));
        assertEquals("Nikos", AppConfig.userNickname);
        assertFalse(AppConfig.isLoggedIn);
        assertFalse(server.accounts.tokenOk("10002", token));
    }

    @Test
    public void registerAndActivateWithTheMailedPassword() {
        SharedPreferences members = identity("10004", "Nikos", "guest", "tok-nikos", false);
        FragmentWall_Nickname profile = Robolectric.buildActivity(FragmentWall_Nickname.class).setup().get();
        profile.findViewById(R.id.becomeverified).performClick();
        BecomeVerified verify = started(profile, BecomeVerified.class);
        type(verify, R.id.rEmail, "nikos@example.com");
        verify.findViewById(R.id.termsagree).performClick();
        verify.findViewById(R.id.becomeverifiednext).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A guest that registers an address moves to pending_linked, locally and on the server,
        // and the activation part of the screen appears.
        waitFor(() -> "pending_linked".equals(members.getString("app_ustatus", "")));
        assertTrue(verify.findViewById(R.id.emailactivation).isShown());
        assertEquals("pending_linked", server.accounts.status("10004"));

        // The password the server mailed to the address is typed back to activate the account,
        // which makes it verified and logged in.
        type(verify, R.id.rPass, server.accounts.mailedPassword("nikos@example.com"));
        verify.findViewById(R.id.becomeverifiednext2).performClick();
        waitFor(verify::isFinishing);
        assertEquals("activated", shadowOf(verify).getResultIntent().getStringExtra("action"));
        assertEquals("verified", server.accounts.status("10004"));
        assertTrue(members.getBoolean("app_uloggedin", false));
    }

    @Test
    public void registerChecksTheAddressAndTheTerms() {
        identity("10004", "Nikos", "guest", "tok-nikos", false);
        BecomeVerified verify = Robolectric.buildActivity(BecomeVerified.class).setup().get();
        // A malformed address is refused locally. A valid one with the terms box unticked is
        // refused with a toast, and both leave the server status at guest.
        type(verify, R.id.rEmail, "nikos-at-example");
        verify.findViewById(R.id.becomeverifiednext).performClick();
        assertEquals("Invalid email format", ((EditText) verify.findViewById(R.id.rEmail)).getError().toString());
        type(verify, R.id.rEmail, "nikos@example.com");
        verify.findViewById(R.id.becomeverifiednext).performClick();
        assertEquals("To continue you have to read and agree to our Terms of Use and Privacy Policy", toast());
        assertEquals("guest", server.accounts.status("10004"));
    }

    @Test
    public void deleteAccountFromTheMenuAsksTheVerifiedUsersPassword() {
        SharedPreferences members = identity("10002", "Dimitris", "verified", "tok-dimitris", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem calls the menu handler. The started-for-result request is kept so its
        // result can be delivered to MainActivity later.
        shadowOf(main).clickMenuItem(R.id.action_deleteaccount);
        Intent sent = shadowOf(main).peekNextStartedActivityForResult().intent;
        DeleteUserAccount delete = started(main, DeleteUserAccount.class);
        delete.findViewById(R.id.deletedyes).performClick();
        // The verified user's deletion asks for the password in a dialog, and findEdit reaches its
        // input field.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(prompt).setText("wrong");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong password shows an error dialog and leaves the account untouched.
        waitFor(() -> dialogTexts().contains("Wrong password"));
        assertEquals("verified", server.accounts.status("10002"));

        delete.findViewById(R.id.deletedyes).performClick();
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(prompt).setText("kitrina21");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(delete::isFinishing);
        // After deletion the server no longer knows uid 10002 (empty status). The app moves to
        // another uid whose status, locally and on the server, is deleted.
        assertEquals("", server.accounts.status("10002"));
        assertEquals("deleted", members.getString("app_ustatus", ""));
        assertEquals("deleted", server.accounts.status(members.getString("app_uid", "")));
        // Delivering the deletion result to MainActivity must leave userDataChanged false.
        shadowOf(main).receiveResult(sent, Activity.RESULT_OK, null);
        assertFalse(AppConfig.userDataChanged);
    }

    @Test
    public void aDeletedGuestStartsANewVerifiedAccountFromTheLogin() {
        SharedPreferences members = identity("10004", "Nikos", "guest", "tok-nikos", false);
        DeleteUserAccount delete = Robolectric.buildActivity(DeleteUserAccount.class).setup().get();
        // A guest's deletion finishes without a password prompt.
        delete.findViewById(R.id.deletedyes).performClick();
        waitFor(delete::isFinishing);
        assertEquals("", server.accounts.status("10004"));

        User_Login login = Robolectric.buildActivity(User_Login.class).setup().get();
        login.findViewById(R.id.newverifieduser).performClick();
        BecomeVerified verify = started(login, BecomeVerified.class);
        type(verify, R.id.rEmail, "nikos@example.com");
        verify.findViewById(R.id.termsagree).performClick();
        verify.findViewById(R.id.becomeverifiednext).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Registering after deletion goes through pending_new rather than pending_linked, and
        // activation makes the account under the current uid verified.
        waitFor(() -> "pending_new".equals(members.getString("app_ustatus", "")));
        type(verify, R.id.rPass, server.accounts.mailedPassword("nikos@example.com"));
        verify.findViewById(R.id.becomeverifiednext2).performClick();
        waitFor(verify::isFinishing);
        assertEquals("verified", server.accounts.status(members.getString("app_uid", "")));
    }

    static EditText findEdit(Dialog d) {
        // Breadth-first walk over the dialog's view tree. It returns the first EditText reached,
        // or null if there is none.
        java.util.ArrayDeque<android.view.View> q = new java.util.ArrayDeque<>(List.of(d.getWindow().getDecorView()));
        while (!q.isEmpty()) {
            android.view.View v = q.poll();
            if (v instanceof EditText) return (EditText) v;
            if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) q.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        return null;
    }

    @Test
    public void downloadMyDataFetchesTheZipOfTheAccount() throws Exception {
        identity("10002", "Dimitris", "verified", "tok-dimitris", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_mydata);
        DownloadUserinfo download = started(main, DownloadUserinfo.class);
        // Confirming shows a toast and enqueues a DownloadManager request. Robolectric's
        // DownloadManager only records requests, so the test fetches the URI itself.
        download.findViewById(R.id.downloadyes).performClick();
        assertEquals("File downloading, check your notification bar.", toast());
        DownloadManager dm = (DownloadManager) context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        ZipInputStream zip = new ZipInputStream(c.getInputStream());
        // The response must be a zip whose first entry, account.json, contains the account's
        // nickname.
        assertEquals("account.json", zip.getNextEntry().getName());
        assertTrue(new String(zip.readAllBytes(), "UTF-8").contains("\"Dimitris\""));
        assertTrue(download.isFinishing());
    }

    @Test
    public void deletedAccountHasNoDataToDownload() {
        // A deleted identity with no nickname or token; the download screen must close during
        // setup and explain why in a toast.
        identity("10009", "", "deleted", "", false);
        DownloadUserinfo download = Robolectric.buildActivity(DownloadUserinfo.class).setup().get();
        assertTrue(download.isFinishing());
        assertEquals("Cannot download information of a deleted account", toast());
    }

    @Test
    public void viewAnotherUserAndSendAFriendRequest() {
        identity("10003", "Eleni", "verified", "tok-eleni", true);
        // The viewed user is given through the uid, uname and nname extras. The wait ends once the
        // server's member-since line has arrived.
        Intent intent = new Intent(context, ViewUser.class).putExtra("uid", "10006").putExtra("uname", "@user10006").putExtra("nname", "Kostas");
        ViewUser view = Robolectric.buildActivity(ViewUser.class, intent).setup().get();
        waitFor(() -> texts(view.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Member since")));
        assertTrue(texts(view.getWindow().getDecorView()).containsAll(List.of("Kostas", "@user10006")));
        view.findViewById(R.id.requestfriend).performClick();
        // The server must record a friend request from the stored uid 10003 to the viewed uid
        // 10006.
        waitFor(() -> server.friends.requested("10003", "10006"));
    }
}
