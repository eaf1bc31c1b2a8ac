/*
 * Fetches one player's season stats from the API and shows them in a window sized to 90% of the
 * screen width. onCreate reads the "pid" and "season" extras, builds the request URL, binds the
 * views, wires the buttons and then starts StatsLoader. The loader's background step copies JSON
 * fields into this activity's String fields, and onPostExecute pushes those fields into the views.
 * The share and copy buttons build their text from the same fields, so they use the defaults until
 * a load succeeds. onDestroy cancels a loader that is still running.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInfoStats extends AppCompatActivity {

    /**
     * Defaults to "0" when the intent has no "pid" extra; it is sent as the pid query parameter
     * and later handed to the like box.
     */
    String playerId = "0";
    String season = "";
    Context activityContext;
    /**
     * This first value lacks pid and season; onCreate rebuilds it before the loader starts, so the
     * request always uses the rebuilt URL.
     */
    private String statsUrl = AppConfig.playerStatsUrl+"&lang="+AppConfig.languageCode+"&vcode="+ AppConfig.versionCode; //initialize stats  url

    /**
     * Like counts stay as strings and are passed to the like box unchanged.
     */
    String likes = "0" ;
    String noLikes  = "0";
    String myLike = "0";
    String moneyValue = "";

    /**
     * Stat fields start at "0" or "" so the views and the share text still have values when the
     * request fails; a successful load overwrites them.
     */
    String goals = "0";
    String yellowCards = "0";
    String redCards = "0";
    String appearances = "0";
    String minsPlayed = "0";
    String injured="";
    String mnmValue="";
    String notes="";
    String extra="";
    String age="";
    String url = "";
    String playerName = ""; String faceUrl = ""; String playerInfo = ""; String avgRating = "0";
    /**
     * Only the value "1" shows the face image; anything else hides it.
     */
    String showFace = "1"; String totalGames = "0"; String totalMins = "0"; String appearPerc = "0";
    /**
     * Parsed with Color.parseColor in onPostExecute; a value it rejects makes the status text
     * black.
     */
    String minsPerc = "0"; String status=""; String statusColor = "#ff000000";
    String flagCode = "";String country = "";String captain = "";


    JSONArray playerStats = null;
    ArrayList<LineupItem> playerItems= null;
    /**
     * Written on the loader's background thread and read in onPostExecute to pick the error toast.
     */
    private int loadStatus = 0;
    /**
     * Cleared in onPostExecute and onDestroy, so a non-null value means a load may still be in
     * progress.
     */
    private StatsLoader loadTask = null;




    TextView goalsText, yellowCardsText, redCardsText, appearancesText,minsText, totalGamesText, totalMinsText, statusText,
            mnmText, notesText, extraText, valueText, nameText, infoText, avgText,appearLabel ,
            minsLabel, yellowLabel, redLabel, goalsLabel, seasonText, countryText, captainText;
    LinearLayout statsLayer,rootLayout,playerStatsLayout;

    LikenolikeBoxPlayer likeBox;

    Button okButton;

    ImageButton urlButton, shareButton, copyButton;

    ImageView faceImage;
    ProgressBar progressBar;

    RoundPerc appearPercView, minsPercView;
    CircularImageView flagImage;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player_info_stats);





        try {
            // Sizes the window to 90% of the screen width, e.g. 1080 px gives 972 px; any
            // exception is swallowed and the layout keeps its default size.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            double panelWidth = screenWidth * 0.9;
            int metricsWidth = (int) panelWidth;
            getWindow().setLayout(metricsWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
        }

        if (getIntent().hasExtra("pid")) {
            playerId = getIntent().getStringExtra("pid");
        }
        if (getIntent().hasExtra("season")) {
            season = getIntent().getStringExtra("season");
        }

        activityContext = this;



        //set stats  url
        statsUrl = AppConfig.playerStatsUrl+"&lang="+AppConfig.languageCode+"&pid="+playerId+"&season="+season+"&vcode="+ AppConfig.versionCode;

        //Get playerstats view items
        goalsText = (TextView)findViewById(R.id.pgoals);
        yellowCardsText = (TextView) findViewById(R.id.pycards);
        redCardsText = (TextView) findViewById(R.id.prcards);
        appearancesText = (TextView) findViewById(R.id.pappear);
        minsText = (TextView) findViewById(R.id.pmins);
        totalGamesText = (TextView) findViewById(R.id.ptotalgames);
        totalMinsText = (TextView) findViewById(R.id.ptotalmins);

        //get player status view item
        statusText = (TextView) findViewById(R.id.pstatus);
        //get player mnm view item
        mnmText = (TextView) findViewById(R.id.pmnm);
        //get player notes view item
        notesText = (TextView) findViewById(R.id.pnotes);
        //get player extra view item
        extraText = (TextView) findViewById(R.id.pextra);
        //get player value view items
        valueText = (TextView) findViewById(R.id.pmvalue);
        //get player info view items
        nameText = (TextView)findViewById(R.id.pname);
        infoText = (TextView)findViewById(R.id.pinfo);
        faceImage = (ImageView)findViewById(R.id.pface);
        progressBar = (ProgressBar)findViewById(R.id.pprogressbar);
        avgText = (TextView)findViewById(R.id.pavg);
        appearPercView = (RoundPerc)findViewById(R.id.pappear_perc);
        minsPercView = (RoundPerc)findViewById(R.id.pmins_perc);
        statsLayer = (LinearLayout)findViewById(R.id.pstatslayer);
        rootLayout = (LinearLayout)findViewById(R.id.activity_player_info_stats);
        playerStatsLayout = (LinearLayout)findViewById(R.id.player_statslayout);

        appearLabel = (TextView)findViewById(R.id.appinfotext);
        minsLabel = (TextView)findViewById(R.id.minsinfotext);
        goalsLabel =  (TextView)findViewById(R.id.goalsinfotext);
        yellowLabel =  (TextView)findViewById(R.id.ycardsinfotext);
        redLabel =  (TextView)findViewById(R.id.rcardsinfotext);
        seasonText =  (TextView)findViewById(R.id.ppseason);

        flagImage = (CircularImageView) findViewById(R.id.pcflag);
        countryText = (TextView) findViewById(R.id.pcountry);
        captainText = (TextView) findViewById(R.id.captain);

        likeBox =  (LikenolikeBoxPlayer) findViewById(R.id.playerlikebox);



        // Gives both rings zero values so they draw something before the loader supplies real
        // percentages.
        appearPercView.setVals(0, 0, 1,true); minsPercView.setVals(0, 0, 1,true);

        urlButton = (ImageButton) findViewById(R.id.purl);


        // Only "en" gets English labels; every other language code falls through to the Greek
        // labels, and the season text is set the same way in both branches.
        if(AppConfig.languageCode.equals("en")){
            appearLabel.setText("Appearances");
            minsLabel.setText("Minutes Played");
            goalsLabel.setText("Goals Scored");
            yellowLabel.setText("Yellow Cards");
            redLabel.setText("Red Cards");
            seasonText.setText(season);


        }else {
            appearLabel.setText("Συμμετοχές");
            minsLabel.setText("Λεπτά Συμμετοχής");
            goalsLabel.setText("Γκολ");
            yellowLabel.setText("Κίτρινες Κάρτες");
            redLabel.setText("Κόκκινες Κάρτες");
            seasonText.setText(season);

        }



        //get ok button
        okButton = (Button) findViewById(R.id.pinfook);
        // Closing the activity leads to onDestroy, which cancels a load still in progress.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }
        });

        //get url button

        urlButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The url is empty until a load succeeds, so an early tap does nothing; the button
                // is also hidden from onPreExecute until onPostExecute sees a non-empty url.
                if(url.length() > 0){

                    //open the url in the browser
                    Uri webpage = Uri.parse(url);
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    // Starts the intent only when some app can handle the address, which avoids an
                    // ActivityNotFoundException.
                    if (myIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(myIntent);
                    }
                }

            }
        });


        //get share button

        shareButton = (ImageButton)findViewById(R.id.pinfoshare);

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The chooser lets the user pick the target app; its title and the shared text
                // come from whatever the fields hold at tap time.
                startActivity(Intent.createChooser(buildShareIntent("dfgd"),"Share "+playerName+" info and stats"));

            }
        });


        //get copy button

        copyButton = (ImageButton)findViewById(R.id.pinfocopy);

        // The listener is only attached when the layout contains the copy view.
        if(copyButton != null){
            copyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //get today date
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                    String todayDate = sdf.format(new Date());

                    // Same text as the share intent; playerInfo and age are joined with no
                    // separator, so any spacing between them has to come from the server values.
                    String text = playerName+" - Stats on "+todayDate+"\n"+
                            playerInfo+age+"\n\n"+
                            season+"\n"+
                            appearances+" appearances\n"+
                            minsPlayed+" minutes played\n"+
                            goals+" goals scored\n"+
                            yellowCards+" yellow cards\n"+
                            redCards+" red cards\n"+moneyValue+"\n"+"\n"+
                            "Shared by "+getResources().getString(R.string.app_name);

                    // Below Honeycomb only the older android.text ClipboardManager exists; newer
                    // versions store the text as ClipData.
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(activityContext.CLIPBOARD_SERVICE);
                        clipboard.setText(text);

                        AppUtils.showShortToast("Stats copied to clipboard", activityContext);

                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(activityContext.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
                        clipboard.setPrimaryClip(clip);

                        AppUtils.showShortToast("Stats copied to clipboard", activityContext);

                    }

                }
            });
        }


        //Load stats
        loadTask = new StatsLoader(this);
        // execute runs onPreExecute on this thread right away, so the progress bar shows before
        // onCreate finishes; onPostExecute runs later on the main thread.
        loadTask.execute();

        //Apply night mode
        if(AppConfig.nightMode){

            // Night mode only recolors views; the light colors come from the layout.
            rootLayout.setBackgroundColor(AppConfig.cardBackgroundColor);

            avgText.setTextColor(Color.WHITE);
            nameText.setTextColor(Color.WHITE);
            okButton.setTextColor(Color.WHITE);

            infoText.setTextColor(Color.LTGRAY);
            countryText.setTextColor(Color.LTGRAY);
            goalsText.setTextColor(Color.LTGRAY);
            yellowCardsText.setTextColor(Color.LTGRAY);
            redCardsText.setTextColor(Color.LTGRAY);
            appearancesText.setTextColor(Color.LTGRAY);
            minsText.setTextColor(Color.LTGRAY);

            appearLabel.setTextColor(Color.GRAY);
            minsLabel.setTextColor(Color.GRAY);
            yellowLabel.setTextColor(Color.GRAY);
            goalsLabel.setTextColor(Color.GRAY);
            redLabel.setTextColor(Color.GRAY);

        }

	}


    /**
     * Builds a plain-text ACTION_SEND intent whose subject and body use the current field values
     * and today's date in day-month-year form.
     */
    private Intent buildShareIntent(String s) {

        //get today date
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String todayDate = sdf.format(new Date());

        Intent shareIntent = new Intent (Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,playerName+" info and stats");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                playerName+" - Stats on "+todayDate+"\n"+
                        playerInfo+age+"\n\n"+
                        season+"\n"+
                        appearances+" appearances\n"+
                        minsPlayed+" minutes played\n"+
                        goals+" goals scored\n"+
                        yellowCards+" yellow cards\n"+
                        redCards+" red cards\n"+moneyValue+"\n"+"\n"+
                        "Shared by "+getResources().getString(R.string.app_name));
        return shareIntent;
    }



	@Override
	public void onDestroy() {
		super.onDestroy();
        // Cancels only a running task; a cancelled AsyncTask skips onPostExecute, so the views of
        // a destroyed activity are not touched, and any exception here is ignored.
        try {
            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;

        } catch (Exception e) {
        }

	}

    /**
     * Background loader that writes straight into the outer activity's fields; doInBackground
     * fills them off the main thread and onPostExecute reads them on it.
     */
    private class StatsLoader extends AsyncTask<Void, Void, Void> {
        private Context context;
        public StatsLoader(Context context) {
            this.context = context;
        }


        @Override
        protected Void doInBackground(Void... args) {
            playerItems = new ArrayList<LineupItem>();
            JSONObject jsonObject = null;
            ApiClient apiClient = new ApiClient();

            try { // for API exception
                // loadStatus codes: 0 means success, 1 means the request threw, 2 means the
                // request returned null or no network. Only 1 and 2 show a toast.
                loadStatus = 0;
                // With no network, jsonObject stays null and the task returns with loadStatus 2,
                // so the views keep their defaults and the connection toast appears.
                if (AppUtils.isNetworkAvailable(context)) { // check network connection
                    // A null result is treated as a failed request in the check below.
                    jsonObject = apiClient.requestUserData(statsUrl, AppConfig.teamCode); // get stats data using requestUserData function in ApiClient class

                    if (jsonObject == null){
                        loadStatus = 2;
                    }


                } else {
                    loadStatus = 2;
                }
            }
            catch (Exception ex) { // if exception
                // Any exception during the request sets status 1 and leaves jsonObject null, so
                // the method returns early.
                ex.printStackTrace();
                Log.i("---TAG", ex.toString());
                loadStatus = 1;
            }

            // if connection error (API returns null), exit
            if (jsonObject == null) {
                // This single check covers all three failure cases: no network, a null response
                // and a thrown request.
                return null;
            }
            // if data from API is not empty, process it
            try {
                // get player stats items
                playerStats = jsonObject.getJSONArray("playerstats");

                // Each item overwrites the same fields, so with several items the last one wins
                // and an empty array leaves the defaults. A missing key stops the loop midway,
                // leaving this item's earlier fields assigned and the rest at their previous
                // values.
                for (int i = 0; i < playerStats.length(); i++) {
                    // get one stats item
                    JSONObject statsObj = playerStats.getJSONObject(i);
                    playerName = statsObj.getString("pname");
                    faceUrl = statsObj.getString("pface");
                    playerInfo = statsObj.getString("pinfo");
                    avgRating = statsObj.getString("rlavg");
                    showFace = statsObj.getString("sf");
                    goals = statsObj.getString("goals");
                    yellowCards = statsObj.getString("ycards");
                    redCards = statsObj.getString("rcards");
                    appearances = statsObj.getString("appearances");
                    minsPlayed = statsObj.getString("minsplayed");
                    injured = statsObj.getString("injured");
                    mnmValue = statsObj.getString("mnm");
                    notes = statsObj.getString("notes");
                    age = statsObj.getString("age");
                    extra = statsObj.getString("extra");
                    totalGames = statsObj.getString("totalgames");
                    totalMins = statsObj.getString("totalmins");
                    appearPerc = statsObj.getString("appearperc");
                    minsPerc = statsObj.getString("minsperc");
                    url = statsObj.getString("url");
                    status = statsObj.getString("pstatus");
                    statusColor = statsObj.getString("pscolor");
                    likes = statsObj.getString("likes");
                    noLikes = statsObj.getString("nolikes");
                    myLike = statsObj.getString("mylike");
                    moneyValue = statsObj.getString("moneyvalue");
                    flagCode = statsObj.getString("pcflag");
                    country = statsObj.getString("pcountry");
                    captain = statsObj.getString("iscaptain");



                }

            }
            catch (JSONException e) {
                e.printStackTrace();

            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            // Hides the stats, the share and copy buttons and the link button until data arrives,
            // so the user cannot act on default values.
            progressBar.setVisibility(View.VISIBLE);
            statsLayer.setVisibility(View.GONE);
            playerStatsLayout.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);

            urlButton.setVisibility(View.GONE);

        }


        protected void onPostExecute(Void param) {
            // Clearing the task here keeps onDestroy from trying to cancel a finished task.
            loadTask = null;

            progressBar.setVisibility(View.GONE);
            statsLayer.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);
            // Treats the person as a coach when the lowercased info contains the English or Greek
            // word for coach, e.g. "Head Coach" becomes "head coach", and then hides the
            // per-player stats block.
            if(playerInfo.toLowerCase().contains("coach") || playerInfo.toLowerCase().contains("προπονητής") ) {
                playerStatsLayout.setVisibility(View.GONE);
            }else{
                playerStatsLayout.setVisibility(View.VISIBLE);
            }

            nameText.setText(playerName);
            infoText.setText(playerInfo+age);
            avgText.setText(avgRating);
            appearancesText.setText(appearances);
            minsText.setText(minsPlayed);
            // Totals get a leading slash so they read as the denominator next to the player's
            // count, e.g. "12" beside "/30".
            totalGamesText.setText("/"+totalGames);
            totalMinsText.setText("/"+totalMins);
            try{
                // Each ring gets the percentage and its remainder, e.g. appearPerc "40" gives 40
                // and 60. A non-numeric value throws and leaves that ring at zero; if only
                // minsPerc fails, the appearance ring is still updated.
                appearPercView.setVals(Integer.parseInt(appearPerc), 100-Integer.parseInt(appearPerc), 1,true);
                minsPercView.setVals(Integer.parseInt(minsPerc), 100-Integer.parseInt(minsPerc), 1, true);
            } catch (Exception e) {
            }

            goalsText.setText(goals);
            yellowCardsText.setText(yellowCards);
            redCardsText.setText(redCards);

            // The like box receives the player id together with the counts, so likes are tied to
            // this player.
            likeBox.setPid(playerId);
            likeBox.setLikes(likes);
            likeBox.setNoLikes(noLikes);
            likeBox.setMyLike(myLike);

            // An empty status hides the line; otherwise its text and color come from the server.
            if(status.equals("")){
                statusText.setVisibility(View.GONE);
            } else {


                statusText.setText(status);
                statusText.setVisibility(View.VISIBLE);

                // An empty color string keeps the current text color; an unparsable one falls back
                // to black.
                if(statusColor.length()> 0) {
                    try {
                        int statColor= Color.parseColor(statusColor);
                        statusText.setTextColor(statColor);

                    } catch (Exception e) {
                        statusText.setTextColor(Color.BLACK);
                    }

                }
            }

            // Each optional text is hidden when empty, so no blank gap appears.
            if(mnmValue.equals("")){
                mnmText.setVisibility(View.GONE);
            } else {

                mnmText.setText(mnmValue);
                mnmText.setVisibility(View.VISIBLE);
            }
            if(notes.equals("")){
                notesText.setVisibility(View.GONE);
            } else {

                notesText.setText(notes);
                notesText.setVisibility(View.VISIBLE);
            }
            if(extra.equals("")){
                extraText.setVisibility(View.GONE);
            } else {

                extraText.setText(extra);
                extraText.setVisibility(View.VISIBLE);
            }

            // The link button appears only when the server sent a non-empty url.
            if(url.equals("")){
                urlButton.setVisibility(View.GONE);
            } else {

                urlButton.setVisibility(View.VISIBLE);

            }


            // Unlike the other optional fields, the value line stays visible in both branches and
            // just shows empty text when there is no value.
            if(moneyValue.equals("")){
                valueText.setText("");
                valueText.setVisibility(View.VISIBLE);
            } else {
                valueText.setText(moneyValue);
                valueText.setVisibility(View.VISIBLE);


            }

            //show the country flag
            if(flagCode.length() > 0) {
                // The flag image is fetched from the flags folder under the base URL, using the
                // code sent by the server.
                String strUrl = AppConfig.baseUrl + "/images/flags/" + flagCode;

                // The placeholder image shows while the flag loads or when the load fails.
                Glide.with(context).asBitmap().load(strUrl)// URL of country flag
                        .apply(new RequestOptions().placeholder(R.drawable.nophoto))// resource id of default image to show
                        .into(flagImage);

                flagImage.setVisibility(View.VISIBLE);
            } else {
                flagImage.setVisibility(View.GONE);
            }

            //show the country name
            if(country.length() > 0) {
                countryText.setVisibility(View.VISIBLE);
                countryText.setText(country);
            } else {

                countryText.setVisibility(View.GONE);
                countryText.setText("");
            }

            //show if the player is captain
            if(captain.length() > 0){
                captainText.setVisibility(View.VISIBLE);
                captainText.setText(captain);
            } else {
                captainText.setVisibility(View.GONE);
                captainText.setText("");
            }


            // The face is shown only for "1"; an empty faceUrl keeps the view visible but loads
            // nothing into it.
            if(showFace.equals("1")){

                faceImage.setVisibility(View.VISIBLE);


                if(!faceUrl.equals("")){
                    // The face path is built from the base URL, the team code and the file name
                    // sent by the server.
                    String strUrl = AppConfig.baseUrl + "/players/" + AppConfig.teamCode + "/" + faceUrl;

                    try {
                        //Show face
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if(!isDestroyed() && !isFinishing()) {
                                Glide.with(context).load(strUrl)// URL of Player face
                                        .apply(new RequestOptions().transform(new RoundedTransformation(16, 0)).placeholder(R.drawable.nophoto))// resource id of default image to show
                                        .into(faceImage);
                            }
                        } else {

                            Glide.with(context).load(strUrl)// URL of Player face
                                    .apply(new RequestOptions().transform(new RoundedTransformation(16, 0)).placeholder(R.drawable.nophoto))// resource id of default image to show
                                    .into(faceImage);
                        }
                    } catch (java.lang.Exception e) {

                    }


                }

            } else {

                faceImage.setVisibility(View.GONE);

            }



            // Status 1 means the request threw and status 2 means no network or a null response; a
            // JSON parsing error leaves status 0, so no toast is shown.
            if(loadStatus == 1){
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again",context);
            }
            if(loadStatus == 2){
                AppUtils.showShortToast("Error retrieving data. Check your internet connection and click refresh to try again",context);
            }



        }
    }

}
