/*
 * Robolectric tests of the wall feed: the welcome dialog, rendering of posts, replies and badges,
 * the offline cache, the go-top button, filters and settings, likes and reports, photo download,
 * clickable nicknames, mentions, hashtags and links, dismissed alerts, the rules and wall key
 * screens, the hashtag picker and the posting gates. Most tests start from openWall, which accepts
 * the terms, marks the welcome as seen, opens MainActivity on the wall tab and waits for a user id
 * and a finished load. They then find a feed row by its text and act on it. Helpers lay the
 * RecyclerView out at a fixed size so its rows exist, read dialogs through ShadowDialog, and take
 * started activities from MainActivity's shadow.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import www.aeklinks.com.AppTest;
import www.aeklinks.com.MainActivity;
import www.aeklinks.com.TestMainApplication;

@RunWith(RobolectricTestRunner.class)
public class WallTest extends AppTest {

    /**
     * Each test assigns these, either through openWall or directly, before reading them.
     */
    MainActivity main;
    WallFragment wall;

    /** Starts the app on the wall tab (welcome already seen), waits for the identity and the feed. */
    void openWall() {
        acceptTerms();
        // Storing false under wallwelcome_11 skips the welcome dialog; the first test shows that
        // accepting the welcome stores this same value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("wallwelcome_11", false).commit();
        Intent intent = new Intent(context, MainActivity.class).putExtra("fragment", "wall");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The user id is set asynchronously after startup; the like, report and wall key checks
        // need it.
        waitFor(() -> AppConfig.userId.length() > 0);
        // "android:switcher:<pager id>:1" is the tag FragmentPagerAdapter gives the page at
        // position 1, so this finds the wall page without going through the adapter.
        wall = (WallFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + www.aeklinks.com.R.id.pager + ":1");
        // The two flags together mark a finished load: loadComplete alone could still be true from
        // an earlier load while another one is running.
        waitFor(() -> wall.loadComplete && !wall.isLoading);
    }

    void reload() {
        // Keeps the current hashtag filter, so a reload does not clear an active hashtag view.
        wall.loadPosts(false, wall.hashtagFilter);
        waitFor(() -> wall.loadComplete && !wall.isLoading);
    }

    RecyclerView list() {
        return laidOut(wall.getView().findViewById(R.id.rvwallposts));
    }

    static RecyclerView laidOut(RecyclerView list) {
        // RecyclerView attaches child views only during layout; 1080 wide with up to 30000 high
        // gives the small test feeds room to attach their rows, so getChildCount can see them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    List<String> rows() {
        return rows(list());
    }

    static List<String> rows(RecyclerView list) {
        laidOut(list);
        List<String> out = new ArrayList<>();
        // Each row becomes its texts joined with " / ", for example "Eleni / @user10003" in the
        // likes list.
        for (int i = 0; i < list.getChildCount(); i++) out.add(String.join(" / ", texts(list.getChildAt(i))));
        return out;
    }

    /** The feed row that shows the text. */
    View row(String text) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches a substring of any text in the row and returns the first such row in layout
            // order.
            if (texts(list.getChildAt(i)).stream().anyMatch(t -> t.contains(text))) return list.getChildAt(i);
        }
        // The message includes every row's text, so a failure shows what the feed actually
        // contained.
        throw new AssertionError("no row " + text + " in " + rows());
    }

    static AlertDialog dialog() {
        // The cast expects the support AlertDialog; the link confirmation in
        // linkInAPostShowsItsPreviewCard is a framework dialog and is read through
        // ShadowAlertDialog instead.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted, so the dialog's effects are
        // visible once press returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void pick(AlertDialog dialog, int item) {
        // A null view is passed, and the position and id are both the item index.
        dialog.getListView().performItemClick(null, item, item);
    }

    Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // started activities in order; the hashtag check uses peekNextStartedActivity to wait
        // without removing it.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void wallShowsPostsRepliesAndBadgesAndWelcomesOnce() {
        acceptTerms();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        wall = (WallFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + www.aeklinks.com.R.id.pager + ":1");
        // MainActivity is built without the wall extra, so switching to the wall tab here is what
        // shows the welcome.
        main.goToTab("wall");
        AlertDialog welcome = dialog();
        assertTrue(welcome.isShowing());
        assertEquals(context.getString(R.string.wallwelcomenew_2), ((TextView) welcome.findViewById(android.R.id.message)).getText().toString());
        press(welcome, AlertDialog.BUTTON_POSITIVE);
        // After the welcome is accepted, wallwelcome_11 is stored as false, the same value
        // openWall writes up front.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wallwelcome_11", true));
        main.goToTab("links");
        main.goToTab("wall");
        // The latest dialog is still the first welcome after leaving the tab and coming back,
        // which proves no second welcome was created.
        assertEquals(welcome, dialog());
        waitFor(() -> wall.loadComplete && !wall.isLoading);

        List<String> rows = rows();
        assertTrue(rows.get(0).startsWith("Welcome to the Wall"));
        View goal = row("What a goal yesterday!");
        List<String> shown = texts(goal);
        assertTrue(shown.containsAll(List.of("Dimitris", "@user10002", "Agreed, unbelievable strike!", "Maria", "3")));
        // The verified badge is shown on this post's row.
        assertEquals(View.VISIBLE, goal.findViewById(R.id.veriuser).getVisibility());
        assertTrue(texts(row("Who is travelling")).contains("NEW"));
        assertEquals(View.VISIBLE, row("Matchday thread").findViewById(R.id.wpost).getVisibility());
    }

    @Test
    public void offlineWallShowsTheCacheUnderABannerAndRefusesLikes() {
        openWall();
        TestMainApplication.setWifi(context, false);
        reload();
        TextView banner = wall.getView().findViewById(R.id.offlinetextwall);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().startsWith("Offline mode, last updated: "));
        assertTrue(row("What a goal yesterday!") != null);
        assertTrue(main.getTitle().toString().endsWith(" (offline)"));
        ((ViewGroup) row("What a goal yesterday!").findViewById(R.id.parentpostlikes)).getChildAt(0).findViewById(R.id.ilikebutton).performClick();
        assertEquals("Cannot like a post in offline mode", toast());
        // The server count for post 3 is still 3, so the refused like never reached the server.
        assertEquals(3, server.wall.likes("3"));
    }

    @Test
    public void goTopButtonShowsAfterScrollingAndReturnsToTheTop() {
        openWall();
        RecyclerView list = wall.getView().findViewById(R.id.rvwallposts);
        // An exact height of 500 makes the feed taller than the list, so scrollBy(0, 600) can move
        // past the first screen and reveal the button.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 500);
        View goTop = wall.getView().findViewById(R.id.btngotop);
        assertEquals(View.GONE, goTop.getVisibility());
        list.scrollBy(0, 600);
        assertEquals(View.VISIBLE, goTop.getVisibility());
        goTop.performClick();
        // A new measure and layout after the click lets the layout manager report the position it
        // jumped to.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 500);
        assertEquals(0, wall.layoutManager.findFirstVisibleItemPosition());
    }

    @Test
    public void filterShowsOnlyPhotoPostsAndTheTipClearsIt() {
        openWall();
        wall.getView().findViewById(R.id.wallfilter).performClick();
        // Item 2 of the filter dialog sets filterMode "30", which leaves one photo post and shows
        // the matching tip text.
        pick(dialog(), 2);
        waitFor(() -> wall.loadComplete && !wall.isLoading && wall.filterMode.equals("30"));
        List<String> rows = rows();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("New stadium progress"));
        TextView tip = wall.getView().findViewById(R.id.filtertips);
        assertEquals(context.getString(R.string.filterview30_en), tip.getText().toString());

        // Tapping the tip clears the filter: filterMode returns to "10", all six rows return and
        // the tip hides.
        tip.performClick();
        waitFor(() -> wall.loadComplete && !wall.isLoading && wall.filterMode.equals("10"));
        assertEquals(6, rows().size());
        assertEquals(View.GONE, tip.getVisibility());
    }

    @Test
    public void wallSettingsAreStoredAndApplied() {
        openWall();
        wall.getView().findViewById(R.id.wallsettings).performClick();
        AlertDialog settings = dialog();
        // The list view is measured and laid out so that getCount and item clicks act on a built
        // list.
        settings.getListView().measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        settings.getListView().layout(0, 0, 800, 2000);
        assertEquals(4, settings.getListView().getCount());
        pick(settings, 2);
        press(settings, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> wall.loadComplete && !wall.isLoading);
        // After the change is saved, boldnickname is stored as "0" and newrepliesontop as "1", and
        // AppConfig.listLayout reads "0".
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(context).getString("boldnickname", ""));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("newrepliesontop", ""));
        assertEquals("0", AppConfig.listLayout);
        TextView nick = row("What a goal").findViewById(R.id.postnickname);
        // A null typeface also counts as not bold, because a TextView may have none set.
        assertTrue(nick.getTypeface() == null || (nick.getTypeface().getStyle() & Typeface.BOLD) == 0);
    }

    @Test
    public void likeAndDislikeChangeTheCounts() {
        openWall();
        View goal = row("What a goal yesterday!");
        View box = ((ViewGroup) goal.findViewById(R.id.parentpostlikes)).getChildAt(0);
        box.findViewById(R.id.ilikebutton).performClick();
        // The like raises post 3 from 3 to 4 both on the server and in the row; the wait needs
        // both because they update separately.
        waitFor(() -> server.wall.likes("3") == 4 && ((TextView) box.findViewById(R.id.likeviews)).getText().toString().equals("4"));
        // The dislike moves the vote: likes drop back to 3 on the server and dislikes rise to 1.
        box.findViewById(R.id.inolikebutton).performClick();
        waitFor(() -> ((TextView) box.findViewById(R.id.nolikeviews)).getText().toString().equals("1"));
        assertEquals(3, server.wall.likes("3"));
        assertEquals(1, server.wall.dislikes("3"));
    }

    @Test
    public void likesListShowsWhoLikedAndDislikedWithMyRowInBold() {
        // The stored account is seeded before openWall so that the current user is 10003, Eleni,
        // whose row the likes list shows in bold.
        context.getSharedPreferences("app_members", 0).edit().putString("app_uid", "10003").putString("app_nickname", "Eleni")
                .putString("app_ustatus", "verified").putString("app_utoken", "tok-eleni").putBoolean("app_uloggedin", true).commit();
        openWall();
        // A long click on the nickname opens a menu; item 1 starts ViewLikesNoLikes for post 3.
        row("What a goal yesterday!").findViewById(R.id.postnickname).performLongClick();
        pick(dialog(), 1);
        Intent likes = nextStarted();
        assertEquals(ViewLikesNoLikes.class.getName(), likes.getComponent().getClassName());
        assertEquals("3", likes.getStringExtra("postid"));
        ViewLikesNoLikes screen = Robolectric.buildActivity(ViewLikesNoLikes.class, likes).setup().get();
        waitFor(() -> ((TextView) screen.findViewById(R.id.likesinfotext)).getText().length() > 0);
        assertTrue(texts(screen.getWindow().getDecorView()).containsAll(List.of("3 Likes", "0 Dislikes", "Dimitris")));
        // Likers appear as Eleni, Maria, Kostas, and the dislikes list is empty, matching "0
        // Dislikes".
        assertEquals(List.of("Eleni / @user10003", "Maria / @user10005", "Kostas / @user10006"), rows(screen.findViewById(R.id.rvlikes)));
        assertEquals(0, screen.<RecyclerView>findViewById(R.id.rvnolikes).getAdapter().getItemCount());
        RecyclerView likers = screen.findViewById(R.id.rvlikes);
        // Only the current user's row uses DEFAULT_BOLD; the next row uses plain DEFAULT.
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) likers.getChildAt(0).findViewById(R.id.lnolnickname)).getTypeface());
        assertEquals(Typeface.DEFAULT, ((TextView) likers.getChildAt(1).findViewById(R.id.lnolnickname)).getTypeface());
    }

    @Test
    public void reportingAPostIsStoredOnceAndAnswered() {
        openWall();
        row("What a goal yesterday!").findViewById(R.id.postreportbtn).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> toast() != null);
        assertEquals("Thank you. The post has been reported to the moderators", toast());
        assertEquals(1, server.wall.reports("3"));

        // A second report of the same post is answered with a different toast, and the server's
        // report count stays at 1.
        row("What a goal yesterday!").findViewById(R.id.postreportbtn).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "You have already reported this post".equals(toast()));
        assertEquals(1, server.wall.reports("3"));
    }

    @Test
    public void photoOpensFullSizeAndDownloads() {
        openWall();
        row("New stadium progress").findViewById(R.id.wpostimage).performClick();
        Intent photo = nextStarted();
        assertEquals(WallFullPhoto.class.getName(), photo.getComponent().getClassName());
        assertTrue(photo.getStringExtra("imgurl").startsWith(server.baseUrl() + "mobile_json_wall_posts_getphoto.aspx?"));
        WallFullPhoto screen = Robolectric.buildActivity(WallFullPhoto.class, photo).setup().get();
        // The storage permission is granted before the click, so the download is queued and the
        // DownloadManager shadow records exactly one request.
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.downloadbtnphoto).performClick();
        assertEquals("Image downloading, check your notification bar.", toast());
        android.app.DownloadManager dm = (android.app.DownloadManager) context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void postTextActionsOpenUsersCopyAndFilterByHashtag() {
        openWall();
        View goal = row("What a goal yesterday!");
        // Clicking the nickname opens ViewUser for the author, uid 10002.
        goal.findViewById(R.id.postnickname).performClick();
        Intent user = nextStarted();
        assertEquals(ViewUser.class.getName(), user.getComponent().getClassName());
        assertEquals("10002", user.getStringExtra("uid"));

        TextView text = goal.findViewById(R.id.wpost).findViewById(R.id.wposttext);
        // The long-click menu's item 2 copies the post's full text, hashtags included, to the
        // clipboard.
        text.performLongClick();
        pick(dialog(), 2);
        ClipboardManager clip = (ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("What a goal yesterday! Best of the season #AEK #goal", clip.getPrimaryClip().getItemAt(0).getText().toString());

        TextView mention = null;
        // The mention sits in a reply rather than in the post text, so all descendants are
        // searched; if several match, the last one found wins.
        for (View v : all(goal)) if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("@Dimitris the keeper")) mention = (TextView) v;
        span(mention, "@Dimitris").onClick(mention);
        assertEquals("10002", nextStarted().getStringExtra("uid"));

        TextView stadium = row("New stadium progress").findViewById(R.id.wposttext);
        // The #stadium span starts WallBotView instead of filtering; the start can come later, so
        // the test peeks without removing the intent.
        span(stadium, "#stadium").onClick(stadium);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(WallBotView.class.getName(), nextStarted().getComponent().getClassName());

        // The #goal span filters the wall itself: filterMode becomes "80", one row is left, and
        // the tip shows the tag.
        span(text, "#goal").onClick(text);
        waitFor(() -> wall.filterMode.equals("80") && wall.loadComplete && !wall.isLoading);
        assertEquals(1, rows().size());
        assertEquals("#goal", ((TextView) wall.getView().findViewById(R.id.filtertips)).getText().toString());
    }

    static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        // Depth-first pre-order walk with the root first, so parents come before their children.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static ClickableSpan span(TextView view, String text) {
        Spanned s = (Spanned) view.getText();
        int at = s.toString().indexOf(text);
        // Collects the clickable spans that overlap the text's first occurrence; a missing text
        // trips the assertion, whose message is that text.
        ClickableSpan[] spans = s.getSpans(at, at + text.length(), ClickableSpan.class);
        assertTrue(text, spans.length > 0);
        // Returns the last overlapping span in the array getSpans returns.
        return spans[spans.length - 1];
    }

    @Test
    public void linkInAPostShowsItsPreviewCard() {
        // the page is fetched over plain http through the stub (as a proxy), with the device's agent
        openWall();
        // This first call lays the list out, binding the row, which starts the link preview fetch
        // that the wait below detects.
        row("Full match report here");
        // The preview is fetched asynchronously; an entry under key "7" in AppConfig.requestParams
        // marks that the request was made.
        waitFor(() -> AppConfig.requestParams.containsKey("7"));
        View card = row("Full match report here").findViewById(R.id.extraview);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(List.of("Kifisia 0-3 AEK: the goals", "Sport Daily", "Open"), texts(card));
        card.findViewById(R.id.linkbtn).performClick();
        assertEquals("http://www.example.com/article.aspx?link=1018", nextStarted().getDataString());
        // The fetched preview is also saved in the Open Graph links cache file under the same key
        // "7".
        assertTrue(AppUtils.loadHashMap(context, AppConfig.ographLinksCacheFile).get("7").contains("Sport Daily"));

        TextView text = row("Full match report here").findViewById(R.id.wposttext);
        // Clicking a link in the text asks for confirmation in a framework AlertDialog; the
        // positive button opens the same URL as the card's button.
        span(text, "http://").onClick(text);
        android.app.AlertDialog visit = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        visit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("http://www.example.com/article.aspx?link=1018", nextStarted().getDataString());
    }

    @Test
    public void dismissedAlertStaysHidden() {
        openWall();
        // Closing the alert removes its row at once, leaving five of the six rows.
        row("Welcome to the Wall").findViewById(R.id.wallalertclose).performClick();
        assertEquals(5, list().getAdapter().getItemCount());
        reload();
        assertFalse(rows().get(0).startsWith("Welcome to the Wall"));
        // The dismissed alert's id "1" is saved in the alerts cache file, so a reload keeps it
        // hidden.
        assertTrue(AppUtils.loadHashMap(context, AppConfig.wallAlertsCacheFile).containsKey("1"));
    }

    @Test
    public void rulesButtonShowsTheWallRules() {
        openWall();
        wall.getView().findViewById(R.id.wallrulesbtn).performClick();
        Intent rules = nextStarted();
        assertEquals(User_Terms.class.getName(), rules.getComponent().getClassName());
        User_Terms screen = Robolectric.buildActivity(User_Terms.class, rules).setup().get();
        TextView terms = screen.findViewById(R.id.usertermsandconditions);
        waitFor(() -> terms.getText().length() > 0);
        assertTrue(terms.getText().toString().startsWith("Wall terms and rules"));
    }

    @Test
    public void wallKeyIsShownAndCopied() {
        openWall();
        wall.getView().findViewById(R.id.wallkey).performClick();
        Intent key = nextStarted();
        assertEquals(User_Wallkey.class.getName(), key.getComponent().getClassName());
        User_Wallkey screen = Robolectric.buildActivity(User_Wallkey.class, key).setup().get();
        TextView text = screen.findViewById(R.id.usertermsandconditions);
        waitFor(() -> text.getText().length() > 0);
        // The key shown must match the one the server stores for this user; the shown text and the
        // copied text use different wording.
        String stored = server.wall.wallKey(AppConfig.userId);
        assertTrue(text.getText().toString().startsWith("Your Wall key is " + stored));
        screen.findViewById(R.id.wallkeycopy).performClick();
        ClipboardManager clip = (ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("Your Wall-Key is: " + stored, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pickedHashtagFiltersTheWall() {
        openWall();
        wall.getView().findViewById(R.id.wallhashtags).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pickIntent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Hashtags.class.getName(), pickIntent.intent.getComponent().getClassName());
        // The picker is started for a result, with AppConfig.delayStep16 as its request code.
        assertEquals(AppConfig.delayStep16, pickIntent.requestCode);
        Hashtags picker = Robolectric.buildActivity(Hashtags.class, pickIntent.intent).setup().get();
        RecyclerView tags = picker.findViewById(R.id.rvbot);
        waitFor(() -> tags.getAdapter() != null && tags.getAdapter().getItemCount() > 0);
        assertEquals("#AEK / The team", rows(tags).get(0));
        // A tap at (10, 10) lands on the first row, the #AEK entry.
        tap(tags, 10, 10);
        // Idling 300 ms lets the picker's tap handling run until it sets its result and finishes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("#AEK", result.getStringExtra("thehashtag"));

        // The picker's result is handed to MainActivity by hand; the wall then filters by #AEK
        // (filterMode "80") and shows two rows.
        shadowOf(main).receiveResult(pickIntent.intent, Activity.RESULT_OK, result);
        waitFor(() -> wall.filterMode.equals("80") && wall.loadComplete && !wall.isLoading);
        assertEquals(2, rows().size());
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap that the list's touch handling
        // can take as a click.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void postingGatesReadTheStoredAccountStatus() {
        openWall();
        View newPost = wall.getView().findViewById(R.id.newpost);
        // An empty nickname blocks posting with a dialog that asks for one.
        AppConfig.userNickname = "";
        newPost.performClick();
        assertEquals("You have to set a nickname before posting on the Wall", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        context.getSharedPreferences("app_members", 0).edit().putString("app_ustatus", "verified").putBoolean("app_uloggedin", false).commit();
        // configure is called again so that the changed stored status, verified but logged out, is
        // read before the next click.
        www.aeklinks.com.MainApplication.configure(context);
        newPost.performClick();
        assertEquals("As a verified user you have to login before posting on the Wall", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        // A deleted account is refused with a toast instead of a dialog.
        context.getSharedPreferences("app_members", 0).edit().putString("app_ustatus", "deleted").commit();
        www.aeklinks.com.MainApplication.configure(context);
        newPost.performClick();
        assertEquals("Cannot post using a deleted account", toast());
    }
}
