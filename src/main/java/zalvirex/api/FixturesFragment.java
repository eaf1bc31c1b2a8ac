/*
 * Shows a list of fixtures that can be filtered by season, competition and team, and lets the user
 * send a match prediction. loadFixtures rebuilds the request URL from the three filter fields and
 * starts a FixturesLoadTask. That task fetches JSON in the background, caching it to a file when
 * online and reading that file otherwise. On the main thread it turns header rows into spinner
 * rows inside masterlayout and hands the other rows to a MatchListAdapter on the RecyclerView;
 * picking a spinner item stores the filter and reloads. A match click starts a VoteTask that posts
 * the prediction and, when the server answers ok, shows feedback, maybe an interstitial ad, and
 * reloads with filters cleared; the first load waits until setMenuVisibility reports the page
 * visible or, if it already was, until onActivityCreated.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pager page holding the fixture list; its filter fields and flags are shared by the load task,
 * the spinner listeners and the vote task, whose UI callbacks all run on the main thread.
 */
public class FixturesFragment extends Fragment {
    /**
     * Starting URL without filter parameters; loadFixtures replaces it before every request it
     * starts.
     */
    private String fixturesUrl = AppConfig.fixturesUrl + "&vcode=" + AppConfig.versionCode + "&lang=" + AppConfig.languageCode;
    private Context appContext = null;
    /**
     * Current filter values, sent as the season, vsteam and compe parameters; empty means no
     * filter, and loadFixtures(true) resets all three to empty.
     */
    private String selectedSeason = "";
    private String selectedTeam = "";
    private String selectedCompetition = "";
    private RecyclerView matchList;
    /**
     * Task started by the latest loadFixtures call; onPostExecute clears it and onDestroy cancels
     * it while it is still running.
     */
    private FixturesLoadTask loadtask;
    LinearLayout masterlayout, toplayout;
    SwipeRefreshLayout mSwipeRefreshLayout;
    Button predbtn, fixbtn;
    LinearLayoutManager llm;
    InterstitialAd mInterstitialAd;

    String stattext = "";
    Drawable fixicon = null, podiumicon = null, dropicon = null, backicon = null, arrowicon = null, arrowupicon = null, textonlyicon = null;
    int scroller = 0;
    /**
     * menushown becomes true once the page has been visible, so later visibility changes do not
     * reload; amenuing is true while a top menu visibility change is waiting in animateTopMenu.
     */
    boolean loading = false, menushown, amenuing = false;
    /**
     * Fixtures array from the last parsed response, written on the background thread.
     */
    JSONArray fxarr = null;
    /**
     * Written by fetchFixtures and read in onPostExecute to choose which error toast, if any, to
     * show.
     */
    private int loadstatus = 0;
    /**
     * lastLeagueIndex is the position in the fixtures array of the last finished league match, or
     * -1; yseason is the index of the selected season option, and the scroll listener moves the
     * top menu only while it is 0.
     */
    int lastLeagueIndex = -1, yseason = 0;
    /**
     * Response body of the last vote request, or err after an I/O failure; VoteTask compares it
     * with ok.
     */
    String voteresult = "";
    int retrycount = 0;
    /**
     * Set when the interstitial finishes loading and cleared when it is closed, so
     * showVoteFeedback shows only an ad that is ready.
     */
    boolean adloaded = false;



    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);


        if (menuVisible) {

            if (menushown == false && isAdded()) {
                loadFixtures(true);
            }
            menushown = true;
            AppConfig.fixturesShown = true;



        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            appContext = getContext();
        } else {
            appContext = getActivity();
        }

        this.getArguments();

    }

    /**
     * With light true only the two layout backgrounds are set for night or day mode. With light
     * false the refresh colors, button texts and button icons are recolored too, and the list is
     * reloaded with filters cleared, marking the page as shown.
     */
    public void applyTheme(boolean light){
        if(AppConfig.nightMode){
            masterlayout.setBackgroundColor(ContextCompat.getColor(appContext,R.color.darkthemesub));
            toplayout.setBackgroundColor(ContextCompat.getColor(appContext,R.color.darkthememain));
        }
        else{
            masterlayout.setBackgroundResource(R.drawable.panelborderbottom);
            toplayout.setBackgroundColor(ContextCompat.getColor(appContext,R.color.fragmentback));
        }
        if(light){return;}
        if(AppConfig.nightMode){

            mSwipeRefreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
            fixbtn.setTextColor(Color.LTGRAY);
            predbtn.setTextColor(Color.LTGRAY);
            Drawable img = ContextCompat.getDrawable(appContext, R.drawable.ic_fixlist_black_24dp);
            // mutate gives this drawable its own state, so the gray filter does not tint other
            // drawables loaded from the same resource.
            img.mutate();
            img.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            fixbtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

            Drawable img2 = ContextCompat.getDrawable(appContext, R.drawable.ic_podiumblack);
            img2.mutate();
            img2.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            predbtn.setCompoundDrawablesWithIntrinsicBounds(img2, null, null, null);
        }
        else{
            mSwipeRefreshLayout.setColorSchemeColors(AppConfig.primaryColor);
            fixbtn.setTextColor(ContextCompat.getColor(appContext, R.color.subtab));
            predbtn.setTextColor(ContextCompat.getColor(appContext, R.color.subtab));
            // Day mode loads fresh icons with no filter, replacing any gray tinted ones set by
            // night mode.
            Drawable img = ContextCompat.getDrawable(appContext, R.drawable.ic_fixlist_black_24dp);
            fixbtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

            Drawable img2 = ContextCompat.getDrawable(appContext, R.drawable.ic_podiumblack);
            predbtn.setCompoundDrawablesWithIntrinsicBounds(img2, null, null, null);
        }

        // The reload rebuilds the rows and spinners, which read AppConfig.nightMode for their
        // colors as they are created.
        loadFixtures(true);
        menushown = true;
        AppConfig.fixturesShown = true;



    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_fixtures, container, false);


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        masterlayout = view.findViewById(R.id.matchesmasterlayout);
        this.toplayout = view.findViewById(R.id.topmenulayout);
        mSwipeRefreshLayout = view.findViewById(R.id.mSwipeRefreshLayout);
        this.predbtn = view.findViewById(R.id.btnpredictors);
        this.fixbtn = view.findViewById(R.id.btnfixaslist);
        this.matchList = view.findViewById(R.id.rvmatches);
    }


    /**
     * Sets the top menu to vis after dao milliseconds. amenuing lets only one change be pending: a
     * call made while one is waiting posts nothing, so a show request that arrives during a
     * pending hide is dropped until the scroll listener asks again.
     */
    private void animateTopMenu(final int vis, int dao) {
        if (!amenuing) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toplayout.setVisibility(vis);
                    // Cleared on the main thread once the change is applied, which lets the next
                    // request through.
                    amenuing = false;

                }

            }, dao);
        }
        amenuing = true;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout manager is kept in a field so the arrow listener can scroll to a position.
        llm =new LinearLayoutManager(appContext);
        matchList.setLayoutManager(llm);
        matchList.setHasFixedSize(true);
        matchList.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The top menu only hides and shows while the first season option is selected.
                if(yseason==0) {
                    // computeVerticalScrollOffset gives the distance scrolled from the top of the
                    // list, in pixels.
                    scroller = matchList.computeVerticalScrollOffset();


                    // Hides above an offset of 400 and shows below 100; between the two nothing
                    // changes, so small scrolls near one threshold do not toggle it. For example,
                    // an offset of 450 with the menu visible hides it 500 ms later.
                    if (scroller > 400) {
                        if (toplayout.getVisibility() == View.VISIBLE) {
                            animateTopMenu(View.GONE, 500);
                        }
                    }


                    if (scroller < 100) {
                        if (toplayout.getVisibility() == View.GONE) {
                            animateTopMenu(View.VISIBLE, 100);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        if(AppConfig.nightMode) {
            mSwipeRefreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
            fixbtn.setTextColor(Color.LTGRAY);
            predbtn.setTextColor(Color.LTGRAY);

            Drawable img = ContextCompat.getDrawable(appContext, R.drawable.ic_fixlist_black_24dp);
            img.mutate();
            img.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            fixbtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

            Drawable img2 = ContextCompat.getDrawable(appContext, R.drawable.ic_podiumblack);
            img2.mutate();
            img2.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            predbtn.setCompoundDrawablesWithIntrinsicBounds(img2, null, null, null);
        }
        else{
            mSwipeRefreshLayout.setColorSchemeColors(AppConfig.primaryColor);
        }

        // A pull to refresh keeps the current filters.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFixtures(false);
            }
        });

        // An OutOfMemoryError while decoding these icons is swallowed, leaving the icon fields
        // null.
        try {
            textonlyicon = ContextCompat.getDrawable(appContext, R.drawable.onlytext2);
            arrowicon = ContextCompat.getDrawable(appContext, R.drawable.ic_arrow);
            arrowupicon = ContextCompat.getDrawable(appContext, R.drawable.ic_arrow_up);
        }
        catch (OutOfMemoryError er){}


        if(fixbtn!=null)
            fixbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConfig.enableFeatureCi = true;
                    Intent fl = new Intent(getActivity(), FixturesList.class);
                    startActivity(fl);

                }
            });



        if(predbtn!=null)
            predbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // Top predictors need network; offline only a toast is shown.
                if(AppUtils.isNetworkAvailable(appContext)) {
                    AppConfig.enableFeatureCi = true;
                    Intent tp = new Intent(getActivity(), TopPredictors.class);
                    startActivity(tp);
                }
                else {
                    AppUtils.showShortToast("Please go online to view Top match predictors", appContext);
                }

                }
            });


        // When the page was shown earlier, menushown is already true, so the list is loaded again
        // now that the views exist.
        if(menushown==true){
            loadFixtures(true);
        }

        // Only the backgrounds are applied here; the full recolor with a reload happens in
        // applyTheme(false).
        applyTheme(true);

        //adMob
        mInterstitialAd = new InterstitialAd(appContext);

        // set the ad unit ID
        mInterstitialAd.setAdUnitId(AppConfig.interstitialAdUnitId);

        AdRequest adRequestInter = new AdRequest.Builder().build();

        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(adRequestInter);

        // After an ad is closed a new one is requested, so the next vote can show one.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adloaded = true;
            }
            @Override
            public void onAdClosed() {
                adloaded = false;
                // Code to be executed when when the interstitial ad is closed.
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
        });
      //end admob
    }



    /**
     * Clears the filters when reset is true, rebuilds fixturesUrl from them, and starts a new
     * FixturesLoadTask if the fragment is added and still has a context. It then sets the activity
     * title, adding an offline suffix and setting AppConfig.enableFeatureCk when there is no
     * network. It always returns true.
     */
    public boolean loadFixtures(boolean reset){
        if(reset){
            selectedSeason = "";
            selectedTeam = "";
            selectedCompetition = "";
        }




        try {
            // Team and competition are URL-encoded, so a value such as A B is sent as A+B; the
            // season is appended as it is. If encoding fails, fixturesUrl keeps its previous
            // value.
            fixturesUrl = AppConfig.fixturesUrl + "&vcode=" + AppConfig.versionCode + "&season=" + selectedSeason + "&vsteam=" + URLEncoder.encode(selectedTeam, "UTF-8") + "&compe=" + URLEncoder.encode(selectedCompetition, "UTF-8") + "&lang=" + AppConfig.languageCode;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (isAdded()) {
            if (appContext!= null) {
                loadtask = new FixturesLoadTask(appContext);
                loadtask.execute();
            }
        }


        // After onDestroy appContext is null, so no task starts and the title is left unchanged.
        if (appContext == null || getActivity() == null) {
            return true;
        }
        if(AppUtils.isNetworkAvailable(appContext)){
            AppConfig.enableFeatureCk = false;
            getActivity().setTitle(getResources().getString(R.string.app_name));
        }
        else{
            AppConfig.enableFeatureCk = true;
            getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
        }

        return true;
    }




    /**
     * Loads and parses the fixtures off the main thread, then builds the filter spinners and the
     * list adapter on it. It writes fragment fields such as loadstatus, lastLeagueIndex and fxarr
     * from the background thread.
     */
    private class FixturesLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set to 1 when any row has vtype 2 or 3, and passed to MatchListAdapter.
         */
        int hasCup = 0;
        // Each task fills and shows its own list.
        ArrayList<Fixture> rows = null;
        private Context c;

        public FixturesLoadTask(Context context) {
            c = context;
        }

        /**
         * Fills rows from the network or the cache file. rows is created before any I/O, so it is
         * empty rather than null when nothing could be read.
         */
        protected Void fetchFixtures(Void... params) {
            rows = new ArrayList<Fixture>();
            lastLeagueIndex = -1;
            ApiClient client = new ApiClient();
            JSONObject data = null;

            try{
                // loadstatus meanings: 0 = loaded or served from cache while offline, 1 =
                // exception while fetching or parsing, 2 = online but the server returned nothing,
                // so the cache was used.
                loadstatus = 0;
                if(AppUtils.isNetworkAvailable(c)){
                    data = client.requestUserData(fixturesUrl, AppConfig.teamCode);
                    // A non-null response overwrites the cache file, which later offline loads
                    // read.
                    if(data!=null){client.saveToFile(data.toString(), c, AppConfig.fixturesCacheFile);}
                    else {
                        data = client.loadFromFile(c, AppConfig.fixturesCacheFile);
                        loadstatus = 2;
                    }
                }
                else {
                    // Offline, the cached copy is used and loadstatus stays 0.
                    data = client.loadFromFile(c, AppConfig.fixturesCacheFile);
                }
            }
            catch(Exception e){
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                loadstatus = 1;
            }
            // With no data rows stays empty, and onPostExecute then sets an adapter with no
            // entries.
            if (data == null){
                return null;
            }

            try {
                // Every key below is read with getString, which throws when the key is missing.
                // One bad object ends parsing, keeps the rows added before it and sets loadstatus
                // to 1.
                fxarr = data.getJSONArray("fixtures");


                for (int i = 0; i < fxarr.length(); i++) {
                    JSONObject ek = fxarr.getJSONObject(i);

                    String fixkinda = ek.getString("type");
                    String fixtitle = ek.getString("gtype");
                    String fixdates = ek.getString("dates");
                    String fixtimes = ek.getString("theg");
                    String vtv = ek.getString("vid");
                    String fixnid = ek.getString("nid");
                    String fixteam1 = ek.getString("t1");
                    String fixteam2 = ek.getString("t2");
                    String fixgairas = ek.getString("score");
                    String fixvoteticks = ek.getString("lor");
                    String fixvoteres = ek.getString("res");
                    String fixprewin = ek.getString("prewin");
                    String fixpredraw = ek.getString("predraw");
                    String fixprelose = ek.getString("prelose");
                    String fixpreall = ek.getString("preall");
                    String fixmypre = ek.getString("mypre");
                    String fixballiper = ek.getString("balliper");
                    String fixballkata = ek.getString("ballkata");

                    // The tv value is not kept, but the key must still be present.
                    ek.getString("tv");
                    String fixchan = ek.getString("channel");
                    String fixstatus = ek.getString("vtext");
                    String fixasterisk = ek.getString("extra");
                    String fixcardey = ek.getString("yellowiper");
                    String fixcardeykata = ek.getString("yellowkata");
                    String fixcardred = ek.getString("rediper");
                    String fixcardredkata = ek.getString("redkata");
                    String fixscorertitle = ek.getString("scoreriper");
                    String fixscorers = ek.getString("scorerkata");
                    String played = ek.getString("played");

                    String theyear = ek.getString("year");
                    String themonth = ek.getString("month");
                    String theday = ek.getString("day");
                    String thehour = ek.getString("hour");
                    String themins = ek.getString("mins");
                    String thegyair = ek.getString("gipedo");
                    String thegyairmap = ek.getString("gipedomap");

                    String thetitle = ek.getString("ttext");
                    String theturl = ek.getString("turl");


                    // vtype must hold an integer string; 1, 2 and 3 are the values checked below.
                    int vtv1 = Integer.parseInt(ek.getString("vtype"));
                    if(vtv1==2||vtv1==3){
                        hasCup = 1;
                    }
                    // Remembers the last league row (vtype 1) whose theg value equals either
                    // literal; later rows overwrite earlier ones, so for such rows at 4 and 9
                    // lastLeagueIndex ends as 9.
                    if(vtv1==1&&(fixtimes.equals("Finished")||fixtimes.equals("Προηγούμενοι Αγώνες"))){
                        lastLeagueIndex = i;
                    }
                    Fixture fr = new Fixture(0, vtv1, fixkinda, fixtitle, fixdates,fixtimes, 0,vtv, fixstatus, fixasterisk, fixcardey, fixcardeykata,fixcardred, fixcardredkata, fixscorertitle, fixscorers,played, fixchan, fixteam1, fixteam2,fixgairas, fixvoteticks, fixvoteres, fixnid,fixprewin, fixpredraw, fixprelose, fixpreall,fixmypre, fixballiper,fixballkata,theyear,themonth,theday,thehour,themins,thegyair,thegyairmap,thetitle,theturl );
                    rows.add(fr);




                }

            }
            catch (JSONException e) {
                e.printStackTrace();
                loadstatus = 1;

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            toplayout.setVisibility(View.GONE);
            masterlayout.removeAllViews();
            // Posted to the view's queue, so the indicator starts after any pending layout.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });


        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchFixtures(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first, so onDestroy does not try to cancel a finished task.
            loadtask = null;
            try {
                ArrayList<Fixture> rreds = new ArrayList<Fixture>();
                if (rows != null) {
                    // Right padding of each spinner, derived by AppUtils.scaleByDensity from 30.
                    float scale = AppUtils.scaleByDensity(30, c);
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    // Each spinner is a third of the screen width, for example 360 px on a 1080 px
                    // wide screen.
                    int width = displayMetrics.widthPixels;
                    for (int j = 0; j < rows.size(); j++) {

                        Fixture heads = rows.get(j);
                        if(heads.kind.equals("header")){
                            LinearLayout ll = new LinearLayout(c);
                            ll.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams treelp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
                            treelp.setMargins(8, 8, 8, 0);
                            ll.setLayoutParams(treelp);

                            TextView tit = new TextView(c);
                            tit.setText(heads.title);
                            tit.setTextColor(Color.GRAY);

                            if(AppConfig.nightMode){
                                tit.setBackgroundColor(AppConfig.cardBackgroundColor);
                            }else {
                                tit.setBackgroundColor(Color.WHITE);
                            }
                            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            plp.setMargins(4, 2, 0, 0);
                            tit.setPadding(10, 2, 2, 2);
                            tit.setLayoutParams(plp);
                            tit.setTextSize(12.0f);
                            ll.addView(tit);


                            // Options arrive as one dot-separated string, so A.B.C gives three
                            // items and no option text can contain a dot.
                            final String[] items = heads.options.split("\\.");
                            final Spinner spinner = new Spinner(c);
                            ArrayAdapter adapter = new ArrayAdapter(c,android.R.layout.simple_spinner_item, items); //selected item will look like a spinner set from XML
                            if(AppConfig.nightMode) {
                                adapter.setDropDownViewResource(R.layout.custom_spinner_item_dark_mode);
                            }else {
                                adapter.setDropDownViewResource(R.layout.custom_spinner_item);
                            }
                            spinner.setAdapter(adapter);

                            LinearLayout.LayoutParams llprebox = new LinearLayout.LayoutParams((width/3), ViewGroup.LayoutParams.WRAP_CONTENT);
                            spinner.setPadding(0, 2, (int)scale, 2);
                            spinner.setLayoutParams(llprebox);

                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                // One flag per spinner: the first selection event follows
                                // setSelection below, not a user choice, so it must not load;
                                // otherwise every rebuild would start another load.
                                boolean firstselection = true;
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Styles the shown item; failures such as a missing child view
                                    // are ignored.
                                    try {
                                        if(AppConfig.nightMode==true) {
                                            ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                                        }else {

                                            ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.primaryColor);
                                        }
                                        ((TextView) parent.getChildAt(0)).setTextSize(13f);
                                        spinner.getBackground().setColorFilter(ContextCompat.getColor(c, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);

                                    }catch (Exception er){}

                                    // the first call comes from setSelection, not from the user
                                    if(firstselection==false) {
                                        String selectedOption = parent.getItemAtPosition(position).toString();
                                        selectedSeason = selectedOption;

                                        fixturesUrl = AppConfig.fixturesUrl + "&vcode=" + AppConfig.versionCode + "&season=" + selectedSeason + "&vsteam=" + selectedTeam + "&compe=" + selectedCompetition + "&lang=" + AppConfig.languageCode;

                                        // loadFixtures rebuilds fixturesUrl from the three fields,
                                        // encoding team and competition, before the new task runs.
                                        loadFixtures(false);


                                    }
                                    firstselection = false;

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });



                            // Finds the option equal to the stored season: with A.B.C and B stored
                            // this is 1, with no match it stays 0, and with duplicates the last
                            // match wins because the loop does not stop.
                            int actual = 0;
                            for(int s=0; s<items.length; s++){
                                if (items[s].equals(selectedSeason)){
                                    actual = s;

                                }
                            }
                            // Recorded for the scroll listener and for the placeholder row check
                            // below.
                            yseason = actual;

                            spinner.setSelection(actual);
                            ll.addView(spinner);


                            masterlayout.addView(ll);
                        }
                        // Same layout as the season row, but the choice is stored as the
                        // competition filter.
                        if(heads.kind.equals("headercomp")){
                            LinearLayout ll = new LinearLayout(c);
                            ll.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams treelp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
                            treelp.setMargins(8,8,8,0);
                            ll.setLayoutParams(treelp);

                            TextView tit = new TextView(c);
                            tit.setText(heads.title);
                            tit.setTextColor(Color.GRAY);

                            if(AppConfig.nightMode){
                                tit.setBackgroundColor(AppConfig.cardBackgroundColor);
                            }else {
                                tit.setBackgroundColor(Color.WHITE);
                            }
                            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            plp.setMargins(4, 2, 0, 0);
                            tit.setPadding(10, 2, 2, 2);
                            tit.setLayoutParams(plp);
                            tit.setTextSize(12.0f);
                            ll.addView(tit);


                           final String[] items = heads.options.split("\\.");
                            final Spinner spinner = new Spinner(c);
                            ArrayAdapter adapter = new ArrayAdapter(c,android.R.layout.simple_spinner_item, items); //selected item will look like a spinner set from XML
                            if(AppConfig.nightMode) {
                                adapter.setDropDownViewResource(R.layout.custom_spinner_item_dark_mode);
                            }else {
                                adapter.setDropDownViewResource(R.layout.custom_spinner_item);
                            }
                            spinner.setAdapter(adapter);

                            LinearLayout.LayoutParams llprecomp = new LinearLayout.LayoutParams((width/3), ViewGroup.LayoutParams.WRAP_CONTENT);
                            spinner.setPadding(0, 2, (int)scale, 2);
                            spinner.setLayoutParams(llprecomp);
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                boolean firstselection = true;
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    if(AppConfig.nightMode==true) {
                                        ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                                    }else {

                                        ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.primaryColor);
                                    }
                                    ((TextView) parent.getChildAt(0)).setTextSize(13f);
                                    spinner.getBackground().setColorFilter(ContextCompat.getColor(c, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);

                                }catch (Exception er){}

                                    if(firstselection==false) {
                                        String selectedOption = parent.getItemAtPosition(position).toString();
                                        selectedCompetition = selectedOption;
                                        fixturesUrl = AppConfig.fixturesUrl + "&vcode=" + AppConfig.versionCode + "&season=" + selectedSeason + "&vsteam=" + selectedTeam + "&compe=" + selectedCompetition + "&lang=" + AppConfig.languageCode;

                                        loadFixtures(false);


                                    }
                                    firstselection = false;

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });



                            // Index of the stored competition, 0 when none matches; unlike the
                            // season row, it leaves yseason alone.
                            int actual = 0;
                            for(int s=0; s<items.length; s++){
                                if (items[s].equals(selectedCompetition)){
                                    actual = s;

                                }
                            }

                            spinner.setSelection(actual);
                            ll.addView(spinner);


                            masterlayout.addView(ll);
                        }

                        // Team filter row; its title may carry bold markup.
                        if(heads.kind.equals("headervs")){
                            LinearLayout ll = new LinearLayout(c);
                            ll.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams treelp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
                            treelp.setMargins(8,8,8,0);
                            ll.setLayoutParams(treelp);

                            final TextView tit = new TextView(c);
                            try {
                                // The title goes through AppUtils.applyBoldTags; if that throws,
                                // it is parsed as HTML instead, passing the mode flag on Android N
                                // and later, where the one-argument form is deprecated.
                                tit.setText(AppUtils.applyBoldTags(heads.title));
                            }catch (Exception er){
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    tit.setText(Html.fromHtml(heads.title, Html.FROM_HTML_MODE_LEGACY));
                                } else {
                                    tit.setText(Html.fromHtml(heads.title));
                                }
                            }
                            tit.setTextColor(Color.GRAY);

                            if(AppConfig.nightMode){
                                tit.setBackgroundColor(AppConfig.cardBackgroundColor);
                            }else {
                                tit.setBackgroundColor(Color.WHITE);
                            }
                            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            plp.setMargins(4, 2, 0, 0);
                            tit.setPadding(10, 2, 2, 2);
                            tit.setLayoutParams(plp);
                            tit.setTextSize(12.0f);
                            ll.addView(tit);


                            final String[] items = heads.options.split("\\.");
                            final Spinner spinner = new Spinner(c);
                            ArrayAdapter adapter = new ArrayAdapter(c,android.R.layout.simple_spinner_item, items); //selected item will look like a spinner set from XML
                            if(AppConfig.nightMode) {
                                adapter.setDropDownViewResource(R.layout.custom_spinner_item_dark_mode);
                            }else {
                                adapter.setDropDownViewResource(R.layout.custom_spinner_item);
                            }
                            spinner.setAdapter(adapter);

                            LinearLayout.LayoutParams llprevs = new LinearLayout.LayoutParams((width/3), ViewGroup.LayoutParams.WRAP_CONTENT);
                            spinner.setPadding(0, 2, (int)scale, 2);
                            spinner.setLayoutParams(llprevs);
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                boolean firstselection = true;
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        if(AppConfig.nightMode==true) {
                                            ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                                        }else {

                                            ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.primaryColor);
                                        }
                                        ((TextView) parent.getChildAt(0)).setTextSize(13f);
                                        spinner.getBackground().setColorFilter(ContextCompat.getColor(c, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);

                                    }catch (Exception er){}

                                    if(firstselection==false) {
                                        String selectedOption = parent.getItemAtPosition(position).toString();
                                        selectedTeam = selectedOption;

                                        fixturesUrl = AppConfig.fixturesUrl + "&vcode=" + AppConfig.versionCode + "&season=" + selectedSeason + "&vsteam=" + selectedTeam + "&compe=" + selectedCompetition + "&lang=" + AppConfig.languageCode;

                                        loadFixtures(false);


                                    }
                                    firstselection = false;

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });



                            int actual = 0;
                            for(int s=0; s<items.length; s++){
                                if (items[s].equals(selectedTeam)){
                                    actual = s;

                                }
                            }

                            spinner.setSelection(actual);
                            ll.addView(spinner);


                            masterlayout.addView(ll);
                        }
                        // At the first row, and only while the first season option is selected,
                        // the top menu is shown and a Fixture(-1) entry goes ahead of every list
                        // row.
                        if(j==0&&yseason==0){
                            toplayout.setVisibility(View.VISIBLE);
                            rreds.add(new Fixture(-1));

                        }

                        if(heads.kind.equals("headerresrow")){
                            rreds.add(heads);
                        }

                        if(heads.kind.equals("label")){
                            rreds.add(heads);
                        }
                        if(heads.kind.equals("g")) {
                            rreds.add(heads);
                        }
                    }
                    // hasCup tells the adapter whether any cup rows occur in this data.
                    MatchListAdapter madap = new MatchListAdapter(rreds, hasCup);
                    madap.setMatchListener(new MatchListAdapter.MatchClickListener() {
                        @Override
                        public void onMatchClick(String mid, String vout, int vtype) {
                            // Votes need network; offline the message resource is chosen by
                            // language code, en or otherwise.
                            if(AppUtils.isNetworkAvailable(c)){
                                VoteTask sendothers = new VoteTask(c);
                                // The match id and the chosen outcome become params[0] and
                                // params[1] of VoteTask.
                                sendothers.execute(new String[] { mid, vout });

                            }else {
                                if(AppConfig.languageCode.equals("en")){
                                    AppUtils.showShortToast(getResources().getString(R.string.voteoff_en), getActivity());
                                }
                                else {
                                    AppUtils.showShortToast(getResources().getString(R.string.voteoff_gr), getActivity());

                                }
                            }
                        }
                    });
                    madap.setArrowListener(new MatchListAdapter.ArrowClickListener() {
                        @Override
                        public void onArrowClick() {
                            try{
                                // Scrolls so the last finished league match sits three positions
                                // below the top; for example, index 10 puts position 7 at the top.
                                // Any exception here is swallowed.
                                if(lastLeagueIndex>-1){
                                    llm.scrollToPositionWithOffset(lastLeagueIndex-3, 0);
                                }
                            }catch (Exception er){}

                        }
                    });
                    matchList.setAdapter(madap);
                }

            }
            catch (Exception e){
                Log.d("FIX", e.toString());
            }

            // Status 1 and 2 show different toasts; 0 shows none.
            if(loadstatus==1){
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", c);
            }
            if(loadstatus==2){
                AppUtils.showShortToast("Error retrieving fixtures data. Check your internet connection and click refresh to try again", c);
            }
            // Stops the refresh indicator however the build above ended.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * After a successful vote shows a thank-you toast. When AppUtils.randomBetween(1,2) returns 2,
     * it also shows the interstitial a second later, but only if one has loaded.
     */
    private void showVoteFeedback(Context ctx) {
        int admob = AppUtils.randomBetween(1,2);
        if(admob==2) {
            AppUtils.showShortToast("Thank you for your prediction! Showing ad...", ctx);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adloaded) {
                        if (mInterstitialAd != null) {
                            mInterstitialAd.show();
                        }
                    }
                }

            }, 1000);
        }
        else {
            AppUtils.showShortToast("Thank you for your prediction!", ctx);
        }
    }

    /**
     * Posts one prediction in the background. On an I/O failure sendVote sets voteresult to err
     * and cancels the task, so AsyncTask calls onCancelled instead of onPostExecute and the error
     * toast comes from there.
     */
    private class VoteTask extends AsyncTask<String, Integer, String> {
        private Context c;

        public VoteTask(Context context) {
            c = context;
        }

        @Override
        protected String doInBackground(String... params) {
            String nid = params[0];
            String pre = params[1];


            sendVote(nid,pre);

            return null;
        }

        @Override
        protected void onCancelled(String result) {
            AppUtils.showShortToast("Error voting. Please try again", c);
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            // Only the exact body ok counts as success; success shows feedback and reloads the
            // list with filters cleared.
            if(voteresult.equals("ok")) {
                showVoteFeedback(c);
                loadFixtures(true);
            }
            else {
                AppUtils.showShortToast("Error voting. Please try again", c);
            }
        }
        /**
         * Sends nid, pre, the API key, os and the URL-encoded user id as a form-encoded POST body
         * with team and device headers, and stores the response text in voteresult.
         */
        public void sendVote(String nid, String pre) {
            HttpURLConnection urlConnection = null;
            try {
                String dataurl = "nid=" + nid + "&pre=" + pre + "&key=" + AppConfig.apiKey +"&os=android&uid=" + URLEncoder.encode(AppConfig.userId, "UTF-8");

                URL url = new URL(AppConfig.predictionAnswerUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Waits up to 14 s to connect and 10 s for each read.
                urlConnection.setConnectTimeout(14*1000);
                urlConnection.setReadTimeout(10*1000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                urlConnection.setRequestProperty("Hashed-ID", AppConfig.hashedDeviceId);

                // The fixed length must equal the bytes written below; both use dataurl.getBytes()
                // with the default charset, so the sizes match.
                urlConnection.setFixedLengthStreamingMode(dataurl.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                //send the POST out
                OutputStream out2 = new BufferedOutputStream(urlConnection.getOutputStream());
                out2.write(dataurl.getBytes());
                out2.flush();
                out2.close();

                //start listening to the stream
                BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                // The whole response body becomes voteresult.
                voteresult = HttpUtil.readStream(inputStream);


            } catch (MalformedURLException e1) {
                voteresult = "err";
                // cancel(true) marks the task cancelled, which sends the result to onCancelled.
                cancel(true);
            }
            catch (SocketTimeoutException e) {
                voteresult = "err";
                cancel(true);
            }
            catch (IOException e) {
                voteresult = "err";
                cancel(true);
            }

            finally {
                // Closes the connection on every path, including the error paths.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if(loadtask!=null) {
                if (loadtask.getStatus() == AsyncTask.Status.RUNNING) {
                    loadtask.cancel(true);
                }
            }
            loadtask = null;
            appContext = null;
        }
        catch (Exception addd){}

    }


}
