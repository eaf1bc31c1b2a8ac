/*
 * Loads a team's player statistics from a URL built from season, position and sort filters, stores
 * each successful response in a cache file, and shows the result as filter spinners above a
 * RecyclerView list. Becoming visible, a theme change, a swipe or a filter choice calls loadData,
 * which rebuilds requestUrl and starts a PlayerStatsTask. The task fetches in the background,
 * falling back to the cache file, and parses the "playerstats" array into LineupItem rows. On the
 * UI thread it turns header rows into spinners and gives label and player rows to
 * TeamRosterAdapter. The filter fields live on the fragment, so they survive every load that is
 * not a reset.
 */
package zalvirex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter choices feed back into loadData(false), so each selection re-fetches and rebuilds the
 * whole screen rather than filtering rows locally.
 */
public class TeamStatsFragment extends Fragment {

    /**
     * Shows only the "label" and "player" rows; header rows are drawn into masterLayout instead.
     */
    private RecyclerView playersView;
    /**
     * Holds one block per filter header, each a caption plus a spinner; it is emptied both before
     * and after every load so headers never stack up.
     */
    LinearLayout masterLayout;
    /**
     * Its swipe gesture reloads with the current filters kept; the task turns its indicator on in
     * onPreExecute and off in onPostExecute.
     */
    SwipeRefreshLayout refreshLayout;
    ScrollView statsScrollView;

    /**
     * The task started by the most recent loadData call; onPostExecute clears it and onDestroy
     * cancels it if still running.
     */
    private PlayerStatsTask loadTask;
    /**
     * Set in onCreate and cleared in onDestroy; loadData starts no task while it is null.
     */
    private Context context = null;

    /**
     * Starting value without filter parameters; loadData always overwrites it before a task is
     * started, and doInBackground reads it from the background thread.
     */
    private String requestUrl = AppConfig.playerStatsUrl+"&lang="+AppConfig.languageCode+"&vcode="+AppConfig.versionCode;
    /**
     * Empty means "no season chosen"; the season header then takes the first option it lists and
     * writes it back here.
     */
    private String seasonFilter = "";
    /**
     * Sent URL-encoded as the "pos" parameter; empty leaves the position spinner on its first
     * entry.
     */
    private String positionFilter = "";
    /**
     * Label of the chosen sort option, used only to find which spinner entry to select after a
     * reload.
     */
    private String sortFilter = "";
    /**
     * Position of the chosen sort option as a string, sent as "sortpos"; choosing the third option
     * gives "2".
     */
    private String sortIndex = "0";

    /**
     * The last parsed "playerstats" array, written from the background thread inside
     * doInBackground.
     */
    JSONArray playerStats = null;
    LinearLayoutManager layoutManager;

    /**
     * Copy of the task's rows, published on the UI thread in onPostExecute.
     */
    ArrayList<LineupItem> rows = null;
    // 0 = ok, 1 = exception while loading, 2 = no response, cached data used
    private int loadState = 0;
    SharedPreferences prefs;
    /**
     * Turns true once the first load has been requested; it stops later visibility changes from
     * reloading and tells onActivityCreated to repeat that first load.
     */
    boolean initialized;

    /**
     * Runs when the tab's visibility changes; only the visible case does work, showing a one-time
     * welcome and starting the first load.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {

        if (menuVisible)
        {
            // Without a context or activity, neither resources nor the dialog can be used, so the
            // welcome waits for onActivityCreated to call this method again.
            if (context != null && getActivity() != null) {

                if (prefs != null) {
                    // The flag defaults to true, so the welcome appears the first time; it is
                    // written false before the dialog is shown, so it shows once even if the
                    // dialog fails.
                    if (prefs.getBoolean("teamwelcome_2", true)) {

                        prefs.edit().putBoolean("teamwelcome_2", false).apply();

                        // Only "en" and "gr" select a text resource; any other language code
                        // leaves the text empty.
                        String welcomeText = "";
                        if (AppConfig.languageCode.equals("en"))
                            welcomeText = getResources().getString(R.string.teamwelcome);

                        welcomeText = AppConfig.languageCode.equals("gr") ? getResources().getString(R.string.teamwelcomegr) : welcomeText;
                        AppUtils.showAlertDialog(welcomeText, getActivity(), false);

                    }
                }

            }
            // The first visible load resets all filters; later show/hide cycles keep the list as
            // it is.
            if (!initialized)
                loadData(true);
            initialized = true;
            AppConfig.teamTabOpened = true;

        }
        super.setMenuVisibility(menuVisible);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getContext exists only from API 23; older versions use the host activity as the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context = getContext();
        } else {
            context = getActivity();
        }
        // Uses the activity's default preferences, where the welcome flag is stored.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

    /**
     * With createTheme true it only sets the background, which is what onActivityCreated needs;
     * with false it also recolors the refresh indicator and reloads with filters reset.
     */
    public void updateTheme(boolean createTheme) {

        if (AppConfig.nightMode) {
            masterLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.darkthemesub));
        }
        else
        {
            masterLayout.setBackgroundResource(R.drawable.panelborderbottom);
        }

        // Stops here so view setup does not start a second load; onActivityCreated sets the
        // refresh colors itself.
        if (createTheme)   //initializing view
            return;

        if (AppConfig.nightMode){
            refreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
        }
        else
        {
            refreshLayout.setColorSchemeColors(AppConfig.primaryColor);
        }

        // A theme switch resets filters because the headers and rows are rebuilt with the new
        // colors.
        loadData(true);
        initialized = true;
        AppConfig.teamTabOpened = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fragment_team, container, false);
    }

    /**
     * Binds the views that the task callbacks use; a load that reaches onPreExecute before this
     * runs would touch a null masterLayout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        masterLayout = (LinearLayout) view.findViewById(R.id.playerstatsmasterlayout);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.mSwipeRefreshLayout);
        statsScrollView = (ScrollView) view.findViewById(R.id.playerstatsscrolll);
        // Provisional color; onActivityCreated replaces it with the night-mode color when needed.
        refreshLayout.setColorSchemeColors(AppConfig.primaryColor);

        playersView = (RecyclerView) view.findViewById(R.id.rvteamplayers);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses the context captured in onCreate, so it must run after onCreate.
        layoutManager = new LinearLayoutManager(context);
        playersView.setLayoutManager(layoutManager);
        // The list's size does not depend on its contents, so item changes need not trigger a new
        // layout of the RecyclerView.
        playersView.setHasFixedSize(true);

        if (AppConfig.nightMode){
            refreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
        }
        else
        {
            refreshLayout.setColorSchemeColors(AppConfig.primaryColor);
        }
        // A swipe keeps all filters, unlike the first load and a theme change.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                loadData(false);
            }
        });

        // initialized can be true while the earlier loadData call started nothing, because the
        // context was still null or the fragment was not added; this starts that load now.
        if (initialized)
            loadData(true);
        // A tab opened straight from the tab strip was made visible before it had a context, so
        // its one-time welcome shows now.
        if (initialized && isMenuVisible())
            setMenuVisibility(true);
        // Passes true so only the background is set and no further load starts.
        updateTheme(true);

    }

    /**
     * Clears the filters when resetView is true, rebuilds requestUrl and starts a new task; it
     * returns true in every case.
     */
    public boolean loadData(boolean resetView) {

        if (resetView){

            seasonFilter = "";
            positionFilter = "";
            sortFilter = "";
            sortIndex="0";
        }

        try {
            // With reset filters and sortIndex "0" the query part reads
            // "&season=&pos=&sortpos=0&lang=…&vcode=…"; only the position is encoded, so a space
            // in it becomes "+". If encoding fails, requestUrl keeps its previous value.
            requestUrl = AppConfig.playerStatsUrl + "&season=" + seasonFilter + "&pos=" + URLEncoder.encode(positionFilter, "UTF-8") + "&sortpos=" + sortIndex + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A detached fragment or a destroyed one, whose context onDestroy cleared, starts no task,
        // so late spinner or swipe callbacks do nothing.
        if (isAdded() && null != context) {
            loadTask = new PlayerStatsTask(context);
            loadTask.execute();
        }

        return true;
    }

    /**
     * Cancels a running task with interruption and clears the context, so later loadData calls
     * start no task; the task keeps its own context reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();


        try {
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncTask.Status.RUNNING)
                    loadTask.cancel(true);

            }

            loadTask = null;
            context = null;
        }catch(Exception ignored){}
    }


    /**
     * Holds its own context and row list, but reads requestUrl and writes loadState and
     * playerStats on the fragment, and its UI callbacks use the fragment's views.
     */
    private class PlayerStatsTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private ArrayList<LineupItem> rows;

        public PlayerStatsTask(Context c){
            super();
            this.context = c;
        }



        /**
         * Returns nothing; its result is the rows list and the fragment's loadState, which
         * onPostExecute reads afterwards.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // rows belongs to this task, so onPostExecute reads the list built by this task.
            rows = new ArrayList<>();



            ApiClient api = new ApiClient();
            JSONObject response = null;
            try
            {
                // Each run starts as success; the branches below raise it to 2 or 1.
                loadState = 0;

                // Online: a non-null response is cached, while a null one falls back to the cache
                // and sets state 2. Offline: the cache is read directly. If saving throws, state
                // becomes 1 but the fresh response is still parsed.
                if (AppUtils.isNetworkAvailable(context))
                {
                    response = api.requestUserData(requestUrl, AppConfig.teamCode);

                    if (response != null)
                    {
                        api.saveToFile(response.toString(), context, AppConfig.playerStatsCacheFile);
                    }
                    else
                    {
                        response = api.loadFromFile(context,  AppConfig.playerStatsCacheFile);
                        loadState = 2;
                    }

                }
                else
                    response = api.loadFromFile(context,  AppConfig.playerStatsCacheFile);

            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                loadState = 1;
            }

            // With no data, rows stay empty; onPostExecute still runs and installs an adapter over
            // an empty list.
            if (response == null)
                return null;

            try {

                // A missing "playerstats" key throws here, is caught below, and leaves rows empty.
                playerStats = response.getJSONArray("playerstats");

                // Each entry must carry every key read below; getString throws on a missing one,
                // ending the loop with only the entries parsed before it.
                for (int i = 0; i < playerStats.length(); i++) {

                    JSONObject myDeats = playerStats.getJSONObject(i);

                    String type = myDeats.getString("type");
                    String name = myDeats.getString("pname");
                    String id = myDeats.getString("id");
                    String face = myDeats.getString("pface");
                    String info = myDeats.getString("pinfo");
                    String sf = myDeats.getString("sf");
                    String injured = myDeats.getString("injured");
                    String goals = myDeats.getString("goals");
                    String yellowCards = myDeats.getString("ycards");
                    String redCards = myDeats.getString("rcards");
                    String appearances = myDeats.getString("appearances");
                    String minsPlayed = myDeats.getString("minsplayed");
                    String mnm = myDeats.getString("mnm");
                    String notes = myDeats.getString("notes");
                    String extra = myDeats.getString("extra");
                    String ratingAvg =  myDeats.getString("rlavg");
                    String age =  myDeats.getString("age");
                    String status =  myDeats.getString("pstatus");
                    String statusColor =  myDeats.getString("pscolor");
                    String likes =  myDeats.getString("likes");
                    String noLikes =  myDeats.getString("nolikes");
                    String myLike =  myDeats.getString("mylike");
                    String moneyValue =  myDeats.getString("moneyvalue");
                    String countryFlag =  myDeats.getString("pcflag");
                    String country =  myDeats.getString("pcountry");
                    String isCaptain =  myDeats.getString("iscaptain");

                    // Plain concatenation with no separator: info "A" and age "20" give "A20".
                    String pinfo = info+age;
                    // view type: 1 = row, 2 = filter header, 3 = label
                    int val = 1;
                    // "headerseason", "headerpositions" and "headersort" map to 2, "label" to 3,
                    // and every other type, including "player", stays 1.
                    val = type.equals("headerseason") ? 2 : val;
                    val = type.equals("headerpositions") ? 2 : val;
                    val = type.equals("headersort") ? 2 : val;
                    val = type.equals("label") ? 3 : val;

                    // The empty strings fill constructor slots that this list has no data for.
                    rows.add(new LineupItem(val,
                            type,
                            id,
                            name,
                            "",
                            "",
                            face,
                            pinfo,
                            sf,
                            ratingAvg,
                            "",
                            injured , //injured
                            goals, //goals
                            yellowCards, //ycards
                            redCards, //rcards
                            appearances, //appearances
                            minsPlayed, //minsplayed
                            mnm, //mnm
                            notes, //notes
                            extra, //extra
                            "",
                            status, //pstatus
                            statusColor, //pscolor
                            likes, //likes
                            noLikes, //nolikes
                            myLike, //mylike
                            moneyValue, //moneyvalue
                            countryFlag, //pcflag
                            country, //pcountry
                            isCaptain//iscaptain
                    ));
                }

            }catch(JSONException e){e.printStackTrace();}

            return null;
        }
        /**
         * Runs on the UI thread before the background work; it clears the old headers so a slow
         * load shows none.
         */
        @Override
        protected void onPreExecute() {

            masterLayout.removeAllViews();
            // Posting queues the call on the UI thread instead of setting it in the middle of the
            // current call.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }

        /**
         * Runs on the UI thread after doInBackground; a cancelled task does not reach this method.
         */
        @Override
        protected void onPostExecute(Void result) {

            // Clearing the reference keeps onDestroy from cancelling a finished task.
            loadTask = null;
            TeamStatsFragment.this.rows = rows;
            // Cleared again in case another load's onPreExecute and postExecute overlapped with
            // this one.
            masterLayout.removeAllViews();

            try
            {

                // Only "label" and "player" rows go to the list adapter; header rows become
                // spinners in masterLayout.
                ArrayList<LineupItem> shortList = new ArrayList<>();

                if (rows != null)
                {
                    // 30 scaled by screen density, used as each spinner's right padding.
                    float gapScale = AppUtils.scaleByDensity(30, context);

                    // Sets spinner widths: the season spinner gets width/3-40, the others
                    // width/3+20, so 1080 pixels gives 320 and 380.
                    int deviceWidth = getResources().getDisplayMetrics().widthPixels;

                    // Reused by each header block; every block creates fresh views and assigns
                    // them here.
                    LinearLayout linearLayout4 = null;
                    LinearLayout.LayoutParams layoutParams4 = null;
                    TextView textView4 = null;
                    LinearLayout.LayoutParams textParams4 = null;

                    for (int j = 0; j < rows.size(); j++) {
                        LineupItem contact = rows.get(j);


                        // Draws the header's caption and a spinner whose options come from the
                        // row's dot-separated text.
                        if (contact.type.equals("headerseason"))
                        {
                            linearLayout4 = new LinearLayout(context);
                            linearLayout4.setOrientation(LinearLayout.VERTICAL);

                            layoutParams4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            layoutParams4.setMargins(8, 8, 8, 0);
                            linearLayout4.setLayoutParams(layoutParams4);

                            textView4 = new TextView(context);
                            textView4.setText(contact.playerName);
                            textView4.setTextColor(Color.GRAY);


                            if (AppConfig.nightMode){
                                textView4.setBackgroundColor(AppConfig.cardBackgroundColor);
                            }
                            else
                            {
                                textView4.setBackgroundColor(Color.WHITE);
                            }
                            textParams4 = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            textParams4.setMargins(4, 4, 4, 0);
                            textView4.setPadding(10, 2, 2, 2);
                            textView4.setLayoutParams(textParams4);
                            textView4.setTextSize(12);
                            linearLayout4.addView(textView4);

                            // Splits on a literal dot: "A.B.C" gives three options; trailing empty
                            // parts are dropped.
                            final String[] seasonList = contact.playerInfo.split("\\.");

                            try
                            {
                                // An empty filter takes the first season, so the adapter and the
                                // next request see a concrete season; if the split yields no
                                // options, the index error is swallowed.
                                if (seasonFilter.equals(""))
                                    seasonFilter = seasonList[0];
                            }catch(Exception ignored){}

                            final Spinner seasonSpinner = new Spinner(context);
                            ArrayAdapter<String> seasonAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, seasonList);

                            if (AppConfig.nightMode)
                            {
                                seasonAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dark_mode);
                            }
                            else
                            {
                                seasonAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
                            }

                            seasonSpinner.setAdapter(seasonAdapter);

                            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(deviceWidth/3-40, ViewGroup.LayoutParams.WRAP_CONTENT);
                            seasonSpinner.setPadding(0,2,(int)gapScale, 2);
                            seasonSpinner.setLayoutParams(spinnerParams);
                            seasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                // Setting the adapter and selection fires onItemSelected once on
                                // its own; skipping that call stops each rebuilt spinner from
                                // starting another load, which would loop forever.
                                boolean skipFirst = true;
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    try
                                    {
                                        // Restyles the selected item's view; failures are
                                        // swallowed because the first child may be missing or not
                                        // a TextView.
                                        if (AppConfig.nightMode)
                                            ((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
                                        else
                                            ((TextView)parent.getChildAt(0)).setTextColor(AppConfig.primaryColor);
                                        ((TextView)parent.getChildAt(0)).setTextSize(13);
                                        seasonSpinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);

                                    }catch (Exception ignored){}

                                    if (!skipFirst) {

                                        seasonFilter = parent.getItemAtPosition(position).toString();
                                        loadData(false);
                                    }
                                    skipFirst = false;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            // Selects the entry equal to the current filter; the last match wins,
                            // and no match leaves index 0.
                            int selectedItem = 0;
                            for(int k = 0; k < seasonList.length ; k++)
                            {
                                if (seasonList[k].equals(seasonFilter))
                                {
                                    selectedItem = k;
                                }
                            }
                            seasonSpinner.setSelection(selectedItem);
                            linearLayout4.addView(seasonSpinner);
                            masterLayout.addView(linearLayout4);
                        }

                        // Unlike the season block, an empty position filter is not filled in, so
                        // index 0 is selected but the filter stays empty.
                        if (contact.type.equals("headerpositions"))
                        {
                            linearLayout4 = new LinearLayout(context);
                            linearLayout4.setOrientation(LinearLayout.VERTICAL);

                            layoutParams4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            layoutParams4.setMargins(8, 8, 8, 0);
                            linearLayout4.setLayoutParams(layoutParams4);

                            textView4 = new TextView(context);
                            textView4.setText(contact.playerName);
                            textView4.setTextColor(Color.GRAY);

                            if (AppConfig.nightMode){
                                textView4.setBackgroundColor(AppConfig.cardBackgroundColor);
                            }
                            else
                            {
                                textView4.setBackgroundColor(Color.WHITE);
                            }
                            textParams4 = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            textParams4.setMargins(4, 4, 4, 0);
                            textView4.setPadding(10, 2, 2, 2);
                            textView4.setLayoutParams(textParams4);
                            textView4.setTextSize(12);
                            linearLayout4.addView(textView4);

                            // Options come from this header row's own dot-separated text.
                            final String[] positionList = contact.playerInfo.split("\\.");
                            final Spinner positionSpinner = new Spinner(context);
                            ArrayAdapter<String> positionAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, positionList);

                            if (AppConfig.nightMode)
                            {
                                positionAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dark_mode);
                            }
                            else
                            {
                                positionAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
                            }

                            positionSpinner.setAdapter(positionAdapter);

                            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(deviceWidth/3+20, ViewGroup.LayoutParams.WRAP_CONTENT);
                            positionSpinner.setPadding(0,2,(int)gapScale, 2);
                            positionSpinner.setLayoutParams(spinnerParams);
                            // The same first-call skip as the season spinner prevents a reload
                            // loop.
                            positionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                boolean skipFirst = true;
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    try
                                    {
                                        if (AppConfig.nightMode)
                                            ((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
                                        else
                                            ((TextView)parent.getChildAt(0)).setTextColor(AppConfig.primaryColor);
                                        ((TextView)parent.getChildAt(0)).setTextSize(13);
                                        positionSpinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);

                                    }catch (Exception ignored){}


                                    if (!skipFirst) {

                                        // The chosen label is stored raw; loadData URL-encodes it
                                        // when building the request.
                                        positionFilter = parent.getItemAtPosition(position).toString();
                                        loadData(false);
                                    }
                                    skipFirst = false;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            int selectedItem = 0;
                            for(int k = 0; k < positionList.length ; k++)
                            {
                                if (positionList[k].equals(positionFilter))
                                {
                                    selectedItem = k;
                                }
                            }
                            positionSpinner.setSelection(selectedItem);
                            linearLayout4.addView(positionSpinner);
                            masterLayout.addView(linearLayout4);
                        }


                        // Same layout as the position block, but its spinner holds the sort
                        // options.
                        if (contact.type.equals("headersort"))
                        {
                            linearLayout4 = new LinearLayout(context);
                            linearLayout4.setOrientation(LinearLayout.VERTICAL);

                            layoutParams4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            layoutParams4.setMargins(8, 8, 8, 0);
                            linearLayout4.setLayoutParams(layoutParams4);

                            textView4 = new TextView(context);
                            textView4.setText(contact.playerName);
                            textView4.setTextColor(Color.GRAY);

                            if (AppConfig.nightMode){
                                textView4.setBackgroundColor(AppConfig.cardBackgroundColor);
                            }
                            else
                            {
                                textView4.setBackgroundColor(Color.WHITE);
                            }
                            textParams4 = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            textParams4.setMargins(4, 4, 4, 0);
                            textView4.setPadding(10, 2, 2, 2);
                            textView4.setLayoutParams(textParams4);
                            textView4.setTextSize(12);
                            linearLayout4.addView(textView4);

                            final String[] positionList = contact.playerInfo.split("\\.");
                            final Spinner positionSpinner = new Spinner(context);
                            ArrayAdapter<String> positionAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, positionList);

                            if (AppConfig.nightMode)
                            {
                                positionAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dark_mode);
                            }
                            else
                            {
                                positionAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
                            }

                            positionSpinner.setAdapter(positionAdapter);

                            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(deviceWidth/3+20, ViewGroup.LayoutParams.WRAP_CONTENT);
                            positionSpinner.setPadding(0,2,(int)gapScale, 2);
                            positionSpinner.setLayoutParams(spinnerParams);
                            positionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                boolean skipFirst = true;
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    try
                                    {
                                        if (AppConfig.nightMode)
                                            ((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
                                        else
                                            ((TextView)parent.getChildAt(0)).setTextColor(AppConfig.primaryColor);
                                        ((TextView)parent.getChildAt(0)).setTextSize(13);
                                        positionSpinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);

                                    }catch (Exception ignored){}


                                    if (!skipFirst) {

                                        // Keeps both the label, used to find the selection after a
                                        // rebuild, and the index, which is what the request sends.
                                        sortFilter = parent.getItemAtPosition(position).toString();
                                        sortIndex = ""+position;
                                        loadData(false);
                                    }
                                    skipFirst = false;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            // Re-derives sortIndex from the label, so the next request matches
                            // where that label now sits; with no match sortIndex stays as it was.
                            int selectedItem = 0;
                            for(int k = 0; k < positionList.length ; k++)
                            {
                                if (positionList[k].equals(sortFilter))
                                {
                                    sortIndex = ""+k;
                                    selectedItem = k;
                                }
                            }
                            positionSpinner.setSelection(selectedItem);
                            linearLayout4.addView(positionSpinner);
                            masterLayout.addView(linearLayout4);
                        }

                        // Header rows are left out here, and any type other than "label" or
                        // "player" is dropped from the list.
                        if (contact.type.equals("label"))
                            shortList.add(contact);
                        if (contact.type.equals("player"))
                            shortList.add(contact);
                    }

                    // Receives the current filter values along with the rows.
                    TeamRosterAdapter adapter = new TeamRosterAdapter(shortList, seasonFilter, positionFilter, sortFilter);


                    // Header selections made inside the list update the same fields as the
                    // spinners; the id names the header, and an unknown id only reloads.
                    adapter.setListener(new TeamRosterAdapter.HeaderSelectionListener() {
                        @Override
                        public void onItemChosen(String selectedItem, String id, int index) {

                            if (id.equals("headerseason"))
                                seasonFilter = selectedItem;
                            if (id.equals("headerpositions"))
                                positionFilter = selectedItem;
                            if (id.equals("headersort")) {
                                sortFilter = selectedItem;
                                sortIndex = ""+index;
                            }
                            loadData(false);
                        }

                    });
                    // Replaces the previous adapter, so the list shows only this load's rows.
                    playersView.setAdapter(adapter);

                }

            }catch(Exception e){Log.d("ddd",e.toString());}

            // State 1 means an exception during the fetch or cache write; state 2 means the server
            // gave no response and cached data was shown.
            if (loadState == 1){
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
            if (loadState == 2)
                AppUtils.showShortToast("Error retrieving team data. Check your internet connection and click refresh to try again", context);

            // Runs after every load, including failed ones, so the refresh indicator always stops.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
        }

    }

}
