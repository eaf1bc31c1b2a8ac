/*
 * Shows the top predictors as a leaderboard in a dialog-sized activity and opens TopPredictor for
 * a tapped row. onCreate sizes the window, builds the request URL from the user id and starts
 * PredictorsLoadTask. The task clears the list and shows the progress bar, then parses the
 * "toppredictors" array into PredictorRow objects off the main thread. Back on the UI thread, it
 * builds one horizontal row view per entry, each followed by a divider. The predictors list and
 * the status field carry results from background to UI, and onDestroy cancels a task still
 * running.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopPredictors extends AppCompatActivity {

    /**
     * listLayout holds the built rows. headerLayout is hidden while loading and shown again once
     * loading ends.
     */
    LinearLayout rootLayout,listLayout,headerLayout;
    TextView titleView;
    TextView preView;
    TextView userView;
    TextView noView;
    TextView seasonView;
    ProgressBar progressBar;
    Button okButton;

    String url ="";
    JSONArray predictorArray = null;
    ArrayList<PredictorRow> predictors=null;
    private int status = 0;
    private PredictorsLoadTask loadTask=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_predictors);

        try {

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The window takes 90% of the screen width, so 1080 gives 972, and the height wraps
            // the content. Any exception leaves the default size.
            int width = (int) (dm.widthPixels * 0.9);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setLayout(width, height);

        } catch (Exception ee) {
        }

        seasonView = (TextView) findViewById(R.id.seasontext);
        noView= (TextView) findViewById(R.id.preno);
        preView= (TextView) findViewById(R.id.prepre);
        userView= (TextView) findViewById(R.id.preuser);

        rootLayout = (LinearLayout) findViewById(R.id.activity_top_predictors);
        titleView = (TextView) findViewById(R.id.predictortitle);
        headerLayout = (LinearLayout) findViewById(R.id.layoutheaderpredict);
        listLayout = (LinearLayout) findViewById(R.id.predictorslayout);
        progressBar = (ProgressBar) findViewById(R.id.pprogressbarpredictor);

        // The current nickname is sent as uid, encoded for use in the URL.
        url= AppConfig.topPredictorsUrl + "&lang=" + AppConfig.languageCode + "&uid=" +Uri.encode(AppConfig.userId);

        okButton = (Button) findViewById(R.id.predictorok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // execute() runs onPreExecute at once, so listLayout, progressBar and headerLayout must
        // already be bound. onPostExecute can only run after onCreate returns.
        loadTask = new PredictorsLoadTask(TopPredictors.this);
        loadTask.execute();

        if (AppConfig.nightMode) {
            rootLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            titleView.setTextColor(Color.WHITE);
            okButton.setTextColor(Color.WHITE);
            userView.setTextColor(Color.LTGRAY);
            noView.setTextColor(Color.LTGRAY);
            preView.setTextColor(Color.LTGRAY);
            seasonView.setTextColor(Color.LTGRAY);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (loadTask != null) {
                // Only a running task is cancelled. Once cancelled, onPostExecute is not called,
                // so the destroyed activity's views are left alone.
                if (loadTask.getStatus() == AsyncTask.Status.RUNNING)
                    loadTask.cancel(true);
            }

            loadTask = null;

        } catch (Exception ee) {
        }

    }

    private class PredictorsLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Ends up holding the last season value read, which is shown in the header.
         */
        String season="";
        int maxShown = 20;
        private Context context;

        public PredictorsLoadTask(Context context) {

            this.context = context;

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Created before any early return, so onPostExecute always finds a list, empty when
            // nothing loaded.
            predictors = new ArrayList<PredictorRow>();
            ApiClient data = new ApiClient();

            JSONObject json = null;

            try {

                status = 0;

                if (AppUtils.isNetworkAvailable(context)) {


                    // Fetch predictor data here
                    json = data.requestUserData(url, AppConfig.teamCode);

                    // Unlike TopPredictor there is no cache fallback. Offline leaves json null and
                    // sets status 2.
                    if (json == null) {
                        status = 2;
                }
            } else {
                status = 2;
            }
        } catch (
            Exception e) {
            // An exception during the request sets status 1 instead.
            e.printStackTrace();
            Log.i("---TAG", e.toString());
            status = 1;

        }
        if(json==null){
            // With no JSON, the list stays empty and only the season label and a toast appear.
            return null;
        }


            try {

                // A missing "toppredictors" key throws before any row is added.
                predictorArray = json.getJSONArray("toppredictors");

                for (int i = 0; i < predictorArray.length(); i++) {

                    JSONObject c = predictorArray.getJSONObject(i);

                    // Every field is read with getString, so a missing key ends the loop with a
                    // JSONException. Rows added before it stay, and status is not changed.
                    String id=c.getString("id");
                    String nickname= c.getString("nickname");
                    String pos= c.getString("pos");
                    String hits= c.getString("hits");
                    String isme= c.getString("isme");

                    if(!season.equals(c.getString("season"))) {
                        season = c.getString("season");
                    }
                    // adding predictor to predictors arraylist
                    predictors.add(new PredictorRow(id,nickname,pos,hits,isme,"","",""));

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }



            return null;
    }

    @Override
    protected void onPreExecute() {

        // Removes any rows already in the list before the new ones are added.
        listLayout.removeAllViews();

        progressBar.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.GONE);
    }


    @Override
    protected void onPostExecute(Void result) {

        loadTask = null;
        progressBar.setVisibility(View.GONE);
        headerLayout.setVisibility(View.VISIBLE);

        // The season label is set even when nothing loaded, showing just "Season: ".
        seasonView.setText("Season: "+season);

        if (predictors != null) {
            AppUtils.scaleByDensity(30, context);

            // Row padding is 4 dp converted to pixels for top and bottom; the sides use a raw 4
            // pixels.
            int padd = (int) AppUtils.scaleByDensity(4, context);

            for (int i = 0; i < predictors.size(); i++) {

                final PredictorRow row = predictors.get(i);

                LinearLayout l = new LinearLayout(context);
                // Each row is a horizontal LinearLayout of position, nickname, hits and arrow,
                // matching the parent width.
                l.setOrientation(LinearLayout.HORIZONTAL);

                if (AppConfig.nightMode) {
                    l.setBackgroundColor(AppConfig.cardBackgroundColor);
                }else{
                    l.setBackgroundColor(Color.WHITE);
                }

                LinearLayout.LayoutParams itemlay = null;

                itemlay = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                l.setPadding(4, padd, 4, padd);
                l.setLayoutParams(itemlay);
                //Layout contents

                //position tv
                TextView tv = null;
                LinearLayout.LayoutParams tparams = null;
                tv = new TextView(context);
                tv.setText(row.pos + ".");
                // An isMe value of "1" makes the row bold in all three text columns, and also
                // tints the nickname and hits.
                if(row.isMe.equals("1")){
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                }

                tv.setTextSize(12);

                // Positions 1 to 3 stand out. Position 1 is bold in white or black, 2 and 3 are a
                // lighter or darker gray, and the rest are plain gray.
                if (AppConfig.nightMode) {
                    tv.setTextColor(Color.GRAY);
                    if(row.pos.equals("1")){
                        tv.setTextColor(Color.WHITE);
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    if(row.pos.equals("2") || row.pos.equals("3")){
                        tv.setTextColor(Color.LTGRAY);
                    }
                    tv.setBackgroundColor(AppConfig.cardBackgroundColor);
                } else {
                    tv.setTextColor(Color.GRAY);
                    if(row.pos.equals("1")){
                        tv.setTextColor(Color.BLACK);
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    if(row.pos.equals("2") || row.pos.equals("3")){
                        tv.setTextColor(Color.DKGRAY);
                    }
                    tv.setBackgroundColor(Color.WHITE);
                }

                // The position column is a fixed 90 pixels wide.
                tparams = new LinearLayout.LayoutParams(90,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                tv.setPadding(10, 4, 2, 6);
                tv.setLayoutParams(tparams);

                l.addView(tv);

                //nickname tv
                tv = null;
                tparams = null;
                tv = new TextView(context);
                tv.setText(row.nickname);

                if (AppConfig.nightMode) {
                    tv.setTextColor(Color.LTGRAY);

                    if(row.isMe.equals("1")){
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                        tv.setTextColor(AppConfig.lightTextColor);
                    }

                    tv.setBackgroundColor(AppConfig.cardBackgroundColor);
                } else {
                    tv.setTextColor(Color.BLACK);

                    if(row.isMe.equals("1")){
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                        tv.setTextColor(AppConfig.primaryColor);
                    }

                    tv.setBackgroundColor(Color.WHITE);
                }

                // Weight 1 lets the nickname take the width left after the fixed position and hits
                // columns and the arrow.
                tparams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

                tv.setPadding(10, 4, 2, 2);
                tv.setLayoutParams(tparams);

                l.addView(tv);

                //hits tv, with its own fixed-width layout params
                tv = null;
                tv = new TextView(context);
                tv.setText(row.hits);

                if (AppConfig.nightMode) {
                    tv.setTextColor(Color.LTGRAY);
                    if(row.isMe.equals("1")){
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                        tv.setTextColor(AppConfig.lightTextColor);
                    }
                } else {
                    tv.setTextColor(Color.BLACK);

                    if(row.isMe.equals("1")){
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                        tv.setTextColor(AppConfig.primaryColor);
                    }
                }

                // hits takes a fixed 80 pixel width, leaving the rest to the nickname.
                tparams = new LinearLayout.LayoutParams(80,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                tv.setPadding(10, 4, 2, 2);
                tv.setLayoutParams(tparams);
                // Right gravity lines the hit counts up along the column's right edge.
                tv.setGravity(Gravity.RIGHT);

                l.addView(tv);

                //show dots at end
                if((i>9) && (!row.pos.equals("11"))){

                    // From index 10 onward, a row whose position is not "11" gets a "  ..." line,
                    // added above the row because it goes in first. For example, index 10 with pos
                    // "37" gets the dots, but index 10 with pos "11" does not.
                    tv= new TextView(context);
                    tv.setText("  ...");
                    tv.setPadding(10, 4, 2, 2);

                    listLayout.addView(tv);

                }

                //Arrow
                ImageView im = new ImageView(context);

                LinearLayout.LayoutParams mparams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                mparams.setMargins(14, 4, 4, 6);

                im.setImageResource(R.drawable.ic_arrow);
                im.setLayoutParams(mparams);

                l.addView(im);

                // A tap sets the enableFeatureCi flag, then opens TopPredictor with this row's id
                // as the "id" extra. TopPredictor finishes at once without that extra.
                l.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppConfig.enableFeatureCi=true;

                        Intent intentPredictor = new Intent(context,  TopPredictor.class);
                        intentPredictor.putExtra("id",row.id);
                        startActivity(intentPredictor);
                    }
                });

                // The row goes in after the optional dots line and before its divider.
                listLayout.addView(l);

                //divider
                View dv = new View(context);

                if (AppConfig.nightMode) {
                    dv.setBackgroundColor(Color.DKGRAY);
                } else {
                    dv.setBackgroundColor(Color.LTGRAY);
                }

                // A 1 pixel full-width divider follows each row, dark gray in night mode and light
                // gray otherwise.
                dv.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));

                listLayout.addView(dv);

            }

        }
        // Status 1 means an exception during the request; status 2 means no network or a null
        // response. Each shows its toast after the rows are built.
        if(status==1){
        AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
    }
        if(status==2){
        AppUtils.showShortToast("Error retrieving data. Check your internet connection and click refresh to try again", context);
    }


}
}

}
