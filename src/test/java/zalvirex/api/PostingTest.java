package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import www.aeklinks.com.AppTest;
import www.aeklinks.com.MainActivity;
import www.aeklinks.com.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class PostingTest extends AppTest {

    @Before
    public void signInAsGuestWithNickname() {
        context.getSharedPreferences("app_members", 0).edit().putString("app_uid", "10004").putString("app_uname", "user10004")
                .putString("app_nickname", "Nikos").putString("app_utoken", "tok-nikos").putString("app_ustatus", "guest").commit();
        acceptTerms();
        MainApplication.configure(context);
    }

    private MainActivity openWall() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("fragment", "wall")).setup().get();
        waitFor(() -> wall(main).getView() != null && texts(wall(main).getView()).contains("Welcome to the Wall"));
        return main;
    }

    private static WallFragment wall(MainActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + www.aeklinks.com.R.id.pager + ":1");
        return (WallFragment) f;
    }

    private static void agree() {
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void textPostWithEmojiTagsAndMentionAppearsOnTopOfTheWall() {
        MainActivity main = openWall();
        main.findViewById(R.id.newpost).performClick();
        agree();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FragmentWall_Newpost.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(700, started.requestCode);

        FragmentWall_Newpost post = Robolectric.buildActivity(FragmentWall_Newpost.class, started.intent).setup().get();
        assertEquals("Nikos", ((TextView) post.findViewById(R.id.mynickname)).getText().toString());
        post.postTextBox.append("Great match");
        post.findViewById(R.id.buttonEmojis).performClick();
        ((android.view.ViewGroup) post.emojiLayout.getChildAt(0)).getChildAt(0).performClick();

        post.findViewById(R.id.wallatuser).performClick();
        Intent users = shadowOf(post).getNextStartedActivity();
        assertEquals(Users.class.getName(), users.getComponent().getClassName());
        shadowOf(post).receiveResult(users, Activity.RESULT_OK, new Intent().putExtra("atuser", "@Eleni").putExtra("atuserdata", "10003|user10003|@Eleni"));
        post.findViewById(R.id.wallhashtagbtn).performClick();
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("thehashtag", "#AEK"));
        post.findViewById(R.id.wallbotbtn).performClick();
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("htag", "#Stadium"));
        String text = post.postTextBox.getText().toString();
        assertEquals("Great match\uD83D\uDE00 @Eleni #AEK #Stadium ", text);

        post.findViewById(R.id.wallpostdo).performClick();
        waitFor(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        String pid = server.wall.lastPostId();
        assertEquals(text.trim(), server.wall.text(pid));
        assertEquals("10003|user10003|@Eleni", server.wall.mentionsOf(pid));

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> texts(wall(main).getView()).contains(text.trim()));
    }
}
