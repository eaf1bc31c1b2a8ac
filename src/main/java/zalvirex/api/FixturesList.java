package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FixturesList extends AppCompatActivity {

    /**
     * 0 means loaded from the network or read from the cache while offline, 1 means an exception
     * during loading, 2 means no server response so the cache was used. It is written on the
     * background thread and read in showFixtures after the task ends.
     */
    private int loadStatus = 0;

    LinearLayout rootLayout;

    TextView titleView;

    Button closeButton;

    ProgressBar progressBar;

    /**
     * Built once when the activity is created, so a change of language or user in AppConfig only
     * takes effect the next time this activity opens.
     */
    private String fixturesUrl = AppConfig.fixturesUrl +
            "&lang=" + AppConfig.languageCode + "&islist=1&vcode=" + AppConfig.versionCode;

    JSONArray fixturesJson = null;

    ArrayList<Fixture> fixtureItems = null;

    private FixturesLoadTask loadTask = null;

    private RecyclerView fixturesRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fixtures_list);

        //Size the dialog relative to the screen
        try {
            //Get screen size
            int screenWidth, screenHeight;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The window is sized to 92% of the screen width and 80% of its height, so it shows as
            // a dialog. For example, a 1080x1920 screen gives a 993x1536 window, because the int
            // cast truncates.
            screenWidth = (int)(metrics.widthPixels * 0.92);
            screenHeight = (int)(metrics.heightPixels * 0.8);
            getWindow().setLayout(screenWidth, screenHeight);
        } catch (Exception ex) { /* Ignore */ }

        //Set rootLayout
        rootLayout = findViewById(R.id.activity_fixtures_list);

        //Get reference to title and set its text for the current language
        titleView = findViewById(R.id.fixlisttitle);
        if (AppConfig.languageCode.equals("en")) {
            titleView.setText("Fixtures and Results");
        } else {
            // Any language code other than "en" gets this fixed title, so a new language needs its
            // own branch here.
            titleView.setText("\u0391\u03b3\u03ce\u03bd\u03b5\u03c2 \u03ba\u03b1\u03b9 \u0391\u03c0\u03bf\u03c4\u03b5\u03bb\u03ad\u03c3\u03bc\u03b1\u03c4\u03b1");
        }

        //Get reference to progress bar
        progressBar = findViewById(R.id.rvlspgbar);

        //Get reference to close button
        closeButton = findViewById(R.id.btnlistclose);

        //Get reference to RecyclerView
        fixturesRecyclerView = findViewById(R.id.rvflist);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        fixturesRecyclerView.setLayoutManager(linearLayoutManager);
        // Fixed size is allowed because the adapter is set only once and item changes do not
        // resize the RecyclerView itself.
        fixturesRecyclerView.setHasFixedSize(true);
        //Start task to load fixtures
        loadTask = new FixturesLoadTask(this);
        // The task starts before the night mode decorations are added below. This works because
        // onPostExecute always runs on the main thread after onCreate has returned.
        loadTask.execute();

        //Add listener to close button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //Handle night mode - only for Activity
        if (AppConfig.nightMode) { //Our own custom Dark Mode
            //Change root layout background
            rootLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            //Change text color of title
            titleView.setTextColor(Color.WHITE);
            //Change text color of close button
            closeButton.setTextColor(Color.WHITE);
            //Add custom dark mode divider decorator
            fixturesRecyclerView.addItemDecoration(new DarkDividerDecoration(this));
        } else { //Light Mode
            //Add divider decorator to add divider to RecyclerView items
            fixturesRecyclerView.addItemDecoration(new LightDividerDecoration(this));
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Only a running task is cancelled. A pending or finished task is simply dropped along
            // with the reference.
            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;
        } catch (Exception ex) { /* Ignore */ }
    }

    /**
     * Background loader that turns the fixtures JSON into a FixtureAdapter. A null result means
     * there is no data at all, and the list is then left without an adapter.
     */
    private class FixturesLoadTask extends AsyncTask<Void, Void, FixtureAdapter> {
        private Context context = null;
        //constructor
        public FixturesLoadTask(Context context) {
            this.context = context;
        }
        protected FixtureAdapter loadFixtures(Void... voids) {
            //Initialise JSON objects
            JSONObject jsonAll = null;
            JSONObject jsonObject = null;

            final String origin = "fixtures";

            //List of Football Games to be returned
            fixtureItems = new ArrayList<Fixture>();

            final ApiClient httpClient = new ApiClient();
            try {
                // Reset at the start of every load so a status from an earlier run does not carry
                // over.
                loadStatus = 0;
                if (AppUtils.isNetworkAvailable(context)) {
                    jsonAll = httpClient.requestUserData(fixturesUrl, AppConfig.teamCode);
                    //Check if we have a response from the server
                    if (jsonAll == null) {
                        //Load from cache
                        jsonAll = httpClient.loadFromFile(context, AppConfig.fixturesCacheFile);
                        // Set even when the cache is also empty. In that case the "check
                        // connection" toast shows and no list is shown.
                        loadStatus = 2;
                    }
                } else {
                    //Load from cached json
                    jsonAll = httpClient.loadFromFile(context, AppConfig.fixturesCacheFile);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i("---TAG", ex.toString());
                // An exception from the network request or the cache read ends up here. Any JSON
                // read before the exception is dropped, and jsonAll stays null unless it had
                // already been set.
                loadStatus = 1;
            }

            //Check that we actually got something back. Return if not
            if (jsonAll == null) {
                // With no JSON from either the server or the cache, no adapter is returned, so the
                // progress bar hides over an empty list.
                return null;
            }

            //Parse json
            try {
                // "fixtures"
                fixturesJson = jsonAll.getJSONArray(origin);
                jsonObject = null;
                //For each JSON Object
                for (int i=0; i<fixturesJson.length(); i++) {
                    // getString throws JSONException for any missing key, which ends the whole
                    // loop. Items added before that point are still shown, and the rest are
                    // skipped with an error toast.
                    jsonObject = fixturesJson.getJSONObject(i);
                    //Attributes
                    final String type = jsonObject.getString("type");
                    final String gameType = jsonObject.getString("gtype");
                    final String dates = jsonObject.getString("dates");
                    final String game = jsonObject.getString("theg");
                    final String videoId = jsonObject.getString("vid");
                    final String newsId = jsonObject.getString("nid");

                    final String team1Name = jsonObject.getString("t1");
                    final String team2Name = jsonObject.getString("t2");
                    final String score = jsonObject.getString("score");

                    final String lor = jsonObject.getString("lor");
                    final String result = jsonObject.getString("res");

                    final String predictWin = jsonObject.getString("prewin");
                    final String predictDraw = jsonObject.getString("predraw");
                    final String predictLose = jsonObject.getString("prelose");
                    final String totalPredictions = jsonObject.getString("preall");
                    final String myPrediction = jsonObject.getString("mypre");

                    final String ballFor = jsonObject.getString("balliper");
                    final String ballAgainst = jsonObject.getString("ballkata");
                    //Required field, value not used
                    jsonObject.getString("tv");
                    final String channel = jsonObject.getString("channel");
                    final String videoText = jsonObject.getString("vtext");
                    final String extra = jsonObject.getString("extra");

                    final String yellowFor = jsonObject.getString("yellowiper");
                    final String yellowAgainst = jsonObject.getString("yellowkata");
                    final String redFor = jsonObject.getString("rediper");
                    final String redAgainst = jsonObject.getString("redkata");
                    final String scorersFor = jsonObject.getString("scoreriper");
                    final String scorersAgainst = jsonObject.getString("scorerkata");

                    final String played = jsonObject.getString("played");
                    final String game_year = jsonObject.getString("year");
                    final String game_month = jsonObject.getString("month");
                    final String game_day = jsonObject.getString("day");
                    final String game_hour = jsonObject.getString("hour");
                    final String game_mins = jsonObject.getString("mins");

                    final String stadium = jsonObject.getString("gipedo");
                    final String stadiumMap = jsonObject.getString("gipedomap");
                    final String linkText = jsonObject.getString("ttext");
                    final String linkUrl = jsonObject.getString("turl");

                    //Only game entries are listed
                    if (type.equals("g")) {
                        //Create Fixture
                        fixtureItems.add(new Fixture(0, -1, type, gameType, dates, game, 0, videoId, videoText,
                                extra, yellowFor, yellowAgainst, redFor, redAgainst, scorersFor, scorersAgainst, played,
                                channel, team1Name, team2Name, score, lor, result, newsId, predictWin, predictDraw,
                                predictLose, totalPredictions, myPrediction, ballFor, ballAgainst, game_year, game_month, game_day,
                                game_hour, game_mins, stadium, stadiumMap, linkText, linkUrl));
                    }
                } //End for

            } catch (JSONException ex) {
                ex.printStackTrace();
                loadStatus = 1;
            }
            // Also reached after a JSON parse error, so a partly filled or empty list is shown
            // with the error toast.
            return new FixtureAdapter(fixtureItems);
        }
        @Override
        protected FixtureAdapter doInBackground(Void... voids) {
            return loadFixtures(voids);
        }
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(FixtureAdapter fixturesAdapter) {
            showFixtures(fixturesAdapter);
        }
        protected void showFixtures(FixtureAdapter fixturesAdapter) {
            // Cleared here so onDestroy will not try to cancel a task that has already finished.
            loadTask = null;
            //Remove progress indicator
            progressBar.setVisibility(View.GONE);
            //Show the results
            if (fixturesAdapter != null) {
                fixturesRecyclerView.setAdapter(fixturesAdapter);
            }
            //Check load status
            if (loadStatus == 1) { //Error retrieving data
                // Status 1 and status 2 are checked separately, but only one of them can be set in
                // a single load.
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
            if (loadStatus == 2) { //No response from server, loaded from cache
                AppUtils.showShortToast("Error retrieving fixtures data. Check your internet connection and click refresh to try again", context);
            }
        }
    }

}
