/*
 * Shows one player's rating details in a dialog-sized activity: onCreate reads the player and
 * competition identifiers from the launching Intent, builds the request URL, binds the views and
 * starts a PlayerLoadTask. The task fetches JSON on a background thread and copies the entries of
 * its lineup array into the activity's string fields. onPostExecute then writes those fields into
 * the views and loads the photo. The fields start with defaults such as "0" and "", so when the
 * request fails or returns nothing the views are still filled with those defaults, and errorState
 * carries the kind of failure from the background step to the toast shown at the end.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInfo extends AppCompatActivity {

    /**
     * Request address, built once in onCreate from the Intent extras and read by the task on its
     * background thread.
     */
    String url = "";
        String nid = "";
        String pid = "";
        String compe = "";
        String season = "";
        /**
         * Defaults to "1". An Intent extra and then the server's "sf" value can replace it, and
         * onPostExecute shows the photo only when it equals "1".
         */
        String sf = "1";
        /**
         * The vote counts and the other texts below stay strings from response to view; "0" and ""
         * are what is shown when the response does not overwrite them.
         */
        String vote1 = "0";
        String vote2 = "0";
        String vote3 = "0";
        String vote4 = "0";
        String vote5 = "0";
        String vote6 = "0";
        String vote7 = "0";
        String vote8 = "0";
        String vote9 = "0";
        String vote10 = "0";
        String playerName = "";
        String faceUrl = "";
        String info = "";
        String avg = "0";
        String allVotes = "0";
        String gameHtml = "";
        String desc = "";
        String dates = "";
        String goals = "0";
        String yellowCards = "0";
        String redCards = "0";
        String appearances = "0";
        String minsPlayed = "0";
        JSONArray lineup=null;
        ArrayList<LineupItem> items=null;
        LinearLayout masterLayout;
        ProgressBar progressBar;
        LinearLayout votesLayout;
        LinearLayout statsLayout;
        TextView voteText1;
        TextView voteText2;
        TextView voteText3;
        TextView voteText4;
        TextView voteText5;
        TextView voteText6;
        TextView voteText7;
        TextView voteText8;
        TextView voteText9;
        TextView voteText10;
        TextView avgText;
        TextView votesText;
        TextView goalsText;
        TextView yellowCardsText;
        TextView redCardsText;
        TextView appearancesText;
        TextView minutesText;
        TextView gameText;
        TextView descText;
        TextView datesText;
        TextView nameText;
        TextView infoText;
        ImageView photoView;
        Button closeButton;
        /**
         * Set while a load is pending; onPostExecute clears it so onDestroy does not try to cancel
         * a task that has already finished.
         */
        private  PlayerLoadTask loadTask = null;
        private int errorState = 0; // 0 for ok, 1 for an exception during the request, 2 for no response


    /**
     * Order matters here: the extras must be read before the URL is built, and the views must be
     * bound before the task starts, because onPreExecute touches progressBar and votesLayout as
     * soon as execute is called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_info);

        try {
            // Sizes the window to 90% of the screen width, with height following the content; for
            // example 1080 px gives (int)(1080 × 0.90) = 972 px. Any failure leaves the default
            // window size.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int dialogWidth = (int) (dm.widthPixels * 0.90d);
            getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        catch (Exception e) {}

            // Each extra is optional; a missing one keeps the field's default, so nid and compe
            // stay empty and sf stays "1".
            if (getIntent().hasExtra("nid")) {
                nid = getIntent().getStringExtra("nid");
            }
            if (getIntent().hasExtra("pid")) {
                pid = getIntent().getStringExtra("pid");
            }
            if (getIntent().hasExtra("sf")) {
                sf = getIntent().getStringExtra("sf");
            }
            if (getIntent().hasExtra("compe")) {
                compe = getIntent().getStringExtra("compe");
            }
            if (getIntent().hasExtra("season")) {
                season = getIntent().getStringExtra("season");
            }
        try {
            // Only compe is URL-encoded as UTF-8, so a value like "A B" is sent as "A+B"; nid, pid
            // and season are appended as given. The catch rebuilds the same URL with compe
            // unencoded.
            url = AppConfig.lineupPlayerUrl + "&nid=" + nid + "&pid=" + pid + "&season=" + season + "&compe=" + URLEncoder.encode(compe, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            url = AppConfig.lineupPlayerUrl + "&nid=" + nid + "&pid=" + pid + "&season=" + season + "&compe=" + compe;
        }

            masterLayout = findViewById(R.id.playerinfomasterlaout);
            progressBar = findViewById(R.id.pprogressbar);
            votesLayout = findViewById(R.id.voteslayer);
            statsLayout = findViewById(R.id.player_statslayout);

            voteText1 = findViewById(R.id.val1);
            voteText2 = findViewById(R.id.val2);
            voteText3 = findViewById(R.id.val3);
            voteText4 = findViewById(R.id.val4);
            voteText5 = findViewById(R.id.val5);
            voteText6 = findViewById(R.id.val6);
            voteText7 = findViewById(R.id.val7);
            voteText8 = findViewById(R.id.val8);
            voteText9 = findViewById(R.id.val9);
            voteText10 = findViewById(R.id.val10);
            avgText = findViewById(R.id.pavg);
            votesText = findViewById(R.id.pvotes);
            goalsText = findViewById(R.id.pgoals);
            yellowCardsText = findViewById(R.id.pycards);
            redCardsText = findViewById(R.id.prcards);
            appearancesText = findViewById(R.id.pappear);
            minutesText = findViewById(R.id.pmins);
            gameText = findViewById(R.id.forgame);
            descText = findViewById(R.id.fordesc);
            datesText = findViewById(R.id.fordates);
            nameText = findViewById(R.id.pname);
            infoText = findViewById(R.id.pinfo);
            photoView = findViewById(R.id.pface);
            closeButton = findViewById(R.id.pinfook);

            // Closing goes through the normal activity teardown, so onDestroy still cancels a load
            // that is running.
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                   finish();
                }
            });

            // The stats block is shown only for that one competition name and only when the nid
            // extra was missing or empty; every other case hides it.
            if (compe.equals("Πρωτάθλημα") && nid.equals("")){
                statsLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                statsLayout.setVisibility(View.GONE);
            }

            // A new task object is created here because an AsyncTask instance can be executed only
            // once.
            loadTask = new PlayerLoadTask(this);
            loadTask.execute();


        // Night mode paints the background with the configured card color, the headings and close
        // button white, and the secondary texts light gray. Coloring after execute still comes
        // before any result, since onPostExecute runs on the main thread only after onCreate
        // returns.
        if (AppConfig.nightMode) {
            masterLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            int whiteColor = Color.WHITE;
            gameText.setTextColor(whiteColor);
            avgText.setTextColor(whiteColor);
            votesText.setTextColor(whiteColor);
            nameText.setTextColor(whiteColor);
            closeButton.setTextColor(whiteColor);
            infoText.setTextColor(Color.LTGRAY);
            voteText1.setTextColor(Color.LTGRAY);
            voteText2.setTextColor(Color.LTGRAY);
            voteText3.setTextColor(Color.LTGRAY);
            voteText4.setTextColor(Color.LTGRAY);
            voteText5.setTextColor(Color.LTGRAY);
            voteText6.setTextColor(Color.LTGRAY);
            voteText7.setTextColor(Color.LTGRAY);
            voteText8.setTextColor(Color.LTGRAY);
            voteText9.setTextColor(Color.LTGRAY);
            voteText10.setTextColor(Color.LTGRAY);
            goalsText.setTextColor(Color.LTGRAY);
            yellowCardsText.setTextColor(Color.LTGRAY);
            redCardsText.setTextColor(Color.LTGRAY);
            appearancesText.setTextColor(Color.LTGRAY);
            minutesText.setTextColor(Color.LTGRAY);

            // The ten round buttons are looked up only to recolor their text and are not kept in
            // fields.
            RoundButton bt1 = findViewById(R.id.rndbtn1);
            bt1.setTextColor(whiteColor);
            RoundButton bt2 = findViewById(R.id.rndbtn2);
            bt2.setTextColor(whiteColor);
            RoundButton bt3 = findViewById(R.id.rndbtn3);
            bt3.setTextColor(whiteColor);
            RoundButton bt4 = findViewById(R.id.rndbtn4);
            bt4.setTextColor(whiteColor);
            RoundButton bt5 = findViewById(R.id.rndbtn5);
            bt5.setTextColor(whiteColor);
            RoundButton bt6 = findViewById(R.id.rndbtn6);
            bt6.setTextColor(whiteColor);
            RoundButton bt7 = findViewById(R.id.rndbtn7);
            bt7.setTextColor(whiteColor);
            RoundButton bt8 = findViewById(R.id.rndbtn8);
            bt8.setTextColor(whiteColor);
            RoundButton bt9 = findViewById(R.id.rndbtn9);
            bt9.setTextColor(whiteColor);
            RoundButton bt10 = findViewById(R.id.rndbtn10);
            bt10.setTextColor(whiteColor);
        }

    }

    /**
     * Cancels with interruption only while the task is RUNNING. AsyncTask does not call
     * onPostExecute for a cancelled task, so the destroyed activity's views are not written.
     * Exceptions here are ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
        catch (Exception e) {}
    }

    /**
     * An inner, non-static task, so it reads and writes the activity's fields directly; context is
     * the activity itself, used for the network check, the toasts and Glide.
     */
    private class PlayerLoadTask extends AsyncTask<Void,Void,Void> {
        private Context context = null;
        int pageSize = 20;

        public PlayerLoadTask(Context c) {
            super();
            context = c;
        }

        /**
         * Runs on the main thread before doInBackground; the spinner replaces the votes block
         * until onPostExecute swaps them back.
         */
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            votesLayout.setVisibility(View.GONE);
        }

        /**
         * Runs off the main thread and only fills fields. It returns null on every path, so
         * onPostExecute runs after any normal finish and decides what to show from the fields and
         * errorState.
         */
        @Override
        protected Void doInBackground(Void... params) {
            items = new ArrayList<>();
            ApiClient api = new ApiClient();
            JSONObject data = null;
            try {
                // errorState is reset before each request. When no network is detected the request
                // is skipped and errorState is set to 2, as for no response.
                errorState = 0;
                if (AppUtils.isNetworkAvailable(context)) {
                    data = api.requestUserData(url, AppConfig.teamCode);
                    if (data == null) {
                        errorState = 2;
                    }
                } else {
                    errorState = 2;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                // Any exception from the check or the request leaves data null and marks state 1,
                // so the parsing below is skipped.
                errorState = 1;
            }
            // Without data no field is touched, and the views later show the defaults, for example
            // "no votes" in every row.
            if (data==null) return null;


                try {

                    lineup = data.getJSONArray("lineup");
                    // Each entry overwrites the same fields, so with several entries the last
                    // one's values are shown; an empty array leaves every default in place.
                    for(int i = 0; i < lineup.length(); i++) {

                        JSONObject obj = lineup.getJSONObject(i);
                        // getString throws when a key is missing, which ends the loop at that
                        // point: fields read before the missing key keep their new values and the
                        // rest keep their earlier ones.
                        vote1 = obj.getString("v1");
                        vote2 = obj.getString("v2");
                        vote3 = obj.getString("v3");
                        vote4 = obj.getString("v4");
                        vote5 = obj.getString("v5");
                        vote6 = obj.getString("v6");
                        vote7 = obj.getString("v7");
                        vote8 = obj.getString("v8");
                        vote9 = obj.getString("v9");
                        vote10 = obj.getString("v10");
                        playerName = obj.getString("pname");
                        faceUrl = obj.getString("pface");
                        info = obj.getString("pinfo");
                        avg = obj.getString("avg");
                        allVotes = obj.getString("allvotes");
                        // The server's sf replaces whatever value came from the Intent.
                        sf = obj.getString("sf");
                        gameHtml = obj.getString("theg");
                        desc = obj.getString("desc");
                        dates = obj.getString("dates");
                        goals = obj.getString("goals");
                        yellowCards = obj.getString("ycards");
                        redCards = obj.getString("rcards");
                        appearances = obj.getString("appearances");
                        minsPlayed = obj.getString("minsplayed");
                    }

                 } catch (JSONException e) {
                    e.printStackTrace();
                }



            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Cleared first so that onDestroy sees no task left to cancel.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            votesLayout.setVisibility(View.VISIBLE);

            // Only the exact string "0" counts as no votes; for example vote1 = "12" gives "voted
            // by 12 people".
            if (vote1.equals("0")) voteText1.setText("no votes");
            else voteText1.setText("voted by "+vote1+" people");

            if (vote2.equals("0")) voteText2.setText("no votes");
            else voteText2.setText("voted by "+vote2+" people");

            if (vote3.equals("0")) voteText3.setText("no votes");
            else voteText3.setText("voted by "+vote3+" people");

            if (vote4.equals("0")) voteText4.setText("no votes");
            else voteText4.setText("voted by "+vote4+" people");

            if (vote5.equals("0")) voteText5.setText("no votes");
            else voteText5.setText("voted by "+vote5+" people");

            if (vote6.equals("0")) voteText6.setText("no votes");
            else voteText6.setText("voted by "+vote6+" people");

            if (vote7.equals("0")) voteText7.setText("no votes");
            else voteText7.setText("voted by "+vote7+" people");

            if (vote8.equals("0")) voteText8.setText("no votes");
            else voteText8.setText("voted by "+vote8+" people");

            if (vote9.equals("0")) voteText9.setText("no votes");
            else voteText9.setText("voted by "+vote9+" people");

            if (vote10.equals("0")) voteText10.setText("no votes");
            else voteText10.setText("voted by "+vote10+" people");

            nameText.setText(playerName);
            infoText.setText(info);
            // Values are shown as received, with no number formatting; an allVotes of "35" reads
            // "35 votes".
            votesText.setText(allVotes+" votes");
            avgText.setText(avg);
            appearancesText.setText(appearances);
            minutesText.setText(minsPlayed);
            goalsText.setText(goals);
            yellowCardsText.setText(yellowCards);
            redCardsText.setText(redCards);

            try {
                // AppUtils.applyBoldTags is tried first. If it throws, Html.fromHtml parses the
                // raw HTML, with the mode argument from API 24 (N) and the older one-argument form
                // below that.
                gameText.setText(AppUtils.applyBoldTags(gameHtml));
            } catch (Exception e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    gameText.setText(Html.fromHtml(gameHtml,Html.FROM_HTML_MODE_LEGACY));
                } else {
                    gameText.setText(Html.fromHtml(gameHtml));
                }
            }

            descText.setText(desc);


            // The dates line is hidden when empty so that no blank row takes up space.
            if (! dates.equals("") )
            {
                datesText.setText(dates);
                datesText.setVisibility(View.VISIBLE);
            }
            else {
                datesText.setVisibility(View.GONE);
            }


            // sf controls the whole photo area; with sf "1" but an empty faceUrl the view is
            // visible but no image is requested.
            if (sf.equals("1")) {

                photoView.setVisibility(View.VISIBLE);

                if (! faceUrl.equals("")){

                    // This local url hides the request URL field; the photo path is baseUrl +
                    // "/players/" + teamCode + "/" + faceUrl.
                    String url = AppConfig.baseUrl+"/players/"+AppConfig.teamCode+"/"+faceUrl;

                    try {
                        // isDestroyed exists only from API 17, so older devices skip the check. On
                        // newer ones the load is skipped once the activity is finishing or
                        // destroyed, since Glide.with throws for a destroyed activity. The
                        // placeholder is shown until the image arrives.
                        if (Build.VERSION.SDK_INT < 17 || (!isDestroyed() && !isFinishing())) {
                            Glide.with(context)
                                    .load(url)
                                    .apply(new RequestOptions()
                                            .transform(new RoundedTransformation(16, 0))
                                            .placeholder(R.drawable.nophoto)
                                    )
                                    .into(photoView);
                        }
                    }
                    catch (Exception e) {}

                }

            } else {
                photoView.setVisibility(View.GONE);
            }

            // Toasts come after the views are filled, so a failed load still shows the default
            // screen together with a message; state 0 shows no toast.
            if (errorState == 1 ){
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
            if (errorState == 2 ){
                AppUtils.showShortToast("Error retrieving data. Check your internet connection and click refresh to try again",context);
            }

            return;
        }

    }
}
