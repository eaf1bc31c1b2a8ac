/*
 * Shows a league table in a swipe-to-refresh list. It fetches JSON from a season-specific URL on a
 * background AsyncTask and falls back to a cached file when offline or when the request returns
 * nothing. Loading is lazy: the first time the fragment becomes visible, or once its activity
 * exists if visibility came earlier, loadStandings rebuilds the shared static URL and starts a
 * StandingsTask. The task parses entries into StandingsRow objects off the UI thread. On the UI
 * thread, rows whose note is "header" become a header strip with a season spinner, and all other
 * rows go to the RecyclerView adapter. Choosing another season or pulling to refresh calls
 * loadStandings again, and only the most recently started task may publish its result.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandingsFragment extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayout headerLayout;
    SwipeRefreshLayout refreshLayout;
    /**
     * Holds the "updated" value of the last parsed entry; the header strip's label reads it when
     * it is built in onPostExecute.
     */
    String lastUpdated = "";

    /**
     * Visibility drives the first load: when shown and not yet loaded, it loads only if the
     * fragment is added. loaded is set either way, so onActivityCreated performs the load if this
     * call arrived before the fragment was attached.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (!visible)
            return;
        //Fragment is visible
        if (!loaded && isAdded())
            loadStandings(true);

        loaded = true;
        AppConfig.enableFeatureCg = true;

    }

    /**
     * 0 means a normal fetch or a cache read while offline. 1 means an exception during fetch or
     * parse. 2 means the network was reported available but the request returned null. Written by
     * the background task and read in onPostExecute.
     */
    private int loadStatus = 0;
    private Context context = null;
    /**
     * Empty on a first load, which sends an empty season parameter; the spinner sets it to the
     * chosen entry's text.
     */
    private String season = "";
    JSONArray standings = null;
    ArrayList<StandingsRow> rows = null;
    /**
     * Index of the spinner entry equal to season, or 0 when no entry matches.
     */
    int selectedSeason = 0;
    SharedPreferences prefs;
    /**
     * Set once a first load has been requested, so later visibility changes don't reload.
     */
    boolean loaded;

    /**
     * Static, so every instance shares one value. It starts without season and lang parameters,
     * and each loadStandings overwrites it with them before the task reads it through getUrl.
     */
    private static String standingsUrl = AppConfig.baseUrl+"mobile_json_standings.aspx?key="+AppConfig.apiKey+"&os=android&team="+AppConfig.teamCode+"&vcode="+AppConfig.versionCode;
    static String getUrl()
    {
        return standingsUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 23 and above the fragment's own context is used; below that the hosting activity
        // serves as the context.
        if (Build.VERSION.SDK_INT >= 23) {
            context = this.getContext();
        } else {
            context = this.getActivity();
        }
        getArguments();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vathmologia, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        recyclerView = (RecyclerView) v.findViewById(R.id.rvvath);
        headerLayout = (LinearLayout) v.findViewById(R.id.vathheaderlayout);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.mSwipeRefreshLayout);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Failures getting the preferences are only logged, leaving prefs null.
        try
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        } catch (Exception e)
        {
            Log.d("dsafsdf", e.toString());
        }
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new ThemedDividerDecoration(context));

        if (AppConfig.nightMode)
            refreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
        else refreshLayout.setColorSchemeColors(AppConfig.primaryColor);
        // Pull-to-refresh passes false, so the season currently chosen in the spinner is kept
        // rather than reset.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadStandings(false);
            }
        });

        // Handles the case where visibility arrived before the views existed, so setMenuVisibility
        // set loaded without starting a task.
        if (loaded)
            loadStandings(true);

        // Passing true changes only backgrounds here; the refresh colours were set just above and
        // the load was handled by the check before.
        applyTheme(true);

    }

    /**
     * Recolours the header strip and list for night or day mode. With false it also recolours the
     * refresh indicator, reloads from the default season and marks the page loaded.
     */
    public void applyTheme(boolean fromActivityCreated) {
        if (AppConfig.nightMode) {
            headerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.darkthemesub));
            recyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.darkthemesub));
        } else {
            headerLayout.setBackgroundColor(Color.WHITE);
            recyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.nocolor));

        }

        if (fromActivityCreated) return;

        if (AppConfig.nightMode)
            refreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
        else refreshLayout.setColorSchemeColors(AppConfig.primaryColor);
        loadStandings(true);
        loaded = true;
        AppConfig.enableFeatureCg = true;
    }



    /**
     * Builds the request URL and starts a new task, replacing the reference in task so any older
     * task's result is discarded. firstLoad clears season, so the server picks the season; false
     * reuses the last chosen one.
     */
    public void loadStandings(boolean firstLoad) {
        if (firstLoad)
            season = "";
        standingsUrl = AppConfig.baseUrl+"mobile_json_standings.aspx?key="+AppConfig.apiKey+"&os=android&team="+AppConfig.teamCode+"&vcode="+AppConfig.versionCode+"&season="+season+"&lang="+AppConfig.languageCode;
        // Without an attached fragment or a context, no task starts, but the title is still
        // updated below.
        if (isAdded() && context != null) {
            task = new StandingsTask(context);
            task.execute();
        }

        // The title gets an " (offline)" suffix when no network is available, matching the
        // cached-file path the task then takes.
        if (AppUtils.isNetworkAvailable(context))
            getActivity().setTitle(getResources().getString(R.string.app_name));
        else getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
    }

    private StandingsTask task;
    /**
     * Cancels a running task and clears task, so any task that still reaches onPostExecute sees
     * task != this and drops its result.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }
            task = null;
            context = null;
        }catch(Exception e)
        {

        }

    }

    private class StandingsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the fragment's field, so clearing that field in onDestroy doesn't remove the
         * context this task uses for file access and view creation.
         */
        private Context context;
        private ArrayList<StandingsRow> taskRows;

        public StandingsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Clears the previous header strip; the list keeps its old adapter until onPostExecute
            // installs a new one.
            headerLayout.removeAllViews();
            // Posting defers turning the indicator on until the layout's queued work runs, rather
            // than setting it inside this callback.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // A fresh list each run. It stays empty if no JSON is obtained, so onPostExecute then
            // shows an empty table and no header strip.
            taskRows = new ArrayList<StandingsRow>();
            ApiClient api = new ApiClient();
            JSONObject json = null;
            try {
                // Reset each run so a status from a previous load doesn't produce a stale toast.
                loadStatus = 0;
                // A successful response is saved to the cache file for later offline use. A null
                // response falls back to that file with status 2. When offline, the file is read
                // with status left at 0.
                if (AppUtils.isNetworkAvailable(context)) {
                    json = api.requestUserData(getUrl(), AppConfig.teamCode);
                    if (json != null)
                        api.saveToFile(json.toString(), context, "vathmologia.json");
                    else {
                        json = api.loadFromFile(context, "vathmologia.json");
                        loadStatus = 2;
                    }
                } else {
                    json = api.loadFromFile(context, "vathmologia.json");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("TAG", e.toString());
                loadStatus = 1;
            }

            // Returning here skips the header row too, since nothing could be fetched or read.
            if (json == null) {
                return null;
            }
            try {
                // The header labels are chosen by language code and the row is added first, ahead
                // of every parsed entry.
                StandingsRow headerRow = null;
                if (AppConfig.languageCode.equals("en")) {
                    headerRow = new StandingsRow(1, "", "<b>Team</b>", "<b>Games</b>", "<b>Points</b>", "-2", "<b>#</b>", "", "", "", "", "", "", "");

                } else {
                    headerRow = new StandingsRow(1, "", "<b>Ομάδα</b>", "<b>Αγώνες</b>", "<b>Βαθμοί</b>", "-2", "<b>#</b>", "", "", "", "", "", "", "");

                }
                taskRows.add(headerRow);
                // A missing key or a bad value throws JSONException, caught below. The rows parsed
                // up to that point are kept, and status becomes 1.
                standings = json.getJSONArray("vathmologia");
                int position = 0;

                for (int i = 0; i < standings.length(); i++) {
                    JSONObject c_standings = standings.getJSONObject(i);


                    String type = c_standings.getString("type");
                    String teamId = c_standings.getString("id");
                    String omada = c_standings.getString("omada");
                    String gamesPlayed = c_standings.getString("gamesplayed");
                    String points = c_standings.getString("points");
                    String updown = c_standings.getString("updown");
                    String wins = c_standings.getString("wins");
                    String loses = c_standings.getString("loses");
                    String draws = c_standings.getString("draws");
                    String goalsi = c_standings.getString("goalsiper");
                    String goalsk = c_standings.getString("goalskata");
                    // Overwritten on every entry, so the last entry's value is shown.
                    lastUpdated = c_standings.getString("updated");

                    StandingsRow r = null;
                    // Only rows with a real id advance the rank. For ids 5, -1, 7 the ranks are 1,
                    // none and 2.
                    if (!teamId.equals("-1")) {
                        position++;

                        // Rows whose id equals AppConfig.ownTeamId get "yes" as their flag,
                        // and all other team rows get "no".
                        if (AppConfig.ownTeamId.equals(teamId))
                            r = new StandingsRow(1, teamId, omada, gamesPlayed, points, updown, "" + position, goalsi, goalsk, wins, loses, draws, "yes", type);
                        else {
                            r = new StandingsRow(1, teamId, omada, gamesPlayed, points, updown, "" + position, goalsi, goalsk, wins, loses, draws, "no", type);

                        }
                    } else {
                        // An id of "-1" yields a type-2 row that carries only the name, games,
                        // points and type, with no rank.
                        r = new StandingsRow(2, "", omada, gamesPlayed, points, "", "", "", "", "", "", "", "", type);
                    }

                    taskRows.add(r);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                loadStatus = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A result from a task that has been superseded, or that finished after onDestroy
            // cleared task, is ignored.
            if (task != this)
                return;
            task = null;
            rows = taskRows;
            ArrayList<StandingsRow> list = new ArrayList<>();
            if (rows != null) {
                // A right gap of 30 scaled by screen density, used to separate the spinner from
                // the last-updated label.
                int spacing = (int) AppUtils.scaleByDensity(30, context);
                int sw = getResources().getDisplayMetrics().widthPixels;
                for (int i = 0; i < rows.size(); i++) {


                    final StandingsRow r = rows.get(i);
                    // Header rows are drawn as views in headerLayout instead of being given to the
                    // adapter.
                    if (r.note.equals("header")) {
                        final LinearLayout row = new LinearLayout(context);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        rParams.setMargins(8, 8, 8, 4);
                        row.setPadding(4, 4, 4, 4);
                        row.setLayoutParams(rParams);
                        row.setGravity(Gravity.CENTER_VERTICAL);


                        TextView teamName = new TextView(context);
                        teamName.setText(r.teamName);

                        teamName.setTextColor(Color.GRAY);
                        if (AppConfig.nightMode)
                            teamName.setBackgroundColor(AppConfig.cardBackgroundColor);
                        else teamName.setBackgroundColor(Color.WHITE);
                        LinearLayout.LayoutParams teamNameLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        teamNameLayout.setMargins(4, 2, 0, 0);
                        teamName.setPadding(10, 2, 2, 2);

                        teamName.setLayoutParams(teamNameLayout);
                        teamName.setTextSize(12);
                        row.addView(teamName);

                        // The season list is packed into gamesPlayed with dots. For example,
                        // "2019.2020.2021" becomes three spinner entries.
                        String[] sarr = r.gamesPlayed.split("\\.");
                        final Spinner s = new Spinner(context);
                        ArrayAdapter<String> ar = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, sarr);
                        if (AppConfig.nightMode)
                            ar.setDropDownViewResource(R.layout.custom_spinner_item_dark_mode);
                        else ar.setDropDownViewResource(R.layout.custom_spinner_item);
                        s.setAdapter(ar);
                        LinearLayout.LayoutParams sLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        s.setPadding(0, 2, spacing, 2);
                        s.setLayoutParams(sLayout);
                        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            // the first callback comes from the initial setSelection and must not reload
                            boolean initialSelection = true;
                            public void onItemSelected(AdapterView<?> adapter, View v, int i, long lng) {

                                // Styles the displayed spinner text and tints its arrow; any
                                // failure here, such as no child view yet, is ignored.
                                try {
                                    if (AppConfig.nightMode)
                                        ((TextView) adapter.getChildAt(0)).setTextColor(Color.WHITE);
                                    else ((TextView) adapter.getChildAt(0)).setTextColor(AppConfig.primaryColor);
                                    ((TextView) adapter.getChildAt(0)).setTextSize(13);
                                    s.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);
                                } catch (Exception e) {

                                }
                                // A real user choice stores the season and reloads without
                                // resetting it, so the rebuilt header selects that same season.
                                if (!initialSelection) {
                                    season = adapter.getItemAtPosition(i).toString();
                                    standingsUrl = AppConfig.baseUrl+"mobile_json_standings.aspx?key="+AppConfig.apiKey+"&os=android&team="+AppConfig.teamCode+"&vcode="+AppConfig.versionCode+"&season="+season+"&lang="+AppConfig.languageCode;
                                    loadStandings(false);
                                }
                                initialSelection = false;
                            }

                            public void onNothingSelected(AdapterView<?> arg0) {

                            }
                        });
                        // Finds the entry equal to season. With entries 2019, 2020, 2021 and
                        // season "2020", index is 1; with season "" nothing matches, so index
                        // stays 0.
                        int index = 0;
                        for (int k = 0; k < sarr.length; k++) {
                            if (sarr[k].equals(season)) {
                                index = k;
                            }
                        }
                        selectedSeason = index;
                        // This triggers the listener once with initialSelection still true, so it
                        // only styles the text and doesn't reload.
                        s.setSelection(index);
                        row.addView(s);

                        TextView lastUpdated = new TextView(context);
                        if (AppConfig.languageCode.equals("en"))
                            lastUpdated.setText("Last updated: " + StandingsFragment.this.lastUpdated);
                        else lastUpdated.setText("Τελευταία ενημέρωση: " + StandingsFragment.this.lastUpdated);

                        lastUpdated.setTextColor(Color.GRAY);
                        lastUpdated.setTextSize(10);
                        lastUpdated.setGravity(Gravity.END);
                        // Zero width with weight 1 lets the label fill the space left after the
                        // name and spinner, and END gravity right-aligns its text.
                        LinearLayout.LayoutParams lastUpdatedLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        lastUpdated.setPadding(2, 2, 8, 2);
                        lastUpdated.setLayoutParams(lastUpdatedLayout);
                        row.addView(lastUpdated);

                        headerLayout.addView(row);


                    } else {
                        list.add(r);
                    }
                }
            }

            // Only non-header rows reach the adapter, in parse order with ranks already assigned.
            StandingsAdapter adapter = new StandingsAdapter(list);
            recyclerView.setAdapter(adapter);

            // A fetch that failed at the network or parse step (1) and a fetch served from the
            // cache (2) get different messages.
            if (loadStatus == 1)
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            if (loadStatus == 2)
                AppUtils.showShortToast("Error retrieving league table. Check your internet connection and click refresh to try again", context);

            // Turned off through post as well, matching the queued start in onPreExecute so it is
            // applied after that start.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });

        }

    }
}
