/*
 * Robolectric tests of posting on the wall: new posts with emoji, mentions and hashtags, replies,
 * edits, and photos from the camera, the gallery or the lineup builder. They also cover the
 * refusals of the composer and the wall. Before each test a guest member is written to the
 * app_members preferences and MainApplication.configure rereads it. Tests build composer screens
 * from the intents the wall records, hand back picker, camera and crop results with receiveResult,
 * and read what the test server stored through server.wall. Helpers find rows and buttons by text,
 * post over HTTP, write small JPEGs and tap picker rows with raw touch events.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import www.aeklinks.com.AppTest;
import www.aeklinks.com.MainActivity;
import www.aeklinks.com.MainApplication;
import www.aeklinks.com.TestMainApplication;

@RunWith(RobolectricTestRunner.class)
public class PostingTest extends AppTest {

    @Before
    public void signInAsGuestWithNickname() {
        // The member is user 10004, with nickname Nikos, token tok-nikos and status guest. commit
        // writes synchronously, unlike apply, so configure below already sees the values.
        context.getSharedPreferences("app_members", 0).edit().putString("app_uid", "10004").putString("app_uname", "user10004")
                .putString("app_nickname", "Nikos").putString("app_utoken", "tok-nikos").putString("app_ustatus", "guest").commit();
        acceptTerms();
        // configure rereads the stored member, so it must come after the commit. Tests that change
        // the member later call it again.
        MainApplication.configure(context);
    }

    /**
     * The "fragment" extra opens the wall tab. The wait ends once the wall fragment has a view
     * showing its welcome text.
     */
    private MainActivity openWall() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("fragment", "wall")).setup().get();
        waitFor(() -> wall(main).getView() != null && texts(wall(main).getView()).contains("Welcome to the Wall"));
        return main;
    }

    private static WallFragment wall(MainActivity main) {
        // FragmentPagerAdapter tags each page fragment "android:switcher:" + pager id + ":" +
        // position, so ":1" selects the page at index 1 of R.id.pager.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + www.aeklinks.com.R.id.pager + ":1");
        return (WallFragment) f;
    }

    /** The wall row that shows a text, or null. */
    private static View row(MainActivity main, String text) {
        // Only rows currently laid out as RecyclerView children are searched, so a row outside the
        // visible list yields null.
        return rowOf(wall(main).getView().findViewById(R.id.rvwallposts), text);
    }

    /**
     * Depth-first search for the first Button whose text equals the label, or null when none
     * matches.
     */
    private static View button(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** A post that Nikos made a moment ago, sent to the server directly. */
    private String postedByNikos(String text) throws Exception {
        // Posts straight to the new-post endpoint, outside the app, so the post already exists
        // when the wall loads.
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.wallNewPostUrl).openConnection();
        c.setDoOutput(true);
        // The text is URL-encoded, and the uid and token match what signInAsGuestWithNickname
        // stored.
        c.getOutputStream().write(("uid=10004&utoken=tok-nikos&rtext=" + URLEncoder.encode(text, "UTF-8")).getBytes());
        // The endpoint answers post_ok for an accepted post; any other reply fails the test here.
        assertEquals("post_ok", new String(c.getInputStream().readAllBytes()));
        // The server's latest id belongs to this post, since nothing else posts in between.
        return server.wall.lastPostId();
    }

    /** A new-post screen, opened as the wall opens it. */
    private FragmentWall_Newpost composer() {
        return Robolectric.buildActivity(FragmentWall_Newpost.class).setup().get();
    }

    /** A small photo as a camera or the gallery leaves it. */
    private static void writePhoto(OutputStream out) throws Exception {
        // Writes a black 200×120 RGB JPEG; the photo tests compare the served width with these 200
        // pixels.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 120, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        // The stream is closed here, so callers pass a fresh stream they do not use afterwards.
        out.close();
    }

    /** Posts the composer's photo and returns what the photo endpoint serves for the new post. */
    private Bitmap postAndFetchPhoto(FragmentWall_Newpost post) throws Exception {
        // Sending the post must end with the composer finishing with RESULT_OK.
        post.findViewById(R.id.wallpostdo).performClick();
        waitFor(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        String pid = server.wall.lastPostId();
        // No text was typed, so the stored text is empty.
        assertEquals("", server.wall.text(pid));
        // The photo is fetched back by post id from the server's photo endpoint and decoded into a
        // Bitmap for the width checks.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "mobile_json_wall_posts_getphoto.aspx?id=" + pid).openConnection();
        return BitmapFactory.decodeStream(c.getInputStream());
    }

    /** Opens the picker the composer started, taps the row that shows a text and hands its result back. */
    private static void pick(Activity composer, Class<? extends Activity> picker, String rowText) {
        // The picker's intent is the composer's next recorded start. The picker is built from it,
        // with its list in R.id.rvbot.
        Intent started = shadowOf(composer).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(picker, started).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvbot);
        waitFor(() -> rowOf(list, rowText) != null);
        View row = rowOf(list, rowText);
        long t = SystemClock.uptimeMillis();
        // A tap is sent as a raw DOWN, then an UP 50 ms later, at a point 5 pixels inside the
        // row's top-left corner. Both events are dispatched to the list, which routes them to the
        // row under that point.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, row.getX() + 5, row.getY() + 5, 0));
        // The main looper is advanced 300 ms so that whatever the tap posted to the main thread
        // runs before the picker is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(screen.isFinishing());
        // The picker's result code and intent are fed to the composer as if the picker had
        // returned.
        shadowOf(composer).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static View rowOf(RecyclerView list, String text) {
        // As with row, only laid-out children are searched.
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        return null;
    }

    private static String dialogMessage() {
        // Reads the message view of the latest dialog Robolectric saw.
        return ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Taps the positive button of the latest dialog, which must be an AppCompat AlertDialog. It
     * then drains the main looper so the resulting start or dialog is recorded.
     */
    private static void agree() {
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void textPostWithEmojiTagsAndMentionAppearsOnTopOfTheWall() {
        MainActivity main = openWall();
        main.findViewById(R.id.newpost).performClick();
        // The tap first shows a dialog, and agreeing to it is what starts the composer.
        agree();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FragmentWall_Newpost.class.getName(), started.intent.getComponent().getClassName());
        // The composer is started for a result with request code 700, the same code replies use.
        assertEquals(700, started.requestCode);

        FragmentWall_Newpost post = Robolectric.buildActivity(FragmentWall_Newpost.class, started.intent).setup().get();
        assertEquals("Nikos", ((TextView) post.findViewById(R.id.mynickname)).getText().toString());
        // Text is appended first; the later insertions land after it, as the assertion below
        // shows.
        post.postTextBox.append("Great match");
        // The emoji panel opens, and the first emoji in its first row is tapped.
        post.findViewById(R.id.buttonEmojis).performClick();
        ((android.view.ViewGroup) post.emojiLayout.getChildAt(0)).getChildAt(0).performClick();

        post.findViewById(R.id.wallatuser).performClick();
        Intent users = shadowOf(post).getNextStartedActivity();
        assertEquals(Users.class.getName(), users.getComponent().getClassName());
        // The Users picker's reply is built by hand: atuser is the visible mention, and atuserdata
        // is the id|username|mention record the server must store.
        shadowOf(post).receiveResult(users, Activity.RESULT_OK, new Intent().putExtra("atuser", "@Eleni").putExtra("atuserdata", "10003|user10003|@Eleni"));
        post.findViewById(R.id.wallhashtagbtn).performClick();
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("thehashtag", "#AEK"));
        post.findViewById(R.id.wallbotbtn).performClick();
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("htag", "#Stadium"));
        String text = post.postTextBox.getText().toString();
        // The emoji follows the text with no space, while each picker's value is followed by a
        // space, which gives the trailing space.
        assertEquals("Great match\uD83D\uDE00 @Eleni #AEK #Stadium ", text);

        post.findViewById(R.id.wallpostdo).performClick();
        waitFor(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        String pid = server.wall.lastPostId();
        // The server stores the text without that trailing space.
        assertEquals(text.trim(), server.wall.text(pid));
        // The mention record from the picker reaches the server unchanged.
        assertEquals("10003|user10003|@Eleni", server.wall.mentionsOf(pid));

        // Handing the result back to MainActivity makes the wall show the new text, which is
        // awaited below.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> texts(wall(main).getView()).contains(text.trim()));
    }

    @Test
    public void replyAppearsUnderItsParent() {
        MainActivity main = openWall();
        String parent = "Who is travelling to the away game? #away #AEK";
        // The reply button in the row that holds the parent's text starts the flow, and the same
        // agreement dialog follows.
        row(main, parent).findViewById(R.id.postreplybtn).performClick();
        agree();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FragmentWall_Reply.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(700, started.requestCode);

        FragmentWall_Reply reply = Robolectric.buildActivity(FragmentWall_Reply.class, started.intent).setup().get();
        // Replies take no photo, so the add-photo view is gone.
        assertEquals(View.GONE, reply.findViewById(R.id.addphototopost).getVisibility());
        reply.postTextBox.append("Count me in");
        reply.findViewById(R.id.wallpostdo).performClick();
        waitFor(reply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        String pid = server.wall.lastPostId();
        assertEquals("Count me in", server.wall.text(pid));
        // The reply is linked to the post id that the wall put in the intent's pid extra.
        assertEquals(started.intent.getStringExtra("pid"), server.wall.parent(pid));

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The reply must show inside the parent's row rather than as a row of its own.
        waitFor(() -> row(main, parent) != null && texts(row(main, parent)).contains("Count me in"));
    }

    @Test
    public void ownPostIsEditedWithinItsWindowAndShowsEdited() throws Exception {
        // Posted over HTTP just before the wall opens, so the post is fresh and its Edit button is
        // offered.
        String pid = postedByNikos("First thoughts");
        MainActivity main = openWall();
        waitFor(() -> row(main, "First thoughts") != null);
        button(row(main, "First thoughts"), "Edit").performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FragmentWall_Editpost.class.getName(), started.intent.getComponent().getClassName());
        // The editor receives the post's id as pid.
        assertEquals(pid, started.intent.getStringExtra("pid"));

        FragmentWall_Editpost edit = Robolectric.buildActivity(FragmentWall_Editpost.class, started.intent).setup().get();
        EditText box = edit.findViewById(R.id.walltextbox);
        // The editor loads the text asynchronously, so the box is awaited before it is
        // overwritten.
        waitFor(() -> box.getText().toString().equals("First thoughts"));
        box.setText("Second thoughts");
        edit.findViewById(R.id.wallpostdo).performClick();
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Second thoughts", server.wall.text(pid));
        // The server flags the post as edited, and the wall row then shows its edited view.
        assertTrue(server.wall.edited(pid));

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> row(main, "Second thoughts") != null);
        assertEquals(View.VISIBLE, row(main, "Second thoughts").findViewById(R.id.editedview).getVisibility());
    }

    @Test
    public void cameraPhotoIsCroppedAndPosted() throws Exception {
        // Both permissions are granted up front, so choosing the camera starts it at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentWall_Newpost post = composer();
        post.findViewById(R.id.addphototopost).performClick();
        // The first dialog is the agreement. The source list comes after it, and index 0 there
        // chooses the camera.
        agree();
        android.support.v7.app.AlertDialog source = (android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        source.getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output address belongs to the app's FileProvider authority.
        assertEquals("www.aeklinks.com.fileprovider", output.getAuthority());
        // The camera writes the shot to the file behind the FileProvider address (external-path ".").
        writePhoto(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()))));
        // RESULT_OK comes with no data; the photo is read from the output file, not from the
        // intent.
        shadowOf(post).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ((ViewGroup) post.imageContainer.getChildAt(1)).getChildAt(1).performClick();
        // The tapped view, the second child of the image container's second child, starts cropping
        // with request code 900.
        ShadowActivity.IntentForResult cropIntent = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(900, cropIntent.requestCode);
        Crop crop = Robolectric.buildActivity(Crop.class, cropIntent.intent).setup().get();
        // The image loads asynchronously into crop.bitmap.
        waitFor(() -> crop.bitmap != null);
        // Drawing the crop view once onto an offscreen ARGB_8888 bitmap of its own size runs its
        // drawing code before the crop menu item is chosen.
        crop.cropView.draw(new android.graphics.Canvas(Bitmap.createBitmap(crop.cropView.getWidth(), crop.cropView.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(crop).clickMenuItem(R.id.action_crop);
        waitFor(crop::isFinishing);
        // Only the crop's result code is handed back, with no data.
        shadowOf(post).receiveResult(cropIntent.intent, shadowOf(crop).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        Bitmap served = postAndFetchPhoto(post);
        // The source is 200 pixels wide, so the served width must lie between 1 and 200.
        assertTrue(served.getWidth() > 0 && served.getWidth() <= 200);
    }

    /** Stands in for the platform's media store: answers a picked image's DATA column with its file. */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        /**
         * Set by register and returned by every query, whatever the URI.
         */
        static File picked;

        /** Puts a small photo, IMG_1.jpg, behind the media store's content:// addresses. */
        static void register(android.content.Context context) throws Exception {
            picked = new File(context.getCacheDir(), "IMG_1.jpg");
            writePhoto(new FileOutputStream(picked));
            org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn());
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor.addRow needs one value per column, so this single-value row fits a
            // projection naming one column, such as DATA.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            cursor.addRow(new Object[] {picked.getPath()});
            return cursor;
        }
    }

    @Test
    public void galleryPhotoIsPostedAndServedBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreStandIn.register(context);
        // With photo_terms_300 false, the add-photo tap goes straight to the source list, so no
        // agree() comes before it here.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("photo_terms_300", false).commit();
        FragmentWall_Newpost post = composer();
        post.findViewById(R.id.addphototopost).performClick();
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Index 1 of the source list chooses the gallery, which starts an ACTION_PICK.
        ShadowActivity.IntentForResult gallery = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(post).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The composer's photo path ends with the picked file name after an underscore.
        assertTrue(post.photoPath.endsWith("_IMG_1.jpg"));

        // The gallery photo is served at its full 200 pixels.
        assertEquals(200, postAndFetchPhoto(post).getWidth());
    }

    @Test
    public void builtLineupIsAttachedAsThePhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentWall_Newpost post = composer();
        // A new-post composer shows the lineup button.
        assertEquals(View.VISIBLE, post.findViewById(R.id.buildlineup).getVisibility());
        post.findViewById(R.id.buildlineup).performClick();
        ShadowActivity.IntentForResult builder = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(LineupBuild.class.getName(), builder.intent.getComponent().getClassName());
        File lineup = new File(context.getCacheDir(), "lineup.jpg");
        writePhoto(new FileOutputStream(lineup));
        // The builder's reply carries the saved image's path in lineuppath.
        shadowOf(post).receiveResult(builder.intent, Activity.RESULT_OK, new Intent().putExtra("lineuppath", lineup.getPath()));
        // The container has two children once the image is attached.
        assertEquals(2, post.imageContainer.getChildCount());

        assertEquals(200, postAndFetchPhoto(post).getWidth());
    }

    @Test
    public void composerRefusesEmptyTextAndShowsTheServersRefusals() {
        FragmentWall_Newpost post = composer();
        // Recorded so the end of the test can prove that no refused attempt stored a post.
        String before = server.wall.lastPostId();
        post.findViewById(R.id.wallpostdo).performClick();
        // An empty box fails locally with the required-field error.
        assertEquals(post.getString(R.string.error_field_required), post.postTextBox.getError().toString());

        post.postTextBox.setText("What an idiot referee");
        post.findViewById(R.id.wallpostdo).performClick();
        // The status view hides once the server answers, and a dialog names the word that was
        // refused.
        waitFor(() -> post.findViewById(R.id.post_status).getVisibility() == View.GONE);
        assertTrue(dialogMessage().endsWith("Prohibited words found: idiot"));

        // A token the server does not accept gives the session-expired toast.
        AppConfig.sessionToken = "stale-token";
        post.postTextBox.setText("Fair enough");
        post.findViewById(R.id.wallpostdo).performClick();
        waitFor(() -> "Your session has expired. Please sign in again".equals(toast()));

        // With the server down, the request fails with a network error and the composer stays
        // open.
        server.stop();
        post.findViewById(R.id.wallpostdo).performClick();
        waitFor(() -> "Network error, please try again.".equals(toast()));
        assertFalse(post.isFinishing());
        assertEquals(before, server.wall.lastPostId());
    }

    @Test
    public void afterClearingAppDataANewPostIsAccepted() {
        MainActivity main = openWall();
        // The clear-data menu item opens ClearAppData for a result, and confirming there erases
        // the member's token.
        shadowOf(main).clickMenuItem(R.id.action_cleardata);
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(www.aeklinks.com.ClearAppData.class, sent).setup().get().findViewById(R.id.deleteyes).performClick();
        assertEquals("", context.getSharedPreferences("app_members", 0).getString("app_utoken", ""));
        // the wipe took the test's backend setting with the rest
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("backend_url", server.baseUrl()).commit();
        // After the result is handed back, the wait ends when the session token is tok-nikos
        // again, the value the Before step stored.
        shadowOf(main).receiveResult(sent, Activity.RESULT_OK, null);
        waitFor(() -> AppConfig.sessionToken.equals("tok-nikos"));

        FragmentWall_Newpost post = composer();
        post.postTextBox.setText("Back after clearing the data");
        post.findViewById(R.id.wallpostdo).performClick();
        waitFor(post::isFinishing);
        // The new post is stored, so the new session is accepted.
        assertEquals("Back after clearing the data", server.wall.text(server.wall.lastPostId()));
    }

    @Test
    public void wallGatesTheComposer() {
        MainActivity main = openWall();
        // First gate: offline, refused with a toast.
        TestMainApplication.setWifi(context, false);
        main.findViewById(R.id.newpost).performClick();
        assertEquals("Please go online to post your thoughts", toast());
        TestMainApplication.setWifi(context, true);

        // Second gate: an empty nickname, reread by configure, gives a dialog.
        context.getSharedPreferences("app_members", 0).edit().putString("app_nickname", "").commit();
        MainApplication.configure(context);
        main.findViewById(R.id.newpost).performClick();
        assertEquals("You have to set a nickname before posting on the Wall", dialogMessage());

        // Third gate: a deleted status gives a toast even though the nickname is still empty, so
        // this check takes precedence over the nickname dialog.
        context.getSharedPreferences("app_members", 0).edit().putString("app_ustatus", "deleted").commit();
        MainApplication.configure(context);
        main.findViewById(R.id.newpost).performClick();
        assertEquals("Cannot post using a deleted account", toast());
        // None of the three taps started a screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pickersHandBackWhatTheComposerInserts() {
        FragmentWall_Newpost post = composer();
        post.findViewById(R.id.wallatuser).performClick();
        // Each picker is opened by its button and tapped by row text, and its value goes into the
        // box followed by a space.
        pick(post, Users.class, "Dimitris");
        post.findViewById(R.id.wallhashtagbtn).performClick();
        pick(post, Hashtags.class, "#AEK");
        post.findViewById(R.id.wallbotbtn).performClick();
        pick(post, WallBot.class, "#history");
        assertEquals("@Dimitris #AEK #history ", post.postTextBox.getText().toString());
        // The span from 0 to 9 covers "@Dimitris", which is nine characters long; its text is the
        // id|username|mention record.
        ColoredTextSpan[] mention = post.postTextBox.getText().getSpans(0, 9, ColoredTextSpan.class);
        assertEquals("10002|user10002|@Dimitris", mention[0].text);
    }

    @Test
    public void cameraWaitsForItsPermissions() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("photo_terms_300", false).commit();
        FragmentWall_Newpost post = composer();
        post.findViewById(R.id.addphototopost).performClick();
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // With no permissions granted, choosing the camera first explains which permissions it
        // needs.
        assertTrue(dialogMessage().startsWith("You need to grant access to Camera, Write Storage"));
        agree();
        ShadowActivity.PermissionsRequest asked = shadowOf(post).getLastRequestedPermission();
        // The permission screen is recorded as a started activity. Taking it off here keeps the
        // null check below about the denied path only.
        shadowOf(post).getNextStartedActivity(); // the system's permission screen
        int denied = android.content.pm.PackageManager.PERMISSION_DENIED, granted = android.content.pm.PackageManager.PERMISSION_GRANTED;
        // Results are fed in directly, with the first permission denied and the second granted.
        post.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {denied, granted});
        // A single denial is enough to refuse, and nothing is started.
        assertTrue(toast().startsWith("Permission is denied."));
        assertNull(shadowOf(post).getNextStartedActivity());

        post.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {granted, granted});
        // With every permission granted, the camera starts.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(post).getNextStartedActivity().getAction());
    }
}
