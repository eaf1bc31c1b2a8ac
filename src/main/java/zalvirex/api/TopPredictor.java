/*
 * Shows one predictor's stats and game list in a dialog-sized activity. onCreate sizes the window,
 * binds the views, builds the request URL from the "id" extra and starts PredictorLoadTask. The
 * task fetches JSON off the main thread into the activity's string fields and gamesArray. Its
 * onPostExecute copies those into the views and fills the RecyclerView with Fixture rows. The
 * status field carries the outcome from background to UI: 0 for success, 1 for an error, and 2
 * when a failed request fell back to the cache file; onDestroy cancels a task that is still
 * running.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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

public class TopPredictor extends AppCompatActivity {

    LinearLayout rootLayout;
    TextView titleView;
    ProgressBar progressBar;
    private RecyclerView recyclerView;
    Button closeButton;

    /**
     * Built in onCreate and read by the task in the background, so it must be set before execute.
     */
    private String url = "";

    JSONArray predictorArray = null;
    ArrayList<Fixture> rows = null;

    private int status = 0;
    TextView nicknameView;
    TextView usernameView;
    TextView correctView;
    TextView seasonView;
    TextView positionView;
    /**
     * Filled by the background task. When nothing loads they stay empty, and the views show only
     * their labels, such as "@" and "Season: ".
     */
    String nickname="";
    String username="";
    String position="";
    String hits="";
    String total="";
    String season="";
    JSONArray gamesArray= null;

    private PredictorLoadTask loadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_predictor);

        try {

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The window takes 92% of the screen width and 80% of its height, so 1080x1920 gives
            // 993x1536. Any exception leaves the default size.
            int width = (int) (dm.widthPixels * 0.92);
            int height = (int) (dm.heightPixels * 0.80);
            getWindow().setLayout(width, height);

        } catch (Exception ee) {
        }

        rootLayout = (LinearLayout) findViewById(R.id.toppredictorlayout);
        titleView = (TextView) findViewById(R.id.fixlisttitle);
        nicknameView = (TextView) findViewById(R.id.preditcornickname);
        usernameView = (TextView) findViewById(R.id.preditcorusername);
        correctView = (TextView) findViewById(R.id.correctpre);
        seasonView = (TextView) findViewById(R.id.seasontext);
        positionView = (TextView) findViewById(R.id.preposition);


        // Any language code other than "en" gets the Greek title.
        if (AppConfig.languageCode.equals("en")) {
            titleView.setText("Predictor Stats");
        } else {
            titleView.setText("Στατιστικά πρόβλεψης");
        }

        progressBar = (ProgressBar) findViewById(R.id.rvlspgbar);

        closeButton = (Button) findViewById(R.id.btnlistclose);

        recyclerView = (RecyclerView) findViewById(R.id.rvflist);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);

        if (getIntent().hasExtra("id")) {

            // The id extra is appended to the URL as given.
            url = AppConfig.topPredictorsViewUrl + "&lang=" + AppConfig.languageCode + "&uid=" + getIntent().getStringExtra("id");

        } else {
            // finish() does not stop onCreate, so return before the load task starts.
            finish();
            return;
        }

        // Load the data
        loadTask = new PredictorLoadTask(TopPredictor.this);
        loadTask.execute();


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });


        if (AppConfig.nightMode) {

            rootLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            titleView.setTextColor(Color.WHITE);
            closeButton.setTextColor(Color.WHITE);

            seasonView.setTextColor(Color.LTGRAY);
            positionView.setTextColor(Color.LTGRAY);
            correctView.setTextColor(Color.WHITE);
            nicknameView.setTextColor(Color.WHITE);
            usernameView.setTextColor(Color.LTGRAY);

            // Night mode also swaps the list divider for the dark decoration.
            recyclerView.addItemDecoration(new DarkDividerDecoration(TopPredictor.this));

        } else {
            recyclerView.addItemDecoration(new LightDividerDecoration(TopPredictor.this));
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (loadTask != null) {
                // Only a running task is cancelled. After cancel(true), AsyncTask skips
                // onPostExecute, so the destroyed activity's views are not touched.
                if (loadTask.getStatus() == AsyncTask.Status.RUNNING)
                    loadTask.cancel(true);
            }

            loadTask = null;

        } catch (Exception ee) {
        }

    }

    private class PredictorLoadTask extends AsyncTask<Void, Void, Void> {

        private Context context;

        public PredictorLoadTask(Context context) {

            this.context = context;

        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient data = new ApiClient();
            // Get the data
            JSONObject json = null;

            try {
                // If the network is up but the request returns null, the cache file is read and
                // status becomes 2. With no network the cache is read and status stays 0. Any
                // exception sets status 1.
                status = 0;

                if (AppUtils.isNetworkAvailable(context)) {
                    // Fetch predictor data here

                    json = data.requestUserData(url, AppConfig.teamCode);

                    if (json == null) {
                        // Retrieve the fixtures data from the local storage
                        json = data.loadFromFile(context, AppConfig.fixturesCacheFile);
                        status = 2;

                    }
                } else {
                    // Retrieve the fixtures data from the local storage
                    json = data.loadFromFile(context, AppConfig.fixturesCacheFile);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG",e.toString());
                status = 1;

            }
            if(json==null) {
                // With no JSON, the fields keep their defaults and onPostExecute shows empty stats
                // and no list.
                return null;
            }

                try {

                    predictorArray = json.getJSONArray("predictor");

                    // Each entry overwrites the same fields, so when several come back the last
                    // one is shown.
                    for (int i = 0; i < predictorArray.length(); i++) {

                        JSONObject c = predictorArray.getJSONObject(i);

                        nickname= c.getString("nickname");
                        username= c.getString("uname");
                        position= c.getString("pos");
                        hits= c.getString("hits");
                        total= c.getString("total");
                        season= c.getString("season");

                        // The games array is kept unparsed here and turned into rows on the UI
                        // thread.
                        gamesArray=c.getJSONArray("games");

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A cache read after a failed request keeps its own status, 2.
                    if (status == 0) status = 1;
                }


            return null;
        }

        @Override
        protected void onPreExecute() {

            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected void onPostExecute(Void result) {

            // Clearing the reference first means onDestroy no longer tries to cancel a finished
            // task.
            loadTask = null;
            progressBar.setVisibility(View.GONE);

            nicknameView.setText(nickname);
            usernameView.setText("@"+username);

            seasonView.setText("Season: "+season);
            positionView.setText("Ranking: #"+position);
            // Ranking 1 is shown in bold.
            if(position.equals("1")){
                positionView.setTypeface(Typeface.DEFAULT_BOLD);
            }
            correctView.setText("Total Predictions: "+total+"   Correct Predictions: "+hits);

            rows=new ArrayList<Fixture>();
            // Parsing the json array response
            try {
                // looping through all game nodes
                if ((gamesArray != null) && (gamesArray.length()>0)) {

                    // header row
                    rows.add(new Fixture("h","Game","Result","","","","","","","Prediction",""));

                    // After the header row of type "h", one Fixture is built per game from eleven
                    // string keys, in constructor order. A missing key throws before setAdapter,
                    // so the list stays empty.
                    for (int i = 0; i < gamesArray.length(); i++) {
                        JSONObject c = gamesArray.getJSONObject(i);

                        Fixture fix = new Fixture(c.getString("type"),c.getString("theg"),c.getString("gtype"),c.getString("t1"),c.getString("t2"),c.getString("score"),c.getString("found"),c.getString("lor"),c.getString("res"),c.getString("mypre"),c.getString("extra"));
                        // adding game to rows

                        rows.add(fix);
                    }

                    // The adapter is set only when there is at least one game.
                    FixtureListAdapter gAdapter = new FixtureListAdapter(rows);

                    recyclerView.setAdapter(gAdapter);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Status 1 reports an exception or unparsable JSON. Status 2 reports that the request
            // failed and the cache was read instead.
            if (status == 1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
            if (status == 2) {
                AppUtils.showShortToast("Error retrieving predictor data. Check your internet connection and click refresh to try again", context);
            }
        }

    }
}
