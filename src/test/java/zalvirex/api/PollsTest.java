/*
 * Robolectric tests of the polls tab and the poll-suggestion form. openPolls starts the main
 * activity as a notification would, waits for the guest id and the first load, then refreshes once
 * so the polls are fetched with that id. card then finds one poll's layout by its question. The
 * tests vote and check percentages and counts from the test server, use the offline cache, open a
 * link, and submit a suggestion whose stored fields are read back.
 */
package zalvirex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import www.aeklinks.com.AppTest;
import www.aeklinks.com.MainActivity;
import www.aeklinks.com.R;
import www.aeklinks.com.TestMainApplication;

@RunWith(RobolectricTestRunner.class)
public class PollsTest extends AppTest {

    /**
     * Set by openPolls and read by tests that need the hosting activity for its title or the
     * intents it started.
     */
    private MainActivity main;

    /** The Polls tab, opened as a push notification opens it, once the guest identity is known. */
    private PollsFragment openPolls() {
        acceptTerms();
        AppConfig.unreadCountB = "0"; // as at a fresh start: no polls count pushed yet
        // The "fragment" extra asks MainActivity to show the polls tab on start.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("fragment", "polls")).setup().get();
        waitFor(() -> !AppConfig.userId.equals(""));
        PollsFragment polls = null;
        // Scans every fragment the manager holds. If several are PollsFragment, the last one wins.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PollsFragment) polls = (PollsFragment) f;
        }
        // polls is reassigned in the loop, so a lambda cannot capture it; this effectively final
        // copy can.
        PollsFragment tab = polls;
        // The first load must finish before the refresh is asked for.
        waitFor(() -> !tab.loading);
        // the user's pull to refresh, now that the guest identity is known
        polls.refreshPolls();
        // Waiting for both the flag and at least one child ensures the layout is not read before
        // the refreshed cards are added.
        waitFor(() -> !tab.loading && tab.pollsMasterLayout.getChildCount() > 0);
        return tab;
    }

    /** The card of one poll, found by its question. */
    private static LinearLayout card(PollsFragment polls, String title) {
        for (int i = 0; i < polls.pollsMasterLayout.getChildCount(); i++) {
            View v = polls.pollsMasterLayout.getChildAt(i);
            // A card matches when its first text, the question, equals the title. Children that
            // are not LinearLayouts are skipped.
            if (v instanceof LinearLayout && texts(v).get(0).equals(title)) return (LinearLayout) v;
        }
        // An AssertionError makes a missing poll fail the test with its question named.
        throw new AssertionError("no poll " + title);
    }

    @Test
    public void readThePolls() {
        PollsFragment polls = openPolls();
        List<String> shown = texts(polls.pollsMasterLayout);
        // The first text of the master layout is the heading above the cards.
        assertEquals("Vote and see what the other fans think", shown.get(0));
        // Before voting, a card lists the question, the suggester, the four answers and the Vote
        // button, in that order.
        assertEquals(List.of("Who was the man of the match against Kifisia?", "Suggested by Mitsos21", "Kostas Georgiou",
                "Dimitris Andreou", "Rafael Silva", "Giorgos Nikolaou", "Vote"), texts(card(polls, "Who was the man of the match against Kifisia?")));
        assertEquals("Suggest your own poll", ((Button) polls.getView().findViewById(R.id.createyourpoll)).getText().toString());
    }

    @Test
    public void voteShowsThanksAndTheResults() {
        PollsFragment polls = openPolls();
        String uid = AppConfig.userId;
        LinearLayout poll = card(polls, "Who was the man of the match against Kifisia?");
        find(poll, RadioButton.class, "Kostas Georgiou").performClick();
        Button vote = find(poll, Button.class, "Vote");
        vote.performClick();
        // The results replace the radio buttons with labels of the form answer (percent/count).
        // Each percentage is a rounded share of 94: 42/94 = 44.7 → 45, 25/94 = 26.6 → 27, 18/94 =
        // 19.1 → 19 and 9/94 = 9.6 → 10, and the counts add up to 94.
        waitFor(() -> texts(polls.pollsMasterLayout).contains("Kostas Georgiou (45%/42)"));
        // The server stored answer "1" for poll 31, the option that was checked.
        assertEquals("1", server.polls.vote("31", uid));
        assertTrue(toast().startsWith("Thank you for voting!"));
        // 41 earlier votes plus this one, of 94 in all
        assertEquals(List.of("Who was the man of the match against Kifisia?", "Suggested by Mitsos21", "Kostas Georgiou (45%/42)",
                "Dimitris Andreou (27%/25)", "Rafael Silva (19%/18)", "Giorgos Nikolaou (10%/9)"),
                texts(card(polls, "Who was the man of the match against Kifisia?")));

        // a second tap on the old card's button is refused: one vote per user
        vote.performClick();
        // The refusal shows only as a toast, which is polled because the request is asynchronous.
        waitFor(() -> "Error voting. Please try again".equals(toast()));
        // The first answer's count stays at 42, so the refused vote changed nothing.
        assertEquals(42, server.polls.votes("31", "1"));
    }

    @Test
    public void voteNeedsAnAnswerAndTheNetwork() {
        PollsFragment polls = openPolls();
        LinearLayout poll = card(polls, "Who was the man of the match against Kifisia?");
        // With no radio button checked, the toast is already there as soon as the click returns,
        // so nothing waited on the network.
        find(poll, Button.class, "Vote").performClick();
        assertEquals("Please select your answer", toast());

        find(poll, RadioButton.class, "Rafael Silva").performClick();
        // The network is switched off after the answer is chosen, so connectivity is the only
        // thing left to block the vote.
        TestMainApplication.setWifi(context, false);
        find(poll, Button.class, "Vote").performClick();
        assertEquals(context.getString(R.string.voteoff_en), toast());
        // Empty means no vote for poll 31 was stored for this user.
        assertEquals("", server.polls.vote("31", AppConfig.userId));
    }

    @Test
    public void offlineThePollsComeFromTheCache() {
        PollsFragment online = openPolls();
        List<String> shown = texts(online.pollsMasterLayout);
        // The texts captured online are compared with those rebuilt by an offline refresh, so the
        // cache must reproduce every card exactly.
        TestMainApplication.setWifi(context, false);
        online.refreshPolls();
        waitFor(() -> !online.loading && online.pollsMasterLayout.getChildCount() > 0);
        assertEquals(shown, texts(online.pollsMasterLayout));
        assertTrue(main.getTitle().toString().endsWith(" (offline)"));
    }

    @Test
    public void aPollsLinkOpensInTheBrowser() throws Exception {
        // The browser is installed before the polls open. The tap's result is then read as a plain
        // ACTION_VIEW intent carrying the link's address.
        InfoTagsTest.installBrowser(context);
        PollsFragment polls = openPolls();
        LinearLayout poll = card(polls, "Which competition should the team focus on this season?");
        find(poll, TextView.class, "Read the coach's interview").performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://news.example/aekathens/coach-interview", opened.getDataString());
    }

    @Test
    public void suggestAPoll() {
        PollsFragment polls = openPolls();
        polls.getView().findViewById(R.id.createyourpoll).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentPolls_Suggest.class.getName(), intent.getComponent().getClassName());
        // The recorded intent builds the suggestion form as its own activity.
        FragmentPolls_Suggest form = Robolectric.buildActivity(FragmentPolls_Suggest.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.pquestion)).setText("Best goal of the season?");
        ((EditText) form.findViewById(R.id.pa1)).setText("The derby volley");
        // A question and a first answer alone are not enough: the second answer field reports the
        // required-field error and the form stays open.
        form.findViewById(R.id.postpollsuggest).performClick();
        assertEquals(context.getString(R.string.error_field_required), ((EditText) form.findViewById(R.id.pa2)).getError().toString());

        ((EditText) form.findViewById(R.id.pa2)).setText("The cup header");
        ((EditText) form.findViewById(R.id.psby)).setText("Nikos");
        form.findViewById(R.id.postpollsuggest).performClick();
        // Sending is asynchronous; the form finishes with RESULT_OK once the server has accepted
        // the suggestion.
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Thank you! Your poll suggestion was sent.", toast());
        // The first stored suggestion is this one. Its team field is filled although the test
        // never typed a team.
        Map<String, String> stored = server.polls.pollSuggestions().get(0);
        assertEquals("Best goal of the season?", stored.get("question"));
        assertEquals("The cup header", stored.get("a2"));
        assertEquals("Nikos", stored.get("suggestby"));
        assertFalse(stored.get("team").isEmpty());
    }
}
