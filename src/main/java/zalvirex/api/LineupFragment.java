/*
 * Shows a rating screen for game lineups. A background task fetches a JSON object whose "lineup"
 * array holds typed entries, from a URL built from the season, opponent and competition filters.
 * Fresh responses are saved to a cache file, and that file is read instead when the device is
 * offline or the request returns nothing. renderLineup turns each entry into views: season and
 * competition spinners go into pollsMasterLayout, while opponent spinners, game cards of LineupBox
 * views with a submit button, and native banner ads go into lineupMasterLayout. Changing any
 * spinner stores the filter and rebuilds the whole list through loadLineup. Submitted ratings go
 * out through VoteTask, and an "ok" reply shows the interstitial if one is ready and reloads with
 * cleared filters.
 */
package zalvirex.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.ads.mediation.admob.AdMobAdapter;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * The lifecycle order matters here. onAttach checks the host, onCreate stores the context,
 * onViewCreated binds the views that every later step touches, and onActivityCreated wires
 * pull-to-refresh, the background colour and the interstitial. A load can start from
 * onActivityCreated, from setMenuVisibility, from applyThemeAndReload(false), from a spinner
 * change, from pull-to-refresh, or after a successful vote.
 */
public class LineupFragment extends Fragment {

    SwipeRefreshLayout swipeRefreshLayout;
    ScrollView pollScrollView;
    /**
     * Set in onAttach. renderLineup calls notifyCounters on it at the end of every load, failed or
     * not, so it must be set before any task finishes.
     */
    CountersListener countersListener;
    /**
     * Holds the most recently started load. renderLineup sets it back to null as soon as that
     * load's results arrive, and onDestroy cancels it if it is still running.
     */
    private LoadLineupTask loadTask;
    /**
     * Set in onCreate and cleared in onDestroy. setMenuVisibility and loadLineup both test it for
     * null, so no load starts outside that window.
     */
    private Context context = null;
    /**
     * An empty string means no filter for each of these three. loadLineup(true) resets all of
     * them, and the spinner listeners in renderLineup set them one at a time.
     */
    private String selectedSeason = "";
    private String selectedOpponent = "";
    private String selectedCompetition = "";
    /**
     * Replaced with a new empty list at the start of each doInBackground on the worker thread,
     * then read on the main thread by renderLineup.
     */
    ArrayList<LineupItem> lineupItems = null;
    /**
     * 0 means no error. 1 means an exception while fetching or parsing. 2 means the network was up
     * but the request returned null, so the cache file was used. renderLineup picks its toast from
     * this value.
     */
    private int loadError = 0;
    /**
     * Holds the raw response body of the last vote, or "err" after an IOException.
     * VoteTask.onPostExecute treats only "ok" as success.
     */
    String voteStatus = "";
    /**
     * renderLineup scrolls pollScrollView to this offset 1500 ms after drawing and then resets it
     * to 0, so a value set before a load applies to that one load only.
     */
    int scrollPosition = 0;
    /**
     * True between the interstitial's onAdLoaded and onAdClosed callbacks. showVoteAd shows the ad
     * only while this is set.
     */
    boolean adLoaded = false;
    /**
     * Becomes true after the first load triggered by visibility or by applyThemeAndReload(false).
     * onActivityCreated uses it to reload a rebuilt view, and setMenuVisibility uses it to tell a
     * first show from a return visit.
     */
    boolean initialized;
    InterstitialAd interstitialAd;

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext is used from API 23 (M) and getActivity below it. Either way the value stays
        // in the field until onDestroy nulls it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context = getContext();
        } else {
            context = getActivity();
        }
        getArguments();
    }
    /**
     * Needs onViewCreated to have bound pollsMasterLayout and swipeRefreshLayout. With stateReload
     * true it only recolours the background. With false it also recolours the refresh indicator,
     * starts a load with cleared filters and marks the fragment initialized.
     */
    public void applyThemeAndReload(boolean stateReload) {
        if (AppConfig.nightMode) {
            pollsMasterLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.darkthemesub));
        } else pollsMasterLayout.setBackgroundColor(Color.WHITE);
        // onActivityCreated passes true, so this early return keeps that call from starting a
        // second load after the one it may already have started.
        if (stateReload) return;
        if (AppConfig.nightMode) swipeRefreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
        else swipeRefreshLayout.setColorSchemeColors(AppConfig.primaryColor);
        loadLineup(true);
        initialized=true;
        // Set to true on the same path that sets initialized, here and in setMenuVisibility.
        AppConfig.enableFeatureCd = true;
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lineup, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // renderLineup fills these two containers. pollsMasterLayout receives the season and
        // competition spinners, and lineupMasterLayout receives everything else.
        pollsMasterLayout = view.findViewById(R.id.pollsmasterlayout);
        lineupMasterLayout = view.findViewById(R.id.lineupmasterlayout);
        swipeRefreshLayout = view.findViewById(R.id.mSwipeRefreshLayout);
        pollScrollView = view.findViewById(R.id.pollscroll);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (AppConfig.nightMode) swipeRefreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
        else swipeRefreshLayout.setColorSchemeColors(AppConfig.primaryColor);
        // Pull-to-refresh passes false, so the current season, opponent and competition filters
        // are kept, whereas the visibility-driven loads pass true and clear them.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadLineup(false);
            }
        });
        // initialized only becomes true after a first load, so this reloads only when the view is
        // rebuilt for a fragment that was already shown, or when its page is already visible
        // (opened from the tab strip, setMenuVisibility ran before the fragment was attached).
        if(initialized || isMenuVisible()) loadLineup(true);
        applyThemeAndReload(true);
        // A new interstitial is created and requested each time the activity is created. adLoaded
        // stays false until the request below succeeds.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AppConfig.interstitialAdUnitId);
        AdRequest adRequest;
        // When AppConfig.loadState is 1, the AdMob request carries the npa=1 network extra, which
        // asks for non-personalized ads. Any other value sends a plain request. onAdClosed repeats
        // the same rule.
        if(AppConfig.loadState == 1) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // Once an ad has been shown and closed, adLoaded is cleared and a fresh request is made
        // with the same npa rule. This keeps a new interstitial loading for the next successful
        // vote.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
            }

            @Override
            public void onAdClosed() {
                adLoaded = false;
                AdRequest adRequest;
                if(AppConfig.loadState == 1) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                } else adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        });
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This parameter shadows the field of the same name, and the field itself is only set in
        // onCreate. A host that does not implement CountersListener fails here at attach time
        // instead of later in renderLineup.
        if(context instanceof CountersListener) countersListener = (CountersListener) context;
        else throw new RuntimeException(context.toString() + " must implement OnNotifyCountersListener");
    }

    /**
     * Called when the page becomes current or stops being current. Only the visible case with a
     * created fragment (context not null) acts, and super is called afterwards in every case.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        if (visible && context != null) {
            // On the first show it always loads. After that it reloads, with filters cleared, only
            // when no load is in progress and AppConfig.unreadCountE is not "0". For example, "3"
            // with loading false triggers a reload, while "0" keeps the drawn list.
            if(!initialized) loadLineup(true);
            else if(!loading && !AppConfig.unreadCountE.equals("0")) loadLineup(true);
            initialized=true;
            AppConfig.enableFeatureCd = true;
        }
        super.setMenuVisibility(visible);
    }
    /**
     * This initializer runs at construction with whatever AppConfig holds then and carries no
     * filter parameters. loadLineup rebuilds the field before each task starts, and doInBackground
     * reads the field itself when it runs.
     */
    private String requestUrl = AppConfig.nextGameLineupUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode;
    /**
     * True from onPreExecute until renderLineup finishes. setMenuVisibility will not start a
     * reload while it is set.
     */
    boolean loading = false;

    /**
     * Starts one LoadLineupTask for the current filters and updates the activity title. It returns
     * true on every path.
     */
    public boolean loadLineup(boolean refresh) {
        if (refresh) {
            selectedSeason = "";
            selectedOpponent = "";
            selectedCompetition = "";
        }
        try {
            // Opponent and competition are form-encoded, while the season is inserted as is. For
            // example, an opponent of "Real Madrid" becomes "&vsteam=Real+Madrid", and empty
            // filters become "&season=&vsteam=&compe=".
            requestUrl = AppConfig.nextGameLineupUrl + "&season=" + selectedSeason + "&vsteam=" + URLEncoder.encode(selectedOpponent,"UTF-8") + "&compe=" + URLEncoder.encode(selectedCompetition,"UTF-8") + "&uniqueID=" + AppConfig.pushToken + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If the fragment is detached or destroyed, no task starts and only the title line below
        // runs.
        if(isAdded() && context!= null) {
            loadTask = new LoadLineupTask(context);
            loadTask.execute();
        }
        // Adds " (offline)" to the title when no network is available. That is the same condition
        // under which doInBackground reads only the cache file.
        if (AppUtils.isNetworkAvailable(context)) getActivity().setTitle(getResources().getString(R.string.app_name));
        else getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
        return true;
    }
    JSONArray lineupArray = null;

    LinearLayout pollsMasterLayout;
    LinearLayout lineupMasterLayout;

    /**
     * onPreExecute clears both containers and shows the refresh indicator. doInBackground fills
     * lineupItems from the network or the cache, and onPostExecute hands off to renderLineup on
     * the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadLineupTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        /**
         * A fallback of 20 px, replaced by the pixel value of 8 dp in onPreExecute unless dpToPx
         * throws. Only the submit buttons use it.
         */
        int padding = 20;

        public LoadLineupTask(Context context) {
            this.context = context;
        }
        /**
         * Outcomes: network up with a non-null reply saves it to the cache and leaves loadError 0.
         * A null reply loads the cache and sets 2. No network loads the cache and leaves 0. Any
         * exception sets 1. An exception thrown while saving still leaves jsonObject set, so those
         * items are parsed and drawn alongside the error toast.
         */
        @Override
        protected Void doInBackground(Void... params) {
           // Starting from a fresh empty list means a failed load draws nothing, instead of
           // showing the previous items again.
           lineupItems = new ArrayList<>();
            ApiClient apiClient = new ApiClient();
            JSONObject jsonObject = null;
            try {
                // Reset on every run, so a toast from an earlier load does not carry over.
                loadError =0;
                if(AppUtils.isNetworkAvailable(context)) {
                    jsonObject = apiClient.requestUserData(requestUrl, AppConfig.teamCode);
                    if(jsonObject != null)
                        apiClient.saveToFile(jsonObject.toString(),context,AppConfig.nextGameLineupCacheFile);
                    else {
                        jsonObject = apiClient.loadFromFile(context,AppConfig.nextGameLineupCacheFile);
                        loadError =2;
                    }
                } else jsonObject = apiClient.loadFromFile(context,AppConfig.nextGameLineupCacheFile);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                loadError = 1;
            }
            // With no JSON at all, lineupItems stays empty, and renderLineup just shows the toast
            // for loadError, if any, and stops the indicator.
            if (jsonObject == null) return null;
            try {
                // A reply without a "lineup" array throws here, sets loadError to 1 and leaves the
                // list empty.
                lineupArray = jsonObject.getJSONArray("lineup");
                // Every entry must have all eight keys. The first missing key throws, which stops
                // the loop, but the items already added are still rendered with an error toast.
                for (int i = 0; i < lineupArray.length(); i++) {
                        JSONObject entry = lineupArray.getJSONObject(i);
                        String type = entry.getString("type");
                        String theg = entry.getString("theg");
                        String nid = entry.getString("nid");
                        String desc = entry.getString("desc");
                        String sf = entry.getString("sf");
                        String voted = entry.getString("voted");
                        JSONArray players = entry.getJSONArray("players");
                        String dates = entry.getString("dates");
                        // Only the first eight-argument form of LineupItem is used here. The
                        // player boxes in renderLineup build theirs with a different constructor.
                        lineupItems.add(new LineupItem(nid, theg, desc, players, sf, voted, type, dates));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                loadError = 1;
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            // These reset per-load state on the main thread before the worker thread starts.
            // Emptying both containers here means the new render always builds on an empty layout.
            ratedCount=0;
            loading=true;
            pollsMasterLayout.removeAllViews();
            lineupMasterLayout.removeAllViews();
            // Posted to the layout's message queue, so the indicator is switched on after the
            // current main-thread work.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
            try {
                padding = AppUtils.dpToPx(8,context);
            } catch (Exception ignored) {}
        }
        @Override
        protected void onPostExecute(Void result) {
            renderLineup(result);
        }
        int ratedCount = 0;
        HashMap<String,Integer> ratings = new HashMap<>();
        /**
         * Walks lineupItems in order, and each entry type adds its own views. A type matching none
         * of the branches adds nothing. Any exception inside the loop ends the rendering at that
         * entry, but the toast, counters, indicator and scroll steps after the outer catch still
         * run.
         */
        protected void renderLineup(Void v) {
            // Cleared before drawing, so onDestroy no longer sees a task to cancel once results
            // have arrived.
            loadTask = null;
            try {
                if (lineupItems != null) {
                    // The value returned for 30 is used as the right padding of every spinner
                    // below.
                    float spinnerWidthRatio = AppUtils.scaleByDensity(30f,context);
                    int displayWidth = getResources().getDisplayMetrics().widthPixels;
                    // Counts game cards so the first can get a smaller top margin than the rest.
                    int gameBoxCount = 0;
                    for(int i=0; i<lineupItems.size(); i++) {
                        final LineupItem item = lineupItems.get(i);
                        // A header label followed by a spinner half the display wide, added to
                        // pollsMasterLayout. Choosing a season reloads with that season.
                        if (item.type.equals("headerseason")) {
                          LinearLayout panelLayout = new LinearLayout(context);
                          panelLayout.setOrientation(LinearLayout.VERTICAL);
                          LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                          lp.setMargins(8,8, 8, 0);
                          panelLayout.setLayoutParams(lp);
                          TextView playerPosition=new TextView(context);
                          playerPosition.setText(item.text);
                          playerPosition.setTextColor(Color.GRAY);
                          if(AppConfig.nightMode) playerPosition.setBackgroundColor(AppConfig.cardBackgroundColor);
                          else {
                              playerPosition.setBackgroundColor(Color.WHITE);
                          }

                          LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                          lp1.setMargins(4,2,0,0);
                          playerPosition.setPadding(10,2,2,2);
                          playerPosition.setLayoutParams(lp1);
                          playerPosition.setTextSize(12);
                          panelLayout.addView(playerPosition);

                          // The split uses an escaped dot because split takes a regular expression
                          // and a bare dot matches any character. For example, "2019-20.2018-19"
                          // gives the two choices "2019-20" and "2018-19".
                          String[] Options1 = item.options.split("\\.");
                          final Spinner spinner = new Spinner(context);
                          ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, Options1);
                          if(AppConfig.nightMode) adapter.setDropDownViewResource(R.layout.custom_spinner_item_dark_mode);
                          else adapter.setDropDownViewResource(R.layout.custom_spinner_item);
                              spinner.setAdapter(adapter);

                              LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(displayWidth / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
                          spinner.setPadding(0,2,(int)spinnerWidthRatio,2);

                          spinner.setLayoutParams(lp2);
                          spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                              // the first callback comes from the initial setSelection, not from the user
                              boolean firstSelection = true;
                              public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                  try {
                                      // Restyles the text of the shown item and tints the spinner
                                      // background. The try covers a missing or non-TextView
                                      // child.
                                      if(AppConfig.nightMode) ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                                      else ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.primaryColor);
                                      ((TextView) parent.getChildAt(0)).setTextSize(13f);
                                      spinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);
                                  } catch (Exception ignored) {}
                                  if (firstSelection == false) {
                                      selectedSeason = parent.getItemAtPosition(position).toString();
                                      // The opponent filter is reset while the competition filter
                                      // is kept. The reload therefore sends the new season with
                                      // the current competition and no opponent.
                                      selectedOpponent = "";
                                      loadLineup(false);
                                  }
                                  firstSelection = false;
                              }
                              public void onNothingSelected(AdapterView<?> parent) {}
                          });
                              // Uses the last option equal to the current season filter, or 0 when
                              // none matches. For example, choices ["2020", "2019"] with
                              // selectedSeason "2019" give 1, and after a refresh cleared the
                              // filter the first option shows.
                              int startPos = 0;
                          for(int s=0; s<Options1.length; s++) {
                              if(Options1[s].equals(selectedSeason)) startPos = s;
                          }
                              spinner.setSelection(startPos);
                          panelLayout.addView(spinner);
                          pollsMasterLayout.addView(panelLayout);
                        }
                        // Built the same way as the season header, but the choice goes to
                        // selectedCompetition. It also resets the opponent filter before
                        // reloading.
                        if (item.type.equals("headercomp")) {
                          LinearLayout panelLayout = new LinearLayout(context);
                          panelLayout.setOrientation(LinearLayout.VERTICAL);
                          LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                          lp.setMargins(8,8, 8, 0);
                          panelLayout.setLayoutParams(lp);
                          TextView playerPosition=new TextView(context);
                          playerPosition.setText(item.text);
                          playerPosition.setTextColor(Color.GRAY);
                          if(AppConfig.nightMode) playerPosition.setBackgroundColor(AppConfig.cardBackgroundColor);
                          else {
                              playerPosition.setBackgroundColor(Color.WHITE);
                          }

                              LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                          lp1.setMargins(4,2,0,0);
                          playerPosition.setPadding(10,2,2,2);
                          playerPosition.setLayoutParams(lp1);
                          playerPosition.setTextSize(12);
                          panelLayout.addView(playerPosition);

                          String[] Options1 = item.options.split("\\.");
                          final Spinner spinner = new Spinner(context);
                          ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, Options1);
                          if(AppConfig.nightMode) adapter.setDropDownViewResource(R.layout.custom_spinner_item_dark_mode);
                          else adapter.setDropDownViewResource(R.layout.custom_spinner_item);
                              spinner.setAdapter(adapter);

                              LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(displayWidth / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
                          spinner.setPadding(0,2,(int)spinnerWidthRatio,2);

                          spinner.setLayoutParams(lp2);
                          spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                              boolean firstSelection = true;
                              public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                  try {
                                      if(AppConfig.nightMode) ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                                      else ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.primaryColor);
                                      ((TextView) parent.getChildAt(0)).setTextSize(13f);
                                      spinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);
                                  } catch (Exception ignored) {}
                                  if (firstSelection == false) {
                                      selectedCompetition = parent.getItemAtPosition(position).toString();
                                      selectedOpponent = "";
                                      loadLineup(false);
                                  }
                                  firstSelection = false;
                              }
                              public void onNothingSelected(AdapterView<?> parent) {}
                          });
                              // Matches options against selectedCompetition, with the last match
                              // winning and 0 as the default.
                              int startPos = 0;
                          for(int s=0; s<Options1.length; s++) {
                              if(Options1[s].equals(selectedCompetition)) startPos = s;
                          }
                              spinner.setSelection(startPos);
                          panelLayout.addView(spinner);
                          pollsMasterLayout.addView(panelLayout);
                        }

                        // A single horizontal row in lineupMasterLayout: a label, then a spinner
                        // that takes the remaining width through its layout weight of 1.
                        if (item.type.equals("headervs")) {
                          LinearLayout panelLayout = new LinearLayout(context);
                          panelLayout.setOrientation(LinearLayout.HORIZONTAL);
                          if(AppConfig.nightMode) panelLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
                          else {
                              panelLayout.setBackgroundColor(Color.WHITE);
                              panelLayout.setBackgroundResource(R.drawable.panelborderbottom);
                          }
                          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                          lp.setMargins(0,0, 0, 6);
                          panelLayout.setPadding(4,7, 4, 4);
                          panelLayout.setLayoutParams(lp);

                          TextView periodTitleText=new TextView(context);
                          periodTitleText.setText(item.text);
                          periodTitleText.setTextColor(Color.GRAY);
                          if(AppConfig.nightMode) periodTitleText.setBackgroundColor(AppConfig.cardBackgroundColor);
                          else periodTitleText.setBackgroundColor(Color.WHITE);
                              LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                          lp1.setMargins(4,0,0,0);
                          periodTitleText.setPadding(10,2,2,2);
                          periodTitleText.setLayoutParams(lp1);
                          periodTitleText.setTextSize(12);
                          panelLayout.addView(periodTitleText);
                          // Each dot-separated entry must contain a '|', and its two halves go to
                          // KeyValueItem in reversed order. ArrayAdapter shows each item through
                          // its toString. An entry without '|', including the single empty entry
                          // that "" produces, throws an index exception that ends rendering at the
                          // outer catch.
                          String[] vsTeams = item.options.split("\\.");
                              List<KeyValueItem> list = new ArrayList<>();
                          for(int t=0; t<vsTeams.length; t++) {
                              String[] oppAndIndex = vsTeams[t].split("\\|");
                              list.add(new KeyValueItem(oppAndIndex[1],oppAndIndex[0]));
                          }
                          final Spinner gameTeamSpinner = new Spinner(context);
                          ArrayAdapter<KeyValueItem> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, list);

                          if(AppConfig.nightMode) adapter.setDropDownViewResource(R.layout.custom_spinner_item_dark_mode);
                          else adapter.setDropDownViewResource(R.layout.custom_spinner_item);
                              gameTeamSpinner.setAdapter(adapter);
                              LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                          gameTeamSpinner.setPadding(0,2,(int)spinnerWidthRatio,2);
                          gameTeamSpinner.setLayoutParams(lp2);
                          gameTeamSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                              boolean firstSelection = true;
                              public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                  try {
                                      if(AppConfig.nightMode) ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                                      else ((TextView) parent.getChildAt(0)).setTextColor(AppConfig.primaryColor);
                                      ((TextView) parent.getChildAt(0)).setTextSize(13f);
                                      gameTeamSpinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.sourcegray), PorterDuff.Mode.SRC_ATOP);
                                  } catch (Exception ignored){}
                                  if (firstSelection == false) {
                                      // Only the opponent filter changes here. Season and
                                      // competition keep their current values for the reload.
                                      KeyValueItem keyItem = (KeyValueItem)parent.getItemAtPosition(position);
                                      selectedOpponent = keyItem.value;
                                      loadLineup(false);
                                  }
                                  firstSelection = false;
                              }
                              public void onNothingSelected(AdapterView<?> parent) {}
                          });
                              int startPos = 0;
                          // The current opponent is compared with the first half of each entry.
                          // The last match wins, and 0 is used when nothing matches.
                          for(int s=0; s<vsTeams.length; s++) {
                              String[] oppAndIndex = vsTeams[s].split("\\|");
                              if(oppAndIndex[0].equals(selectedOpponent)) startPos = s;
                          }
                              gameTeamSpinner.setSelection(startPos);
                          panelLayout.addView(gameTeamSpinner);
                          lineupMasterLayout.addView(panelLayout);
                        }
                        // One card per game, containing a title, an optional subtitle and notes
                        // line, one LineupBox per entry in players, and a submit button when
                        // voteMode is "0". The ratings state is created fresh for each card, so
                        // ratings never mix between games.
                        if (item.type.equals("headergame")) {
                            gameBoxCount++;
                          LinearLayout panelLayout = new LinearLayout(context);
                          panelLayout.setOrientation(LinearLayout.VERTICAL);
                          if(AppConfig.nightMode) panelLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
                          else {
                              panelLayout.setBackgroundColor(Color.WHITE);
                              panelLayout.setBackgroundResource(R.drawable.panelborder);
                          }
                          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                          // Margins are in pixels. The first card sits 8 px below what precedes
                          // it, while later cards get 16 top plus the previous card's 16 bottom, a
                          // 32 px gap.
                          if(gameBoxCount==1) lp.setMargins(8,8, 8, 16);
                          else lp.setMargins(8,16, 8, 16);
                          panelLayout.setPadding(4,2, 4, 4);
                          panelLayout.setLayoutParams(lp);

                          TextView gameTeamTitleText=new TextView(context);
                          // Bold tags are applied through AppUtils. If that throws, the text
                          // is parsed as HTML instead, using the flagged fromHtml overload on API
                          // 24 and up.
                          try {
                              gameTeamTitleText.setText(AppUtils.applyBoldTags(item.text));
                          } catch (Exception ex) {
                              if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                                gameTeamTitleText.setText(Html.fromHtml(item.text, Html.FROM_HTML_MODE_LEGACY));
                              else
                                gameTeamTitleText.setText(Html.fromHtml(item.text));
                          }
                          gameTeamTitleText.setTextSize(14);

                          if(AppConfig.nightMode) {
                              gameTeamTitleText.setTextColor(Color.LTGRAY);
                              gameTeamTitleText.setBackgroundColor(AppConfig.cardBackgroundColor);
                          } else {
                              try {gameTeamTitleText.setTextColor(AppConfig.mainTextColor);
                              } catch (Exception ex) {gameTeamTitleText.setTextColor(Color.DKGRAY);}
                              gameTeamTitleText.setBackgroundColor(Color.WHITE);
                          }

                              LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                          lp1.setMargins(4,4,4,8);
                          gameTeamTitleText.setPadding(10,4,2,2);
                          gameTeamTitleText.setLayoutParams(lp1);
                          panelLayout.addView(gameTeamTitleText);
                          // An empty subText means no subtitle row. The field must not be null,
                          // since equals is called on it.
                          if(!item.subText.equals("")) {
                              TextView periodTitleText=new TextView(context);
                              periodTitleText.setText(item.subText);
                              periodTitleText.setTextSize(10);
                              if(AppConfig.nightMode) {
                                  periodTitleText.setTextColor(Color.LTGRAY);
                                  periodTitleText.setBackgroundColor(AppConfig.cardBackgroundColor);
                              } else {
                                  periodTitleText.setTextColor(AppConfig.dividerColor);
                                  periodTitleText.setBackgroundColor(Color.WHITE);
                              }
                              LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                              lp2.setMargins(4,0,4,10);
                              periodTitleText.setPadding(10,0,2,2);
                              periodTitleText.setLayoutParams(lp2);
                              panelLayout.addView(periodTitleText);
                          }
                          // In a game card, options is shown as one line of plain text, whereas
                          // the header entries split it into choices.
                          if(!item.options.equals("")) {
                              TextView periodTitleText=new TextView(context);
                              periodTitleText.setText(item.options);
                              periodTitleText.setTextSize(11);
                              periodTitleText.setTextColor(AppConfig.dividerColor);
                              if(AppConfig.nightMode) periodTitleText.setBackgroundColor(AppConfig.cardBackgroundColor);
                              else periodTitleText.setBackgroundColor(Color.WHITE);
                              LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                              lp2.setMargins(4,0,4,10);
                              periodTitleText.setPadding(10,0,2,2);
                              periodTitleText.setLayoutParams(lp2);
                              panelLayout.addView(periodTitleText);
                          }
                          final HashMap<String,Integer> gameRatings = new HashMap<>();
                          // A one-element array lets the anonymous listeners below change the
                          // count, because Java lambdas and inner classes can only capture
                          // effectively final locals.
                          final int[] gameRatedCount = {0};
                          for (int k=0; k<item.players.length(); k++) {
                              // Each player object needs id, pname, pface, pinfo, sf and avg. A
                              // missing key throws JSONException, caught by the outer catch, and
                              // nothing after this point is drawn.
                              final JSONObject pobj = item.players.getJSONObject(k);
                              LineupItem pItem = new LineupItem(pobj.getString("id"),pobj.getString("pname"),"" ,"" ,pobj.getString("pface"),pobj.getString("pinfo"),pobj.getString("sf"),pobj.getString("avg"),"","");
                              // Every box in a card receives the card's photoFlag and voteMode, so
                              // all of a game's boxes behave alike.
                              final LineupBox lineupBox = new LineupBox(context, pItem, item.photoFlag, item.voteMode);
                              lineupBox.setCustomEventListener(new LineupBox.CustomEventListener() {
                                  @Override
                                  public void onValueSelected(int votePoints, String pid, int rate) {
                                      if(!gameRatings.containsKey(pid)) {
                                          gameRatedCount[0]+=votePoints;
                                          gameRatings.put(pid,rate);
                                      } else gameRatings.put(pid,rate);
                                  }
                              });
                              // Clicks act only when voteMode is "1" and a network is available.
                              // They open PlayerInfo with the game's nid, its photoFlag as "sf",
                              // the current competition and season, and the player id. In voteMode
                              // "0", clicking a box does nothing.
                              lineupBox.setOnClickListener(new View.OnClickListener(){
                                  public void onClick(View v) {
                                      if (item.voteMode.equals("1")) {
                                          if (AppUtils.isNetworkAvailable(context)) {
                                              Intent intent = new Intent(getActivity(), PlayerInfo.class);
                                              intent.putExtra("nid",item.nid);
                                              intent.putExtra("sf",item.photoFlag);
                                              intent.putExtra("compe",selectedCompetition);
                                              intent.putExtra("season",selectedSeason);
                                              try {
                                                  // The same lookup already succeeded when the box was
                                                  // built from pobj, so this catch is not reached for
                                                  // a box that exists.
                                                  intent.putExtra("pid",pobj.getString("id"));
                                              } catch (JSONException e) {
                                                  e.printStackTrace();
                                              }
                                              startActivity(intent);
                                          } else
                                              AppUtils.showShortToast("Please go online to view RateLineup votes", context);
                                      }
                                  }
                              });
                              panelLayout.addView(lineupBox);
                          }
                          if(item.voteMode.equals("0")) {
                              // The four-argument View constructor that takes a style resource
                              // exists from API 21. Older versions use the three-argument form
                              // with the same style id.
                              final Button submitBtn = Build.VERSION.SDK_INT >= 21 ? new Button(context, null, 0, R.style.Button2) : new Button(context, null, R.style.Button2);
                              if(AppConfig.nightMode) submitBtn.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);
                              else submitBtn.setBackgroundResource(R.drawable.oval_button_dark);
                              // The label is English when languageCode is "en", and Greek for
                              // every other value.
                              if(AppConfig.languageCode.equals("en")) submitBtn.setText("Submit");
                              else submitBtn.setText("Υποβολή");
                              submitBtn.setTextColor(Color.WHITE);
                              LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                              lp0.setMargins(14,18,8,14);
                              submitBtn.setPadding(padding,padding,padding,padding);
                              submitBtn.setLayoutParams(lp0);
                              submitBtn.setOnClickListener(new View.OnClickListener() {
                                  public void onClick(View v) {
                                      // The vote is sent only once this game's tally reaches the
                                      // number of entries in players, that is, once every box has
                                      // been rated.
                                      if(gameRatedCount[0] < item.players.length()) {
                                          AppUtils.showShortToast("Please rate the coach's and all players performance within this match", context);
                                      } else {
                                         if (AppUtils.isNetworkAvailable(context)) {
                                              String ratesQuery = "";
                                              // Builds "pid|rate" pairs joined by commas, then
                                              // drops the trailing comma. For example, {12=4,
                                              // 15=3} gives "12|4,15|3", with the pair order
                                              // following the HashMap's iteration.
                                              for(String pid : gameRatings.keySet()) {
                                                  ratesQuery+=pid + "|" + String.valueOf(gameRatings.get(pid)) + ",";
                                              }
                                              ratesQuery = ratesQuery.substring(0,ratesQuery.length()-1);
                                              VoteTask voteTask = new VoteTask(context);
                                              voteTask.execute(ratesQuery,item.nid);
                                              // The button is disabled for 5000 ms after sending
                                              // and then re-enabled whatever the outcome. On
                                              // success, the reload replaces this card anyway.
                                              submitBtn.setEnabled(false);
                                              new Handler().postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      submitBtn.setEnabled(true);
                                                  }
                                              }, 5000);
                                         } else {
                                             // When offline, the toast text is chosen by language
                                             // from string resources, and nothing is sent.
                                             if (AppConfig.languageCode.equals("en")) AppUtils.showShortToast(getResources().getString(R.string.voteoff_en), getActivity());
                                             else AppUtils.showShortToast(getResources().getString(R.string.voteoff_gr), getActivity());
                                         }
                                      }
                                  }
                              });
                              panelLayout.addView(submitBtn);
                          }
                          lineupMasterLayout.addView(panelLayout);
                        }
                        // Ads are skipped when AppConfig.loadState is below 0 or item.text is
                        // empty. item.text is passed to NativeBannerAd as the placement id.
                        if ( item.type.equals("nativead") && AppConfig.loadState > -1) {
                            try {
                                if (!item.text.equals(""))  {
                                    final LayoutInflater inflater = LayoutInflater.from(context);
                                    final View adView = inflater.inflate(R.layout.fb_native_ad_banner, null, false);
                                    if (AppConfig.nightMode) adView.setBackgroundColor(AppConfig.cardBackgroundColor);
                                    else adView.setBackgroundResource(R.drawable.panelborder);
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lp.setMargins(8,10, 8, 8);
                                    adView.setLayoutParams(lp);
                                    // The hidden view is added right away, so the ad keeps its
                                    // position among the entries. It is shown only when onAdLoaded
                                    // has filled it, and it stays hidden after onError.
                                    adView.setVisibility(View.GONE);
                                    lineupMasterLayout.addView(adView);

                                    final NativeAdLayout adContainer = adView.findViewById(R.id.native_banner_ad_container);
                                    final NativeBannerAd bannerAd = new NativeBannerAd(context, item.text);
                                    bannerAd.setAdListener(new NativeAdListener() {
                                        @Override
                                        public void onMediaDownloaded(Ad ad) {
                                            Log.e("fbnativead", "Native ad finished downloading all assets.");
                                        }

                                        @Override
                                        public void onError(Ad ad, AdError adError) {
                                            Log.e("fbnativead", "Native ad failed to load: " + adError.getErrorMessage());
                                        }

                                        @Override
                                        public void onAdLoaded(Ad ad) {
                                            // Callbacks for any other ad object are ignored, so
                                            // only this banner fills this view.
                                            if (bannerAd == null || bannerAd != ad) {
                                                return;
                                            }
                                            // Unregister previous ad
                                            bannerAd.unregisterView();
                                            // Setting up Layout
                                            LinearLayout adChoicesLayout = (LinearLayout) inflater.inflate(R.layout.fb_native_ad_banner_layout, adContainer, false);
                                            adContainer.addView(adChoicesLayout);
                                            // Add ad information to the layout
                                            RelativeLayout adChoicesContainer = adChoicesLayout.findViewById(R.id.ad_choices_container);
                                            AdOptionsView adOptionsView = new AdOptionsView(context, bannerAd, adContainer);
                                            adChoicesContainer.removeAllViews();
                                            adChoicesContainer.addView(adOptionsView, 0);
                                            // Create native UI using the ad metadata.
                                            TextView nativeAdTitle = adChoicesLayout.findViewById(R.id.native_ad_title);
                                            // The title colour is white in night mode, the primary
                                            // colour for a light theme, and dark grey otherwise.
                                            if(AppConfig.nightMode) nativeAdTitle.setTextColor(Color.WHITE);
                                            else if(!AppConfig.isDarkTheme) nativeAdTitle.setTextColor(AppConfig.primaryColor);
                                            else nativeAdTitle.setTextColor(Color.DKGRAY);
                                            TextView nativeAdSocialContext = adChoicesLayout.findViewById(R.id.native_ad_social_context);
                                            TextView sponsoredLabel = adChoicesLayout.findViewById(R.id.native_ad_sponsored_label);
                                            MediaView nativeAdIconView = adChoicesLayout.findViewById(R.id.native_icon_view);
                                            Button nativeAdCallToAction = adChoicesLayout.findViewById(R.id.native_ad_call_to_action);
                                            // Set the Text.
                                            nativeAdCallToAction.setText(bannerAd.getAdCallToAction());
                                            nativeAdCallToAction.setVisibility(bannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                                            nativeAdTitle.setText(bannerAd.getAdvertiserName());
                                            nativeAdSocialContext.setText(bannerAd.getAdSocialContext());
                                            sponsoredLabel.setText(bannerAd.getSponsoredTranslation());
                                            if(AppConfig.nightMode) {
                                                sponsoredLabel.setTextColor(Color.LTGRAY);
                                                nativeAdSocialContext.setTextColor(Color.LTGRAY);
                                                nativeAdCallToAction.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);
                                                nativeAdCallToAction.setTextColor(Color.WHITE);
                                                nativeAdIconView.setBackgroundColor(AppConfig.cardBackgroundColor);
                                            }
                                            // Register the Title and CTA button to listen for clicks.
                                            List<View> clickableViews = new ArrayList<>();
                                            clickableViews.add(nativeAdTitle);
                                            clickableViews.add(nativeAdCallToAction);
                                            // Only the title and call-to-action button are
                                            // registered as clickable, with the MediaView used as
                                            // the icon.
                                            bannerAd.registerViewForInteraction(adChoicesLayout, nativeAdIconView, clickableViews);
                                            adView.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAdClicked(Ad ad) {
                                            Log.d("fbnativead", "Native ad clicked!");
                                        }

                                        @Override
                                        public void onLoggingImpression(Ad ad) {
                                            Log.d("fbnativead", "Native ad impression logged!");
                                        }
                                    });
                                    bannerAd.loadAd();
                                }
                            } catch (Exception e) {
                                Log.d("tagfdg",e.toString());
                            }
                            catch (OutOfMemoryError er) {
                            }
                        }
                    }
                }
            } catch (Exception adException) {
                Log.d("aderror",adException.toString());
            }
            // The toast matches the error code: 1 suggests a plain refresh, and 2 also mentions
            // the connection. A 0 shows nothing, even when the list is empty.
            if(loadError==1) AppUtils.showShortToast("Error retrieving data. Click refresh to try again",context);
            if(loadError==2) AppUtils.showShortToast("Error retrieving data. Check your internet connection and click refresh to try again",context);
            // The host is notified after every load, and loading is cleared only here. A load
            // cancelled in onDestroy never reaches this point.
            countersListener.notifyCounters();
            loading = false;
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            // The saved offset is applied after a fixed 1500 ms delay and then reset to 0, so the
            // next load starts at the top unless scrollPosition is set again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pollScrollView.scrollTo(0,scrollPosition);
                    scrollPosition = 0;
                }
            }, 1500);
        }
    }

    /**
     * The thank-you toast always shows. One second later the interstitial appears only if it has
     * finished loading, otherwise nothing more happens. The parameter shadows the field.
     */
    private void showVoteAd(Context context) {
        AppUtils.showShortToast("Thank you for rating the players and coach's performance! Showing ad...",context);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(adLoaded && interstitialAd != null)
                interstitialAd.show();
            }
        }, 1000);
    }

    @SuppressLint("StaticFieldLeak")
    private class VoteTask extends AsyncTask<String, Integer, String> {
        private Context context;
        public VoteTask(Context context) {
            this.context = context;
        }
        protected String doInBackground(String... params) {
            postVote(params[0],params[1]);
            return null;
        }
        protected void onProgressUpdate(Integer... progress) {}
        /**
         * Only an exact "ok" body counts as success; that success shows the ad and reloads with
         * cleared filters. On a network error the task has been cancelled, so AsyncTask skips this
         * method and onCancelled shows the error toast through it instead.
         */
        protected void onPostExecute(String result) {
            if(voteStatus.equals("ok")) {
                showVoteAd(context);
                // The reload runs only while the fragment is still attached. It passes true, so
                // all three filters are cleared.
                if (isAdded()) loadLineup(true);
            }
            else AppUtils.showShortToast("Error voting. Please try again",context);
        }
        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }
        /**
         * Posts a form body such as "nid=42&prates=12|4,15|3&key=…&os=android&uid=…". Only the uid
         * is URL-encoded, so the '|' and ',' separators are sent as they are.
         */
        public void postVote(String ratesQuery, String nid) {
            HttpURLConnection urlConnection = null;
            OutputStream out;
            try {
                String postDataString = "nid=" + nid + "&prates=" + ratesQuery + "&key=" + AppConfig.apiKey + "&os=android&uid=" + URLEncoder.encode(String.valueOf(AppConfig.userId), "UTF-8");
                URL url = new URL(AppConfig.lineupAnswerUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Connecting may take up to 14 s and reading up to 10 s. A timeout raises
                // SocketTimeoutException and ends in the error path.
                urlConnection.setConnectTimeout(14000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setDoOutput(true);//requires this for post
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Team-Selector", AppConfig.teamCode);
                urlConnection.setRequestProperty("Hashed-ID", AppConfig.hashedDeviceId);
                // Fixed-length streaming mode needs the exact byte count in advance. It comes from
                // the same getBytes() call used for the write, so both use the same default
                // charset.
                urlConnection.setFixedLengthStreamingMode(postDataString.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(postDataString.getBytes());
                out.flush();
                out.close();
                BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                voteStatus = HttpUtil.readStream(inputStream);
            } catch (MalformedURLException ex) {
                // Every failure sets voteStatus to "err" and cancels the task, so onCancelled
                // shows the error toast instead of onPostExecute.
                voteStatus = "err";cancel(true);
            } catch (SocketTimeoutException ex) {
                voteStatus = "err";cancel(true);
            } catch (IOException ex) {
                voteStatus = "err";cancel(true);
            } finally {
                // The connection is released on every path, including after a caught failure.
                if (urlConnection != null) urlConnection.disconnect();
            }
        }
    }
    /**
     * Cancelling a running load means AsyncTask skips onPostExecute, so renderLineup does not
     * touch the views. Nulling context stops setMenuVisibility and loadLineup from starting new
     * loads.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if(loadTask != null && (loadTask.getStatus() == AsyncTask.Status.RUNNING)) loadTask.cancel(true);
            loadTask = null;
            context = null;
        } catch (Exception ignored) {}
    }
    /**
     * The host activity must implement this interface, or onAttach throws. notifyCounters is
     * called once at the end of each renderLineup.
     */
    public interface CountersListener {
        void notifyCounters();
    }
}
