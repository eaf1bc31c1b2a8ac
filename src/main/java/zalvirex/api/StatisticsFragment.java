/*
 * Loads a list of statistics sections, either from the network when a connection is reported or
 * from a cache file otherwise, and turns each section into a header spinner or a chart card inside
 * two layouts. refreshData builds the request url from the selected season and competition,
 * cancels any running StatsLoadTask and starts a new one. That task clears both layouts in
 * onPreExecute, fetches and parses the JSON in doInBackground, and builds views in onPostExecute.
 * The fields season, competition, url, loadTask and loadError are shared by the fragment, the task
 * and the spinner listeners, and loadError and the per-item string fields are written on the
 * background thread. onPreExecute and buildCharts use chartMasterLayout, chartsLayout and
 * refreshLayout directly, and those are assigned only in onViewCreated; the first load waits until
 * the page is reported visible through setMenuVisibility.
 */
package zalvirex.api;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pager page that loads lazily: nothing is fetched until setMenuVisibility reports it visible,
 * and every later load goes through refreshData, whether it comes from a swipe, a spinner pick or
 * applyTheme(false).
 */
public class StatisticsFragment extends Fragment{
    /**
     * The task currently loading, or null once buildCharts has started or after onDestroy.
     * refreshData cancels it before replacing it, so only the newest task builds views.
     */
    private StatsLoadTask loadTask ;
    /**
     * The constructor's value here carries no season or competition. refreshData rebuilds this
     * field from season, competition and the language code before each task starts, and fetchStats
     * reads whatever it holds at that moment.
     */
    private String url;
    /**
     * Selected season text from the "header" spinner. It starts empty, so the first request sends
     * "&season=" with no value.
     */
    private String season="";
    /**
     * Selected competition from the "headercomp" spinner. It is kept raw here and URL-encoded only
     * when refreshData builds the url, so "Cup A" is sent as "Cup+A".
     */
    private String competition = "";
    /**
     * Set in onCreate and cleared in onDestroy. refreshData starts no task while it is null.
     */
    private Context context = null;
    /**
     * The most recently parsed "stats" array, assigned on the background thread by fetchStats.
     */
    JSONArray stats = null;
    /**
     * This field and the string fields after it are scratch values that fetchStats overwrites for
     * each JSON item before building a StatsSection. After a load they hold the last parsed item's
     * values.
     */
    String type = "";
    String length = "";
    String title = "";
    String plots1 = "";
    String plots2 = "";
    String plots3 = "";
    String dates = "";
    String extra ="";
    String colors ="";
    String names ="";
    /**
     * StatsLoadTask declares its own sections field, which shadows this one, so buildCharts reads
     * the task's list and not this field.
     */
    ArrayList<StatsSection> sections = null;
    SwipeRefreshLayout refreshLayout;
    /**
     * 0 means no error. 1 means loading or building threw an exception. 2 means the network was
     * reported available, the request returned null and the cache was used instead. fetchStats
     * resets the value per load, and buildCharts shows a toast for 1 and for 2.
     */
    private int loadError = 0;
    LinearLayout chartMasterLayout;
    LinearLayout chartsLayout;
    /**
     * Becomes true the first time the page is shown or applyTheme(false) runs. It gates the first
     * load in setMenuVisibility and decides whether onActivityCreated loads.
     */
    boolean statsLoaded;

    /**
     * The pager calls this with true when this page becomes the current one. Only the first such
     * call while the fragment is added starts a load; later calls just set the flags again.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            // is loaded call refresh
            if(!statsLoaded && isAdded()) {
                refreshData();

            }
            statsLoaded=true;
            // A global flag recording that the statistics page has been shown at least once.
            AppConfig.statsShown=true;
        }
    }


    /**
     * The url built here contains only the language parameter. It is never used for a request
     * because refreshData rebuilds it first.
     */
    public StatisticsFragment() {
        this.url = AppConfig.statsUrl + "&lang=" + AppConfig.languageCode;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 23 the fragment's getContext is used, and on older levels the hosting activity.
        // Both are non-null only while attached, and refreshData needs this field to be non-null
        // before it starts a task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context = getContext();
        } else {
            context = getActivity();
        }
        getArguments();
    }

    /**
     * Always sets the header area's background: a plain colour in night mode, otherwise a drawable
     * resource. With notReloadData false it also recolours the swipe indicator, reloads and marks
     * the page as loaded. With true, as onActivityCreated passes, it only changes the background.
     */
    public void applyTheme(boolean notReloadData){
        if (AppConfig.nightMode) {
            chartMasterLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.darkthemesub));
        }else{
            chartMasterLayout.setBackgroundResource(R.drawable.panelborderbottom);
        }
        if (!notReloadData) {
            if (AppConfig.nightMode) {
                refreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
            } else {
                refreshLayout.setColorSchemeColors(AppConfig.primaryColor);
            }

            // Reloading here rebuilds every chart with the new theme colours, because buildCharts
            // reads AppConfig.nightMode at the time each view is created.
            refreshData();
            statsLoaded = true;
            AppConfig.statsShown = true;
        }
    }
    /**
     * The inflated view is not attached to container (the false argument), because the fragment
     * manager adds the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_statistics, container, false);
        return v;

    }

    /**
     * Looks up the three containers that every later step writes into. They are assigned again
     * each time the view is recreated, which drops references to any earlier view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chartMasterLayout = (LinearLayout) view.findViewById(R.id.chartmasterlayout);
        chartsLayout = (LinearLayout) view.findViewById(R.id.chartslayout);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.mSwipeRefreshLayout);

    }

    /**
     * Sets the indicator colour, connects swipe-to-refresh, loads if the page has already been
     * shown, and then applies the background without starting a second load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (AppConfig.nightMode) {
            refreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
        } else {
            refreshLayout.setColorSchemeColors(AppConfig.primaryColor);
        }


        // Each swipe runs refreshData, which cancels any load in progress and starts a fresh one
        // with the current season and competition.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData(); // this updates web data
            }
        });

        if(statsLoaded){ //solo refresca la app si ya se habia cargado (onmenuvisibility)
            refreshData();
        }

        // Passing true changes only the background. Passing false would start a second load right
        // after the one above.
        applyTheme(true);

    }



    /**
     * Always returns true. It rebuilds the url, replaces the running task, and updates the title
     * and the offline flag. That last step runs even when no task is started because the fragment
     * is detached or has no context.
     */
    public boolean refreshData() {


        try {
            // With season "2020" and competition "Cup A", the url is statsUrl followed by
            // "&season=2020&compe=Cup+A&lang=" and the language code. Only the competition is
            // encoded; the season is appended as it is.
            url = AppConfig.statsUrl+"&season="+this.season+"&compe="+ URLEncoder.encode(this.competition, "UTF-8")+ "&lang=" + AppConfig.languageCode;


        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this branch is not expected to run. If it did,
            // url would keep its previous value.
            e.printStackTrace();
        }

        final StatsLoadTask task;
        // The task needs both attachment and a context. Without them nothing loads, but the title
        // code below still runs.
        if(isAdded() && context !=null){
            if(loadTask!=null){
                // cancel(false) lets a running doInBackground finish but stops its onPostExecute
                // from being called. The older task therefore never builds views on top of the new
                // one's.
                loadTask.cancel(false);
            }
            task = new StatsLoadTask(context);
            // Stored before execute so that a later refreshData or onDestroy can find and cancel
            // this task.
            loadTask = task;
            task.execute();
        }


        // switch to offline mode when not connected
        if(AppUtils.isNetworkAvailable(context)){
            // The flag is false while a network is reported and true otherwise. The offline case
            // also appends " (offline)" to the activity title; both use the same availability
            // check that fetchStats repeats on the background thread.
            AppConfig.enableFeatureCk=false;
            getActivity().setTitle(getResources().getString(R.string.app_name));

        }else{
            AppConfig.enableFeatureCk=true;
            getActivity().setTitle(getResources().getString(R.string.app_name)+" (offline)");

        }
        return true;
    }
    /**
     * Only a task in the RUNNING state is cancelled, with interruption allowed; a pending or
     * finished task is just dropped. Clearing context stops later refreshData calls from starting
     * tasks. Any exception during this cleanup is ignored.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        try{
            if(loadTask!=null && loadTask.getStatus()==AsyncTask.Status.RUNNING){
                loadTask.cancel(true);
            }
            loadTask=null;
            context=null;
        }catch(Exception e){}
    }






    /**
     * One load cycle. onPreExecute clears the layouts and shows the indicator on the UI thread,
     * doInBackground calls fetchStats off it, and onPostExecute calls buildCharts back on the UI
     * thread. The task keeps its own context and sections, but it writes the fragment's loadError,
     * stats, url-dependent results and per-item string fields.
     */
    private class StatsLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the fragment's context field. Clearing the fragment's field in onDestroy
         * therefore does not null the context held by a task that already exists.
         */
        private Context context;
        /**
         * Filled by fetchStats and read by buildCharts. It is non-null once fetchStats has
         * started, even when loading fails.
         */
        private ArrayList<StatsSection> sections = null;

        public StatsLoadTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on the background thread and fills this task's own sections list, which buildCharts
         * reads later on the UI thread.
         */
        protected Void fetchStats(Void... args) {
            // Created before anything can fail, so buildCharts receives an empty list instead of
            // null when neither source gives data.
            sections = new ArrayList<StatsSection>();
            ApiClient apiClient = new ApiClient();
            JSONObject jStats = null;
            try {
                // Reset for each load so that an error from a previous load does not produce a
                // toast for this one.
                loadError=0;
                if (AppUtils.isNetworkAvailable(context)) {//if phone connected and online, connect. If offline, retrieve from cache
                    // The request receives the current url and the team code. A non-null result is
                    // written to the cache file so that a later offline load can show it.
                    jStats = apiClient.requestUserData(url, AppConfig.teamCode);

                    if (jStats != null) {
                        apiClient.saveToFile(jStats.toString(), context, AppConfig.statsCacheFile);
                    } else {
                        jStats = apiClient.loadFromFile(context, AppConfig.statsCacheFile); //si error al conectar internet, toma el archivo de cache
                        // The network was reported available but no data came back. Cached data,
                        // if present, is still parsed and shown below, along with the code-2
                        // toast.
                        loadError=2;
                    }
                } else {
                    jStats = apiClient.loadFromFile(context, AppConfig.statsCacheFile); //si esta offline directamente toma el archivo de cache
                }

            } catch (Exception e) {
                // Any exception from the request or the cache access sets code 1. jStats keeps
                // whatever value was assigned before the throw, so a failure in saveToFile still
                // lets the fetched data be parsed.
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                loadError=1;
            }
            // Null here means neither source gave data. sections stays empty, and buildCharts only
            // shows the toast for the current code and stops the indicator.
            if (jStats == null) {
                return null;
            }
            try {

                // getJSONArray throws JSONException when "stats" is missing or is not an array. In
                // that case no sections are added and no toast code is set.
                stats = jStats.getJSONArray("stats");
                // Each item must have all ten string keys. getString throws on a missing key,
                // which ends the loop but keeps the items added before it; a bad third item, for
                // example, leaves two sections.
                for (int j= 0; j < stats.length(); j++) {
                    JSONObject s = stats.getJSONObject(j);

                    // Storing each json item values in variable
                    type = s.getString("type");
                    length = s.getString("length");
                    title = s.getString("title");
                    plots1 = s.getString("plots1");
                    plots2 = s.getString("plots2");
                    plots3 = s.getString("plots3");

                    dates = s.getString("dates");
                    extra = s.getString("extra");
                    names = s.getString("names");
                    colors = s.getString("colors");
                    // The argument order must match StatsSection's constructor. dates is passed in
                    // the seventh position, after plots3.
                    sections.add(new StatsSection(type, title, length, plots1, plots2, plots3, dates, extra, names, colors));

                }


            } catch (JSONException e) {
                e.printStackTrace();

            }

            return null;

        }

        /**
         * Runs on the UI thread before the fetch, so the old headers and charts disappear
         * immediately rather than when the new ones arrive.
         */
        @Override
        protected void onPreExecute() {
            chartMasterLayout.removeAllViews();
            chartsLayout.removeAllViews();
            // The call to start the indicator is queued on the view's message queue rather than
            // made directly. buildCharts stops the indicator the same way.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });

        }

        /**
         * Runs off the UI thread. Its null result carries no meaning; the outcome reaches
         * buildCharts through sections and loadError.
         */
        @Override
        protected Void doInBackground(Void... args) {
            return fetchStats(args);
        }

        /**
         * Not called for a task cancelled by refreshData, so a superseded load never reaches
         * buildCharts.
         */
        @Override
        protected void onPostExecute(Void result) {
            buildCharts(result);
        }

        /**
         * Walks the sections in order and builds one view group per recognised type string.
         * "header" and "headercomp" add a title and a spinner to chartMasterLayout; the chart
         * types add a card holding a ChartsLayout to chartsLayout. The type checks are separate
         * ifs, so an unknown type adds nothing. Any exception stops building, keeps the views
         * added so far and sets code 1.
         */
        protected void buildCharts(Void result) {
            // Cleared first so that a refreshData triggered by a spinner built below does not try
            // to cancel this finished task.
            loadTask = null;
            try{
                if(sections!=null) {
                    // Computed once per build and reused as the right padding of every spinner.
                    float dp30 = AppUtils.scaleByDensity(30.0F, context);
                    // Screen width in pixels. Each spinner gets half of it, for example 540 pixels
                    // on a 1080-pixel-wide screen.
                    int displayWidth = getResources().getDisplayMetrics().widthPixels;

                    for (int j = 0; j < sections.size(); j++) {

                        StatsSection section = sections.get(j);
                        if (section.type.equals("header")) {
                            // A vertical group with the title above the spinner. The margins and
                            // paddings here are raw pixel values, not scaled by density.
                            LinearLayout lll = new LinearLayout(context);
                            lll.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            parameters.setMargins(8, 8, 8, 0);
                            lll.setLayoutParams(parameters);
                            TextView rowHeader = new TextView(context);
                            rowHeader.setText(section.title);
                            rowHeader.setTextColor(Color.GRAY);
                            if (AppConfig.nightMode) {
                                rowHeader.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                rowHeader.setBackgroundColor(Color.WHITE);
                            }
                            LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters.setMargins(4, 4, 0, 0);
                            rowHeader.setPadding(10, 2, 2, 2);
                            rowHeader.setLayoutParams(layoutParameters);
                            rowHeader.setTextSize(12);
                            lll.addView(rowHeader);

                            // The spinner's items come from section.seasons split on literal dots:
                            // "2019.2020.2021" gives three items, and an empty string gives one
                            // empty item.
                            final String seasonsh[] = section.seasons.split("\\.");

                            final Spinner spinner = new Spinner(context);
                            // On API level 10 and below the spinner gets a white background.
                            if (Build.VERSION.SDK_INT <= 10) {
                                spinner.setBackgroundColor(Color.WHITE);
                            }

                            final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, seasonsh);

                            if (AppConfig.nightMode) {
                                spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dark_mode);

                            } else {
                                spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item);

                            }
                            spinner.setAdapter(spinnerArrayAdapter);
                            LinearLayout.LayoutParams layoutParameters2 = new LinearLayout.LayoutParams(displayWidth / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
                            spinner.setPadding(0, 2, (int) dp30, 2);
                            spinner.setLayoutParams(layoutParameters2);
                            // Each spinner gets its own listener instance, so every spinner keeps
                            // a separate first-callback flag.
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                // A Spinner reports its initial selection once after it is set up.
                                // This flag ignores that report, so building the header does not
                                // start yet another load.
                                boolean firstItemSelected = true;

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Styles the selected item's text and tints the spinner
                                    // background. Any exception, such as having no child view yet,
                                    // is swallowed so that the selection logic below still runs.
                                    try {
                                        if (AppConfig.nightMode) {
                                            ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                                        } else {
                                            ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.primaryColor);
                                        }
                                        ((TextView) parent.getChildAt(0)).setTextSize(13);
                                        // tint spinner background
                                        spinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);
                                    } catch (Exception ee) {
                                    }

                                    // A user pick stores the season and reloads. refreshData then
                                    // rebuilds url from season and the encoded competition, so the
                                    // url built on the next line is replaced before the task reads
                                    // it.
                                    if (!firstItemSelected) {
                                        season = parent.getItemAtPosition(position).toString();
                                        url = AppConfig.statsUrl + "&season=" + season + "&lang=" + AppConfig.languageCode;
                                        refreshData();
                                    }
                                    firstItemSelected = false;

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            // Selects the item equal to the current season, taking the last match
                            // if the value repeats, and otherwise index 0. With season "2020" and
                            // items 2019, 2020, 2021, the index is 1.
                            int selSpinner = 0;
                            for (int jh = 0; jh < seasonsh.length; jh++) {
                                if (seasonsh[jh].equals(season)) {
                                    selSpinner = jh;
                                }
                            }
                            spinner.setSelection(selSpinner);

                            lll.addView(spinner);
                            // Header groups go into chartMasterLayout, which is a separate
                            // container from the chart cards.
                            chartMasterLayout.addView(lll);
                        }

                        // Same layout as "header", but this spinner drives competition instead of
                        // season. Its items are also read from section.seasons.
                        if (section.type.equals("headercomp")) {

                            LinearLayout lll = new LinearLayout(context);
                            lll.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            parameters.setMargins(8, 8, 8, 0);
                            lll.setLayoutParams(parameters);
                            TextView rowHeader = new TextView(context);
                            rowHeader.setText(section.title);
                            rowHeader.setTextColor(Color.GRAY);
                            if (AppConfig.nightMode) {
                                rowHeader.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                rowHeader.setBackgroundColor(Color.WHITE);
                            }
                            LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters.setMargins(4, 4, 0, 0);
                            rowHeader.setPadding(10, 2, 2, 2);
                            rowHeader.setLayoutParams(layoutParameters);
                            rowHeader.setTextSize(12);
                            lll.addView(rowHeader);


                            // Split on literal dots exactly as in the "header" case.
                            final String compe[] = section.seasons.split("\\.");


                            final Spinner spinner = new Spinner(context);
                            if (Build.VERSION.SDK_INT <= 10) {
                                spinner.setBackgroundColor(Color.WHITE);
                            }

                            final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, compe);

                            if (AppConfig.nightMode) {
                                spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dark_mode);

                            } else {
                                spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_item);

                            }
                            spinner.setAdapter(spinnerArrayAdapter);
                            LinearLayout.LayoutParams layoutParameters2 = new LinearLayout.LayoutParams(displayWidth / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
                            spinner.setPadding(0, 2, (int) dp30, 2);
                            spinner.setLayoutParams(layoutParameters2);
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                boolean firstItemSelected = true;

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    try {
                                        if (AppConfig.nightMode) {
                                            ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                                        } else {
                                            ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.primaryColor);
                                        }
                                        ((TextView) parent.getChildAt(0)).setTextSize(13);
                                        // tint spinner background
                                        spinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);
                                    } catch (Exception ee) {
                                    }

                                    // Stores the competition as raw text and reloads. As in the
                                    // season case, refreshData rebuilds url, this time with the
                                    // competition encoded, before the task starts.
                                    if (!firstItemSelected) {
                                        competition = parent.getItemAtPosition(position).toString();
                                        url = AppConfig.statsUrl + "&season=" + season + "&compe=" + competition + "&lang=" + AppConfig.languageCode;

                                        refreshData();
                                    }
                                    firstItemSelected = false;

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            // On the first load competition is empty, so no item matches unless
                            // one is empty. The spinner then shows index 0 while the request was
                            // sent with an empty compe value.
                            int selSpinner = 0;
                            for (int jh = 0; jh < compe.length; jh++) {
                                if (compe[jh].equals(competition)) {
                                    selSpinner = jh;
                                }
                            }
                            spinner.setSelection(selSpinner);

                            lll.addView(spinner);
                            chartMasterLayout.addView(lll);
                        }

                        // A card with a title row holding two scroll arrows, and below it a
                        // ChartsLayout whose scrollX the arrows animate. Area data takes names,
                        // length, seasons, plots2, plots3 and colors; it does not take plots1 or
                        // extra.
                        if (section.type.equals("1areachart")) {

                            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            LinearLayout lll = new LinearLayout(context);
                            // The title row is horizontal, with the title on the left and the
                            // arrow group filling the rest of the width.
                            lll.setOrientation(LinearLayout.HORIZONTAL);
                            if (AppConfig.nightMode) {
                                lll.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                lll.setBackgroundColor(Color.WHITE);
                            }
                            parameters.setMargins(8, 8, 8, 0);
                            lll.setPadding(4, 2, 4, 4);
                            lll.setLayoutParams(parameters);
                            TextView rowHeader = new TextView(context);
                            rowHeader.setText(section.title);
                            if (AppConfig.nightMode) {
                                rowHeader.setTextColor(Color.LTGRAY);
                                rowHeader.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                rowHeader.setTextColor(AppConfig.dividerColor);
                                rowHeader.setBackgroundColor(Color.WHITE);
                            }
                            LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters.setMargins(6, 8, 8, 0);
                            rowHeader.setPadding(2, 4, 2, 2);
                            rowHeader.setLayoutParams(layoutParameters);
                            lll.addView(rowHeader);
                            // Declared final so that the arrow click listeners below can reference
                            // it.
                            final ChartsLayout pointsChart = new ChartsLayout(context);

                            LinearLayout.LayoutParams layoutParameters2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters2.setMargins(8, 0, 8, 4);
                            pointsChart.setPadding(4, 4, 4, 4);
                            pointsChart.setLayoutParams(layoutParameters2);
                            if (AppConfig.nightMode) {
                                pointsChart.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                pointsChart.setBackgroundColor(Color.WHITE);
                            }
                            // The argument order matters: seasons comes third, between length and
                            // plots2.
                            pointsChart.setAreaChartData(section.names, section.length, section.seasons, section.plots2, section.plots3, section.colors);
                            // The chart's view id is the section index j, so the fourth section's
                            // chart gets id 3.
                            pointsChart.setId(j);

                            final ImageButton prevArrow = new ImageButton(context);
                            prevArrow.setImageResource(R.drawable.scrollleft);
                            if (AppConfig.nightMode) {
                                prevArrow.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                prevArrow.setBackgroundColor(Color.WHITE);
                            }


                            LinearLayout.LayoutParams layoutParameters3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters3.setMargins(8, 8, 8, 8);
                            prevArrow.setPadding(4, 4, 4, 4);
                            prevArrow.setLayoutParams(layoutParameters3);

                            prevArrow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // On API 11 and later, an ObjectAnimator moves scrollX to 0
                                    // after a 100 ms delay. Its duration is getMaxScrollX() plus
                                    // 1000 ms, read at click time, so a maximum of 800 gives 1800
                                    // ms. Older levels instead post a smoothScrollTo after 100 ms.
                                    if (Build.VERSION.SDK_INT >= 11) {
                                        ObjectAnimator anim = ObjectAnimator.ofInt(pointsChart, "scrollX", new int[]{0});
                                        anim.setStartDelay(100l);
                                        anim.setDuration(pointsChart.getMaxScrollX() + 1000L);
                                        anim.start();
                                    } else {
                                        pointsChart.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                pointsChart.smoothScrollTo(0, 0);

                                            }
                                        }, 100l);
                                    }
                                }
                            });


                            final ImageButton nextArrow = new ImageButton(context);
                            nextArrow.setImageResource(R.drawable.scrollright);
                            if (AppConfig.nightMode) {
                                nextArrow.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                nextArrow.setBackgroundColor(Color.WHITE);
                            }


                            LinearLayout.LayoutParams layoutParameters4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters4.setMargins(8, 8, 8, 8);
                            nextArrow.setPadding(4, 4, 4, 4);
                            nextArrow.setLayoutParams(layoutParameters4);

                            nextArrow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Works like the left arrow, but the target is
                                    // getMaxScrollX(), read when the button is clicked. The same
                                    // value also sets the animation's duration.
                                    if (Build.VERSION.SDK_INT >= 11) {
                                        ObjectAnimator anim = ObjectAnimator.ofInt(pointsChart, "scrollX", new int[]{pointsChart.getMaxScrollX()});
                                        anim.setStartDelay(100l);
                                        anim.setDuration(pointsChart.getMaxScrollX() + 1000L);
                                        anim.start();
                                    } else {
                                        pointsChart.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                pointsChart.smoothScrollTo(pointsChart.getMaxScrollX(), 0);

                                            }
                                        }, 100l);
                                    }


                                }
                            });

                            // A right-aligned pair of arrows with the left arrow first. It is
                            // added with MATCH_PARENT width so that it takes the rest of the title
                            // row.
                            LinearLayout btnslayout = new LinearLayout(context);
                            btnslayout.setOrientation(LinearLayout.HORIZONTAL);
                            btnslayout.setGravity(Gravity.RIGHT);
                            btnslayout.addView(prevArrow);
                            btnslayout.addView(nextArrow);

                            lll.addView(btnslayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                            LinearLayout parent = new LinearLayout(context);
                            parent.setOrientation(LinearLayout.VERTICAL);
                            // The card container uses a plain colour in night mode and a drawable
                            // resource otherwise. The title row goes above the chart.
                            if (AppConfig.nightMode) {
                                parent.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                parent.setBackgroundResource(R.drawable.panelborder);
                            }
                            LinearLayout.LayoutParams parameterss = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            parameterss.setMargins(8, 8, 8, 4);
                            parent.setPadding(4, 2, 4, 4);
                            parent.setLayoutParams(parameterss);

                            parent.addView(lll);
                            parent.addView(pointsChart);
                            chartsLayout.addView(parent);
                        }


                        // The same card as the area chart, with arrows. setLineChartData
                        // additionally takes extra, placed right after length.
                        if (section.type.equals("2linechart")) {
                            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            LinearLayout lll = new LinearLayout(context);
                            lll.setOrientation(LinearLayout.HORIZONTAL);
                            if (AppConfig.nightMode) {
                                lll.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                lll.setBackgroundColor(Color.WHITE);
                            }
                            parameters.setMargins(8, 8, 8, 0);
                            lll.setPadding(4, 2, 4, 4);
                            lll.setLayoutParams(parameters);
                            TextView rowHeader = new TextView(context);
                            rowHeader.setText(section.title);
                            if (AppConfig.nightMode) {
                                rowHeader.setTextColor(Color.LTGRAY);
                                rowHeader.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                rowHeader.setTextColor(AppConfig.dividerColor);
                                rowHeader.setBackgroundColor(Color.WHITE);
                            }
                            LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters.setMargins(6, 8, 8, 0);
                            rowHeader.setPadding(2, 4, 2, 2);
                            rowHeader.setLayoutParams(layoutParameters);
                            lll.addView(rowHeader);
                            final ChartsLayout pointsChart = new ChartsLayout(context);

                            LinearLayout.LayoutParams layoutParameters2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters2.setMargins(8, 0, 8, 4);
                            pointsChart.setPadding(4, 4, 4, 4);
                            pointsChart.setLayoutParams(layoutParameters2);
                            // The id again equals the section index. Here it is set before the
                            // data, whereas the area chart sets it after.
                            pointsChart.setId(j);
                            if (AppConfig.nightMode) {
                                pointsChart.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                pointsChart.setBackgroundColor(Color.WHITE);
                            }
                            // Argument order: names, length, extra, seasons, plots2, plots3,
                            // colors.
                            pointsChart.setLineChartData(section.names, section.length, section.extra, section.seasons, section.plots2,section.plots3, section.colors);

                            final ImageButton prevArrow = new ImageButton(context);
                            prevArrow.setImageResource(R.drawable.scrollleft);
                            if (AppConfig.nightMode) {
                                prevArrow.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                prevArrow.setBackgroundColor(Color.WHITE);
                            }


                            LinearLayout.LayoutParams layoutParameters3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters3.setMargins(8, 8, 8, 8);
                            prevArrow.setPadding(4, 4, 4, 4);
                            prevArrow.setLayoutParams(layoutParameters3);

                            prevArrow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same scroll animation as the area chart's left arrow:
                                    // scrollX to 0, 100 ms delay, duration of the maximum scroll
                                    // plus 1000 ms.
                                    if (Build.VERSION.SDK_INT >= 11) {
                                        ObjectAnimator anim = ObjectAnimator.ofInt(pointsChart, "scrollX", new int[]{0});
                                        anim.setStartDelay(100l);
                                        anim.setDuration(pointsChart.getMaxScrollX() + 1000L);
                                        anim.start();
                                    } else {
                                        pointsChart.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                pointsChart.smoothScrollTo(0, 0);

                                            }
                                        }, 100l);
                                    }
                                }
                            });


                            final ImageButton nextArrow = new ImageButton(context);
                            nextArrow.setImageResource(R.drawable.scrollright);
                            if (AppConfig.nightMode) {
                                nextArrow.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                nextArrow.setBackgroundColor(Color.WHITE);
                            }


                            LinearLayout.LayoutParams layoutParameters4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters4.setMargins(8, 8, 8, 8);
                            nextArrow.setPadding(4, 4, 4, 4);
                            nextArrow.setLayoutParams(layoutParameters4);

                            nextArrow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    // Same as the area chart's right arrow, scrolling to
                                    // getMaxScrollX() read at click time.
                                    if (Build.VERSION.SDK_INT >= 11) {
                                        ObjectAnimator anim = ObjectAnimator.ofInt(pointsChart, "scrollX", new int[]{pointsChart.getMaxScrollX()});
                                        anim.setStartDelay(100l);
                                        anim.setDuration(pointsChart.getMaxScrollX() + 1000L);
                                        anim.start();
                                    } else {
                                        pointsChart.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                pointsChart.smoothScrollTo(pointsChart.getMaxScrollX(), 0);

                                            }
                                        }, 100l);
                                    }
                                }
                            });

                            LinearLayout btnslayout = new LinearLayout(context);
                            btnslayout.setOrientation(LinearLayout.HORIZONTAL);
                            btnslayout.setGravity(Gravity.RIGHT);
                            btnslayout.addView(prevArrow);
                            btnslayout.addView(nextArrow);

                            lll.addView(btnslayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                            LinearLayout parent = new LinearLayout(context);
                            parent.setOrientation(LinearLayout.VERTICAL);
                            if (AppConfig.nightMode) {
                                parent.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                parent.setBackgroundResource(R.drawable.panelborder);
                            }
                            LinearLayout.LayoutParams parameterss = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            parameterss.setMargins(8, 8, 8, 4);
                            parent.setPadding(4, 2, 4, 4);
                            parent.setLayoutParams(parameterss);

                            parent.addView(lll);
                            parent.addView(pointsChart);
                            chartsLayout.addView(parent);


                        }
                        // A card without arrows: a full-width title above the chart, both placed
                        // in one vertical container. setBarChartData receives the same arguments,
                        // in the same order, as the line chart.
                        if (section.type.equals("2barchart")) {
                            TextView rowHeader = new TextView(context);
                            rowHeader.setText(section.title);
                            if (AppConfig.nightMode) {
                                rowHeader.setTextColor(Color.LTGRAY);
                                rowHeader.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                rowHeader.setTextColor(AppConfig.dividerColor);
                                rowHeader.setBackgroundColor(Color.WHITE);
                            }
                            LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters.setMargins(8, 8, 8, 0);
                            rowHeader.setPadding(10, 4, 2, 2);
                            rowHeader.setLayoutParams(layoutParameters);
                            // Not final, because no listener in this card refers to it.
                            ChartsLayout pointsChart = new ChartsLayout(context);

                            LinearLayout.LayoutParams layoutParameters2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters2.setMargins(8, 0, 8, 4);
                            pointsChart.setPadding(4, 4, 4, 4);
                            pointsChart.setLayoutParams(layoutParameters2);
                            pointsChart.setId(j);
                            if (AppConfig.nightMode) {
                                pointsChart.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                pointsChart.setBackgroundColor(Color.WHITE);
                            }
                            pointsChart.setBarChartData(section.names, section.length,section.extra, section.seasons, section.plots2,section.plots3, section.colors);

                            LinearLayout parent = new LinearLayout(context);
                            parent.setOrientation(LinearLayout.VERTICAL);
                            if (AppConfig.nightMode) {
                                parent.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                parent.setBackgroundResource(R.drawable.panelborder);
                            }
                            LinearLayout.LayoutParams parameterss = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            parameterss.setMargins(8, 8, 8, 4);
                            parent.setPadding(4, 2, 4, 4);
                            parent.setLayoutParams(parameterss);

                            parent.addView(rowHeader);
                            parent.addView(pointsChart);
                            chartsLayout.addView(parent);

                        }
                        // Like "2barchart", but plots1 is also passed, between extra and seasons.
                        if (section.type.equals("3barchart")) {
                            TextView rowHeader = new TextView(context);
                            rowHeader.setText(section.title);
                            if (AppConfig.nightMode) {
                                rowHeader.setTextColor(Color.LTGRAY);
                                rowHeader.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                rowHeader.setTextColor(AppConfig.dividerColor);
                                rowHeader.setBackgroundColor(Color.WHITE);
                            }
                            LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters.setMargins(8, 8, 8, 0);
                            rowHeader.setPadding(10, 4, 2, 2);
                            rowHeader.setLayoutParams(layoutParameters);
                            ChartsLayout pointsChart = new ChartsLayout(context);

                            LinearLayout.LayoutParams layoutParameters2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters2.setMargins(8, 0, 8, 4);
                            pointsChart.setPadding(4, 4, 4, 4);
                            pointsChart.setLayoutParams(layoutParameters2);
                            pointsChart.setId(j);
                            if (AppConfig.nightMode) {
                                pointsChart.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                pointsChart.setBackgroundColor(Color.WHITE);
                            }
                            // Argument order: names, length, extra, plots1, seasons, plots2,
                            // plots3, colors.
                            pointsChart.setThreeBarChartData(section.names, section.length,section.extra, section.plots1, section.seasons, section.plots2,section.plots3, section.colors);

                            LinearLayout parent = new LinearLayout(context);
                            parent.setOrientation(LinearLayout.VERTICAL);
                            if (AppConfig.nightMode) {
                                parent.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                parent.setBackgroundResource(R.drawable.panelborder);
                            }
                            LinearLayout.LayoutParams parameterss = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            parameterss.setMargins(8, 8, 8, 4);
                            parent.setPadding(4, 2, 4, 4);
                            parent.setLayoutParams(parameterss);

                            parent.addView(rowHeader);
                            parent.addView(pointsChart);
                            chartsLayout.addView(parent);

                        }
                        // Same shape as the bar cards. The container's bottom margin is 8 pixels
                        // instead of 4.
                        if (section.type.equals("2averageschart")) {
                            TextView rowHeader = new TextView(context);
                            rowHeader.setText(section.title);
                            if (AppConfig.nightMode) {
                                rowHeader.setTextColor(Color.LTGRAY);
                                rowHeader.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                rowHeader.setTextColor(AppConfig.dividerColor);
                                rowHeader.setBackgroundColor(Color.WHITE);
                            }
                            LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters.setMargins(8, 8, 8, 0);
                            rowHeader.setPadding(10, 4, 2, 2);
                            rowHeader.setLayoutParams(layoutParameters);
                            ChartsLayout pointsChart = new ChartsLayout(context);

                            LinearLayout.LayoutParams layoutParameters2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters2.setMargins(8, 0, 8, 4);
                            pointsChart.setPadding(4, 4, 4, 4);
                            pointsChart.setLayoutParams(layoutParameters2);
                            pointsChart.setId(j);
                            if (AppConfig.nightMode) {
                                pointsChart.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                pointsChart.setBackgroundColor(Color.WHITE);
                            }
                            // Same arguments, in the same order, as setThreeBarChartData.
                            pointsChart.setAverageChartData(section.names, section.length,section.extra,section.plots1, section.seasons, section.plots2,section.plots3, section.colors);

                            LinearLayout parent = new LinearLayout(context);
                            parent.setOrientation(LinearLayout.VERTICAL);
                            if (AppConfig.nightMode) {
                                parent.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                parent.setBackgroundResource(R.drawable.panelborder);
                            }
                            LinearLayout.LayoutParams parameterss = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            parameterss.setMargins(8, 8, 8, 8);
                            parent.setPadding(4, 2, 4, 4);
                            parent.setLayoutParams(parameterss);

                            parent.addView(rowHeader);
                            parent.addView(pointsChart);
                            chartsLayout.addView(parent);

                        }
                        // Identical to "2averageschart" except that setThreeAverageChartData draws
                        // the data.
                        if (section.type.equals("3averageschart")) {
                            TextView rowHeader = new TextView(context);
                            rowHeader.setText(section.title);
                            if (AppConfig.nightMode) {
                                rowHeader.setTextColor(Color.LTGRAY);
                                rowHeader.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                rowHeader.setTextColor(AppConfig.dividerColor);
                                rowHeader.setBackgroundColor(Color.WHITE);
                            }
                            LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters.setMargins(8, 8, 8, 0);
                            rowHeader.setPadding(10, 4, 2, 2);
                            rowHeader.setLayoutParams(layoutParameters);
                            ChartsLayout pointsChart = new ChartsLayout(context);

                            LinearLayout.LayoutParams layoutParameters2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParameters2.setMargins(8, 0, 8, 4);
                            pointsChart.setPadding(4, 4, 4, 4);
                            pointsChart.setLayoutParams(layoutParameters2);
                            pointsChart.setId(j);
                            if (AppConfig.nightMode) {
                                pointsChart.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                pointsChart.setBackgroundColor(Color.WHITE);
                            }
                            // Same argument order as the other three-series setters: names,
                            // length, extra, plots1, seasons, plots2, plots3, colors.
                            pointsChart.setThreeAverageChartData(section.names, section.length,section.extra,section.plots1, section.seasons, section.plots2,section.plots3, section.colors);

                            LinearLayout parent = new LinearLayout(context);
                            parent.setOrientation(LinearLayout.VERTICAL);
                            if (AppConfig.nightMode) {
                                parent.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                parent.setBackgroundResource(R.drawable.panelborder);
                            }
                            LinearLayout.LayoutParams parameterss = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            parameterss.setMargins(8, 8, 8, 8);
                            parent.setPadding(4, 2, 4, 4);
                            parent.setLayoutParams(parameterss);

                            parent.addView(rowHeader);
                            parent.addView(pointsChart);
                            chartsLayout.addView(parent);

                        }
                    }


                }
            }catch(Exception ded){
                // Code 1 makes the toast below tell the user to refresh. Views already added
                // before the exception stay on screen.
                Log.e("StatisticsFragment", "Error building charts", ded);
                loadError=1;
            }
            // Code 1 shows the first message and code 2 the second; code 0 shows nothing. With
            // code 2, charts built from the cache are still visible above the toast.
            if(loadError==1){
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
            if(loadError==2){
                AppUtils.showShortToast("Error retrieving statistics. Check your internet connection and click refresh to try again", context);
            }

            // The indicator is stopped on every path that reaches buildCharts, including errors
            // and empty data, so it never stays spinning after a completed load.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {

                    refreshLayout.setRefreshing(false);
                }
            });

        }

    }






}
