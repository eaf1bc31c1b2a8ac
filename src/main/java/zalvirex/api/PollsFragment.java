/*
 * Shows a scrollable list of polls fetched from a server, with text labels and native banner ads
 * placed between them. Users can vote on open polls, and answered polls show their results as
 * bars. refreshPolls is the only place a load starts: it checks the shared loading flag, then
 * starts LoadPollsTask. That task fetches JSON in the background, falling back to a cache file,
 * fills pollItems, and then rebuilds pollsMasterLayout on the UI thread card by card. A Vote
 * button starts VoteTask, which posts the choice, stores the server reply in voteResult and, on
 * "ok", reloads the list and may show an interstitial. The host activity must implement
 * OnNotifyCountersListener, which is told after each completed load.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback order matters here. onAttach caches the listener, onCreate sets context, onViewCreated
 * looks up the views, and onActivityCreated wires them up and runs the first refreshPolls. Most
 * methods use these view fields directly, so they hold valid values only after onActivityCreated.
 */
public class PollsFragment extends Fragment {

    /**
     * Query URL built from AppConfig values. It is rebuilt at the start of every refreshPolls call
     * and read by LoadPollsTask on its background thread.
     */
    private String pollsUrl;
    /**
     * Host context, set in onCreate and cleared in onDestroy. refreshPolls and setMenuVisibility
     * do nothing while it is null.
     */
    private Context context = null;
    /**
     * Most recent load task. It is set by refreshPolls and cleared in onPostExecute, and in
     * onDestroy, which first cancels it if it is still running.
     */
    private LoadPollsTask loadTask;
    LinearLayout pollsMasterLayout;
    LinearLayout toolbar;
    Button createPollButton=null;
    SwipeRefreshLayout swipeRefreshLayout;
    Drawable downloadIcon = null;
    /**
     * True from the moment refreshPolls starts a load until onPostExecute finishes, which blocks
     * overlapping loads, including during the 3-second delayed start. It is reset early only when
     * the delayed start finds the fragment detached.
     */
    boolean loading = false;
    /**
     * Raw polls array from the last parsed response, written on the background thread.
     */
    JSONArray polls = null;
    ScrollView scrollView;
    /**
     * Parsed entries from the last load. doInBackground replaces it with a new list on every run,
     * and onPostExecute reads it to build the cards.
     */
    ArrayList<WallPost> pollItems = null;
    /**
     * Fetch outcome codes. 0 means the data came straight from the server, or from the cache when
     * offline. 1 means an exception while fetching. 2 means the server returned no JSON and the
     * cache was used instead. onPostExecute shows a toast for 1 and 2.
     */
    private int errorCode = 0;
    /**
     * Reply body of the last vote request, or "err" when the request failed. handleVoteResult
     * compares it with "ok".
     */
    String voteResult="";
    OnNotifyCountersListener countersListener;
    /**
     * Y offset of the card whose Vote button was pressed. onPostExecute scrolls there 1.5 seconds
     * after rebuilding the list and then resets it to 0, so plain refreshes scroll back to the
     * top.
     */
    int scrollPosition=0;

    InterstitialAd interstitialAd;

    /**
     * Set when the interstitial finishes loading and cleared when it is closed. showVoteThanks
     * shows the ad only while this is true.
     */
    boolean adLoaded = false;

    public PollsFragment() {

        // Initial query URL. refreshPolls rebuilds it before starting any load, so this value is
        // replaced before a request uses it.
        pollsUrl = AppConfig.pollsUrl + "&uniqueID=" + AppConfig.pushToken + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode;

    }

    /**
     * Activity calls this when creating the fragment. The view has not yet been created.
     * (We must call super)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either branch yields the host activity's context, which later calls use for views,
        // resources, drawables and network checks.
        if (Build.VERSION.SDK_INT >= 23) {
            context = getContext();
        } else {
            context = getActivity();
        }

        getArguments();


    }


    /**
     * Apply a theme to widgets in this fragment.
     */
    @SuppressWarnings("deprecation")
    public void updateTheme(boolean firstRun) {

        // Toolbar and button colors follow AppConfig.nightMode. This reads toolbar and
        // createPollButton, so it must run after onViewCreated has found them.
        if (AppConfig.nightMode) {
            toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.darkthemesub));
            createPollButton.setTextColor(Color.LTGRAY);
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            createPollButton.setTextColor(ContextCompat.getColor(context, R.color.bar));
        }

        // On the first run, called from onActivityCreated, the swipe colors are already set and a
        // load has just started. Only later theme changes recolor the spinner and reload the list,
        // which redraws the cards in the new colors.
        if (!firstRun) {

            if (AppConfig.nightMode) {

                swipeRefreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
            } else {
                swipeRefreshLayout.setColorSchemeColors(AppConfig.primaryColor);
            }

            refreshPolls();

        }

    }


    /**
     * Inflates the fragment's layout.
     * <p>
     * (We must call super)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // we must inflate a view manually
        View poll = inflater.inflate(R.layout.fragment_polls,
                container, false);

        // Inflated without attaching to container, because the fragment system attaches the
        // returned view itself.
        return poll;
    }





    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Container that LoadPollsTask empties and refills with one view per entry.
        pollsMasterLayout = (LinearLayout) view.findViewById(R.id.pollsmasterlayout);


        toolbar = (LinearLayout) view.findViewById(R.id.pollstoolbar);

        createPollButton = (Button) view.findViewById(R.id.createyourpoll);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.mSwipeRefreshLayout);

        // Scrolled by onPostExecute to restore scrollPosition after a reload.
        scrollView = (ScrollView) view.findViewById(R.id.pollscroll);

    }

    /**
     * Activity calls this for each fragment it creates. By now the parent
     * activity exists, so listeners, polls and ads are set up here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // ------------- toolbar

        if (createPollButton != null) {
            // FragmentPolls_Suggest opens only when a network is available, and
            // AppConfig.enableFeatureCl is cleared before it starts. When offline, only a toast
            // appears.
            createPollButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent;
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        intent = new Intent(getActivity(), FragmentPolls_Suggest.class);
                        AppConfig.enableFeatureCl = false;
                        context.startActivity(intent);

                    } else {
                        AppUtils.showShortToast("Please go online to suggest a poll", getActivity());

                    }
                }
            });

        }


        // Set here because updateTheme(true) further down skips the swipe colors on its first run.
        if (AppConfig.nightMode) {

            swipeRefreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
        } else {
            swipeRefreshLayout.setColorSchemeColors(AppConfig.primaryColor);
        }

        // A pull gesture goes through refreshPolls, so it has no effect while a load is already
        // running.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPolls();
            }
        });

        // If decoding the icon runs out of memory, downloadIcon stays null and link rows are drawn
        // without an icon.
        try {
            downloadIcon = ContextCompat.getDrawable(context, R.drawable.ic_file_download_right);
        } catch (OutOfMemoryError ome) {
            downloadIcon = null;
        }

        // Starts the first load before updateTheme(true). Passing true keeps updateTheme from
        // calling refreshPolls again, a call the loading flag would block anyway.
        refreshPolls();

        updateTheme(true);


        //Initial interstitial ad
        interstitialAd = new InterstitialAd(context);
        // The interstitial is created once each time the activity is created. The listener below
        // keeps one ad loaded for showVoteThanks.
        interstitialAd.setAdUnitId(AppConfig.interstitialAdUnitId);



        AdRequest adRequest;
        // loadState 1 selects the request with the npa extra, and any other value builds a default
        // request. onAdClosed repeats the same choice for the next ad.
        if (AppConfig.loadState == 1) {
            //Non-personalized ads will load
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            //Personalized ads will load
            adRequest = new AdRequest.Builder().build();
        }

        interstitialAd.loadAd(adRequest);




        // onAdLoaded sets adLoaded, which showVoteThanks checks before showing anything.
        // onAdClosed clears it and requests a new ad, so a later vote can show one.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                adLoaded=true;
            }
            //load the next ad once this one is closed
            @Override
            public void onAdClosed() {


                // Cleared before the new request, so showVoteThanks does not try to show an ad
                // until the next one has loaded.
                adLoaded=false;

                AdRequest adRequest;
                if (AppConfig.loadState == 1) {
                    //Non-personalized ads will load
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");

                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                } else {
                    //Personalized ads will load
                    adRequest = new AdRequest.Builder().build();
                }

                interstitialAd.loadAd(adRequest);

            }

        });




    }

    /**
     * Fails at attach time when the host lacks OnNotifyCountersListener, because onPostExecute
     * calls countersListener.refreshCounters after every completed load without checking it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // confirm activity supports our listener interface
        if (!(context instanceof OnNotifyCountersListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnNotifyCountersListener");
        }

        // cache a reference to the activity as the listener
        countersListener = (OnNotifyCountersListener) context;


    }

    /**
     * Implemented by the host activity. refreshCounters is called once at the end of each
     * completed poll load.
     */
    public interface OnNotifyCountersListener {

        void refreshCounters();

    }


    /**
     * context is null before onCreate and after onDestroy, so visibility changes in those windows
     * start nothing. refreshPolls also checks isAdded and loading itself.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {

        if (visible && context != null) {

            // Reload polls when the fragment becomes visible, unless already loading or the count is "0"
            if (!loading && !AppConfig.unreadCountB.equals("0")) {
                refreshPolls();
            }

        }



        super.setMenuVisibility(visible);
    }


    /**
     * refresh polls
     *
     * @return true
     */
    public boolean refreshPolls() {

        // Rebuilt on each call, so the query always uses the current token, language and version
        // values from AppConfig.
        pollsUrl = AppConfig.pollsUrl + "&uniqueID=" + AppConfig.pushToken + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode;

        // Only one load runs at a time. loading is set here synchronously, before any task exists,
        // so a second call during a load or during the 3-second delay skips straight to the title
        // update.
        if (isAdded() && context != null && !loading) {

            loading = true;

            // The button text is chosen by languageCode, and any code other than "en" gets the
            // non-English text.
            if (AppConfig.languageCode.equals("en")) {
                createPollButton.setText("Suggest your own poll");
            } else {
                createPollButton.setText("Προτείνετε τη δική σας δημοσκόπηση");
            }

            // When featureNote is still empty, loading waits 3 seconds, presumably so config can
            // arrive first. That delayed Runnable checks isAdded again and does nothing once the
            // fragment has detached.
            if (!AppConfig.featureNote.equals("")) {

                loadTask = new LoadPollsTask(context);
                loadTask.execute();
            } else {

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (isAdded() == false || context == null) {
                            loading = false;
                            return;
                        }
                        loadTask = new LoadPollsTask(context);
                        loadTask.execute();


                    }
                }, 3000);


            }

        }

        // Runs even when no load was started, so the activity title reflects the current network
        // state. The isAdded checks guard getActivity, which returns null once the fragment is
        // detached.
        if (AppUtils.isNetworkAvailable(context)) {
            if (isAdded()) {
                getActivity().setTitle(getResources().getString(R.string.app_name));
            }

        } else {
            if (isAdded()) {
                getActivity().setTitle(getResources().getString(R.string.app_name) + " (offline)");
            }
        }

        // Always returns true, whether or not a load was started.
        return true;
    }


    /** Task to load polls */
    private class LoadPollsTask extends AsyncTask<Void, Void, Void> {





        /** Application context. */
        private Context context;
        /**
         * Vote button padding in pixels. It stays at 20 when dpToPx throws, otherwise it becomes 8
         * dp converted for the screen.
         */
        int padding=20;

        /**
         * Each task runs one fetch, parse and render cycle. onPreExecute clears the list and
         * starts the spinner, doInBackground fills pollItems off the UI thread, and onPostExecute
         * builds the views, reports errors and resets loading. The task reads and writes the
         * fragment's fields directly and keeps its own copy of the context.
         */
        public LoadPollsTask(Context context) {
            this.context = context;
        }


        // Can use UI thread here
        @Override
        protected void onPreExecute() {

            // Already set by refreshPolls. Setting it again here keeps the flag true however the
            // task was started.
            loading = true;

            // Old cards are removed before the fetch, so the list stays empty while the request
            // runs.
            pollsMasterLayout.removeAllViews();

            // The spinner is switched on through post, after work already queued on the UI thread.
            // onPostExecute switches it off the same way.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });


            try {
                padding = AppUtils.dpToPx(8, context);

            } catch (Exception e) {
            }



        }

        @Override
        protected Void doInBackground(Void... params) {



            // A fresh list on each run, so a failed load leaves no entries and onPostExecute draws
            // nothing.
            pollItems = new ArrayList<WallPost>();

            JSONObject json = null;
            ApiClient apiClient = null;
            apiClient = new ApiClient();

            try {
                errorCode=0;
                // When online, the server reply is written to pollsCacheFile, and a null reply
                // falls back to the cache with errorCode 2. When offline, the cache is read and
                // errorCode stays 0, so no error toast appears.
                if (AppUtils.isNetworkAvailable(context)) {
                    json = apiClient.requestUserData(pollsUrl, AppConfig.teamCode);


                    if (json!= null) {
                        apiClient.saveToFile(json.toString(), context, AppConfig.pollsCacheFile);
                    } else {
                        json = apiClient.loadFromFile(context, AppConfig.pollsCacheFile);
                        errorCode = 2;
                    }


                } else {
                    json = apiClient.loadFromFile(context, AppConfig.pollsCacheFile);
                }

            } catch (Exception e) {
                // An exception leaves json as it was when thrown. If the server had already
                // answered, that JSON is still parsed below, and errorCode 1 only adds a toast.
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                errorCode = 1;
            }


            // No server reply and no readable cache, so pollItems stays empty.
            if (json == null) {
                return null;

            }

            try {


                // Each element needs type, id, voted, title, sby, purlt and purl strings and a
                // questions array. A missing key throws JSONException, which ends the loop:
                // entries before the bad one are kept and the rest are dropped.
                polls = json.getJSONArray("polls");

                for (int i = 0; i < polls.length(); i++) {

                    JSONObject a = polls.getJSONObject(i);

                    String type = a.getString("type");
                    String id = a.getString("id");

                    String voted = a.getString("voted");
                    String title = a.getString("title");
                    String sby = a.getString("sby");
                    String purlt = a.getString("purlt");
                    String purl = a.getString("purl");

                    JSONArray questions = a.getJSONArray("questions");

                    // The constructor takes type, title, id, voted, questions, sby, purlt, purl,
                    // which is not the order in which the keys are read above.
                    pollItems.add(new WallPost(type, title, id, voted, questions, sby, purlt, purl));

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            return null;
        }


        @Override
        protected void onPostExecute(Void v) {

            // Cleared first, so onDestroy does not try to cancel a task that has already finished.
            loadTask = null;




            // Any exception while building views, such as a non-numeric qid or vote count, stops
            // the remaining entries. The code after this block still runs, so it shows toasts,
            // notifies the host, resets loading and stops the spinner.
            try {

                if (pollItems != null) {

                    JSONObject p = null;



                    for (int i = 0; i < pollItems.size(); i++) {

                        // Each entry goes through three separate type checks. "poll" builds a
                        // card, "label" a grey text line and "nativead" a hidden ad container; any
                        // other type value adds nothing.
                        WallPost pollpost = pollItems.get(i);

                        // create a layout to contain everything in.
                        if (pollpost.type.equals("poll")) {


                            // Card container. In night mode it uses the flat card color; otherwise
                            // the white color is replaced by the panelborder background resource.
                            LinearLayout ll = new LinearLayout(context);
                            ll.setOrientation(LinearLayout.VERTICAL);
                            if (AppConfig.nightMode) {
                                ll.setBackgroundColor(AppConfig.cardBackgroundColor);

                            } else {
                                ll.setBackgroundColor(Color.WHITE);
                                ll.setBackgroundResource(R.drawable.panelborder);
                            }


                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // The margins and padding set here are raw pixels, not dp.
                            layoutParams.setMargins(8, 10, 8, 8);
                            ll.setPadding(8, 2, 8, 8);
                            ll.setLayoutParams(layoutParams);

                            //----------- question
                            TextView tv = new TextView(context);
                            tv.setText(pollpost.title);
                            tv.setTextSize(14);
                            tv.setTypeface(Typeface.DEFAULT_BOLD);
                            if (AppConfig.nightMode) {
                                try {
                                    tv.setTextColor(Color.WHITE);
                                } catch (Exception e) {
                                    tv.setTextColor(Color.DKGRAY);
                                }
                                tv.setBackgroundColor(AppConfig.cardBackgroundColor);
                            } else {
                                try {
                                    tv.setTextColor(AppConfig.mainTextColor);
                                } catch (Exception e) {
                                    tv.setTextColor(Color.DKGRAY);
                                }
                                tv.setBackgroundColor(Color.WHITE);
                            }




                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams2.setMargins(4, 4, 4, 8);
                            tv.setPadding(10, 4, 2, 2);
                            tv.setLayoutParams(layoutParams2);


                            ll.addView(tv);


                            // The sby row appears only when the field is non-empty, and its text
                            // uses dividerColor in both themes.
                            if (!pollpost.sby.equals("")) {


                                //----------- submitted by
                                TextView sbyv = new TextView(context);
                                sbyv.setText(pollpost.sby);
                                sbyv.setTextSize(11);
                                sbyv.setTextColor(AppConfig.dividerColor);
                                if (AppConfig.nightMode) {
                                    sbyv.setBackgroundColor(AppConfig.cardBackgroundColor);
                                } else {
                                    sbyv.setBackgroundColor(Color.WHITE);
                                }

                                LinearLayout.LayoutParams layoutParamsSBY = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParamsSBY.setMargins(4, 0, 4, 10);
                                sbyv.setPadding(10, 0, 2, 2);
                                sbyv.setLayoutParams(layoutParamsSBY);


                                ll.addView(sbyv);


                            }


                            // The link row appears when purl is non-empty, with purlt as its
                            // label. Tapping it opens purl with ACTION_VIEW.
                            if (!pollpost.purl.equals("")) {


                                //----------- poll url
                                TextView purln = new TextView(context);
                                purln.setText(pollpost.purlt);
                                purln.setTextSize(14);
                                try {
                                    purln.setTextColor(AppConfig.mainTextColor);
                                } catch (Exception e) {
                                    purln.setTextColor(Color.DKGRAY);
                                }
                                // The background is white in both themes.
                                purln.setBackgroundColor(Color.WHITE);

                                LinearLayout.LayoutParams layoutParamsURL = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParamsURL.setMargins(4, 0, 4, 10);
                                purln.setPadding(10, 0, 2, 2);
                                purln.setLayoutParams(layoutParamsURL);




                                    // downloadIcon is null when it failed to load, and the row
                                    // then has no icon.
                                    if (downloadIcon != null) {
                                        purln.setCompoundDrawablesWithIntrinsicBounds(downloadIcon, null, null, null);
                                    }

                                final WallPost pollpost1 = pollpost;
                                purln.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // resolveActivity returns null when no installed app can
                                        // handle the URI, and the tap then does nothing instead of
                                        // throwing.
                                        if (pollpost1.purl.length() > 0) {
                                            Uri url = Uri.parse(pollpost1.purl);
                                            Intent downloadIntent = new Intent(Intent.ACTION_VIEW, url);
                                            // Verify that the intent will resolve to an activity
                                            if (downloadIntent.resolveActivity(context.getPackageManager()) != null) {

                                                context.startActivity(downloadIntent);


                                            }
                                        }

                                    }
                                });
                                ll.addView(purln);

                            }


                            //----------- questions


                            if (pollpost.voted.equals("0")) {


                                // When voted is "0", the card shows radio answers and a Vote
                                // button; any other value shows results instead. There is one
                                // RadioGroup per card, so each poll keeps its own single
                                // selection, and the vote listener reads it through this final
                                // reference.
                                final RadioGroup rg=new RadioGroup(context);

                                // dynamically create the radio buttons and add them to the radio group.
                                for (int iq = 0; iq < pollpost.questions.length(); iq++) {



                                    p = pollpost.questions.getJSONObject(iq);


                                    RadioButton ansVoteButton = new RadioButton(context);



                                    // Each radio button's id is the answer's qid plus 50000, and
                                    // the vote listener subtracts 50000 again. For example, qid
                                    // "7" gives id 50007 and sends "7". A non-numeric qid throws
                                    // and stops rendering.
                                    ansVoteButton.setId(Integer.parseInt(p.getString("qid")) + 50000);

                                    // In night mode the radio circle is tinted light grey when
                                    // unchecked and lightTextColor when checked.
                                    if (AppConfig.nightMode) {
                                        ColorStateList colorStates = new ColorStateList(
                                                new int[][]{
                                                        new int[]{-android.R.attr.state_checked},
                                                        new int[]{ android.R.attr.state_checked}
                                                },
                                                new int[]{
                                                        Color.LTGRAY,  //Unchecked
                                                        AppConfig.lightTextColor  //Checked
                                                }
                                        );
                                        CompoundButtonCompat.setButtonTintList(ansVoteButton, colorStates);
                                    }
                                    if (AppConfig.nightMode) {
                                        ansVoteButton.setTextColor(Color.WHITE);
                                    } else {
                                        ansVoteButton.setTextColor(Color.DKGRAY);
                                    }
                                    ansVoteButton.setTextSize(15);
                                    ansVoteButton.setText(p.getString("q"));

                                    rg.addView(ansVoteButton);



                                }
                                // add to ll
                                ll.addView(rg);


                                // Add a vote button
                                Button btn_vote = Build.VERSION.SDK_INT >= 21 ? new Button(context, null, 0, R.style.Button2) : new Button(context, null, R.style.Button2);

                                // btn_vote is built with the four-argument constructor from API
                                // 21, where it exists. Older versions pass R.style.Button2 in the
                                // attribute slot. Either way, the background is replaced here
                                // according to the theme.
                                if (AppConfig.nightMode) {
                                    btn_vote.setBackgroundResource(R.drawable.oval_button_outline_dark_mode);
                                } else {
                                    btn_vote.setBackgroundResource(R.drawable.oval_button_dark);
                                }
                                btn_vote.setText((AppConfig.languageCode.equals("en") ? "Vote" : "Ψήφισε"));
                                btn_vote.setTextColor(Color.WHITE);

                                LinearLayout.LayoutParams layoutParamsBTN = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParamsBTN.setMargins(8, 18, 8, 8);
                                // padding was computed in onPreExecute, either 8 dp or 20 px.
                                btn_vote.setPadding(padding, padding, padding, padding);

                                btn_vote.setLayoutParams(layoutParamsBTN);


                                // Final copies let the click listener reach this card and this
                                // poll after the loop has moved on.
                                final LinearLayout pollLayout = ll;
                                final WallPost votedPoll = pollpost;
                                btn_vote.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {




                                        // getCheckedRadioButtonId returns -1 when nothing in the
                                        // group is selected.
                                        if (rg.getCheckedRadioButtonId() == -1) {
                                            //no radio buttons are checked

                                            AppUtils.showShortToast("Please select your answer", context);

                                        } else {
                                            // one of the radio buttons is checked


                                            if (AppUtils.isNetworkAvailable(context)) {


                                                // View.getY exists from API 11. It gives the card's
                                                // offset inside its parent, which is saved so the
                                                // list can scroll back to this card after the
                                                // post-vote reload.
                                                if (Build.VERSION.SDK_INT > 10) {

                                                    try {


                                                        scrollPosition=(int)pollLayout.getY();


                                                    } catch (Exception e) {

                                                    }

                                                }


                                                // Sends the qid (the checked id minus 50000) and the
                                                // poll id. VoteTask reloads the list when the server
                                                // answers "ok".
                                                new VoteTask(context).execute("" + (rg.getCheckedRadioButtonId() - 50000), votedPoll.id);
                                            } else {

                                                // The offline message resource is chosen by
                                                // languageCode.
                                                if (AppConfig.languageCode.equals("en")) {
                                                    AppUtils.showShortToast(getResources().getString(R.string.voteoff_en), getActivity());
                                                } else {
                                                    AppUtils.showShortToast(getResources().getString(R.string.voteoff_gr), getActivity());
                                                }
                                            }

                                        }


                                    }
                                });

                                ll.addView(btn_vote);




                                } else {



                                    // Results view: each answer gets a text line followed by a
                                    // progress bar.
                                    for (int iq = 0; iq < pollpost.questions.length(); iq++) {


                                        p = pollpost.questions.getJSONObject(iq);

                                        // all and votes arrive as strings, and percent is votes as
                                        // a share of all. For example, 3 votes of 12 gives 25.0,
                                        // shown as "(25%/3)" after the answer text.
                                        int all = Integer.parseInt(p.getString("all"));
                                        int votes = Integer.parseInt(p.getString("votes"));
                                        double percent = (votes * 100.0) / all;

                                        String q = p.getString("q");

                                        TextView tv1 = new TextView(context);
                                        // The flags overload of Html.fromHtml exists from API 24;
                                        // older versions use the one-argument form.
                                        if (Build.VERSION.SDK_INT >= 24) {
                                            tv1.setText(Html.fromHtml(q + " <font color=#acacac>(" + Math.round(percent) + "%" + "/" + votes + ")</font>", Html.FROM_HTML_MODE_LEGACY));
                                        } else {
                                            tv1.setText(Html.fromHtml(q + " <font color=#acacac>(" + Math.round(percent) + "%" + "/" + votes + ")</font>"));
                                        }
                                        tv1.setTextSize(14);

                                        if (AppConfig.nightMode) {
                                            tv1.setTextColor(Color.WHITE);
                                            tv1.setBackgroundColor(AppConfig.cardBackgroundColor);
                                        } else {

                                            try {
                                                tv1.setTextColor(AppConfig.mainTextColor);
                                            } catch (Exception e) {
                                                tv1.setTextColor(Color.DKGRAY);
                                            }

                                            tv1.setBackgroundColor(Color.WHITE);

                                        }



                                        LinearLayout.LayoutParams layoutParamsV = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        layoutParamsV.setMargins(4, 4, 4, 0);
                                        tv1.setPadding(10, 4, 2, 2);
                                        tv1.setLayoutParams(layoutParamsV);

                                        ll.addView(tv1);

                                        // Horizontal bar sized by the counts: max is all and
                                        // progress is votes, so 3 of 12 fills a quarter. Its
                                        // height is 30 px.
                                        ProgressBar pBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);

                                        LinearLayout.LayoutParams layoutParamsP = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.FILL_PARENT, 30);
                                        layoutParamsP.setMargins(8, 8, 8, 8);
                                        pBar.setLayoutParams(layoutParamsP);
                                        pBar.setMinimumHeight(2);
                                        pBar.setHorizontalScrollBarEnabled(true);
                                        pBar.setBackgroundColor(0);

                                        pBar.setBackgroundResource(R.drawable.panelborder);
                                        if (AppConfig.nightMode) {
                                            pBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.pollprogress_dark_mode));
                                        } else {
                                            pBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.pollprogress));
                                        }
                                        pBar.setMax(all);
                                        pBar.setProgress(votes);

                                        ll.addView(pBar);

                                    }

                                }



                            // The finished card is added only for type "poll", and cards appear in
                            // the order of the response.
                            pollsMasterLayout.addView(ll);

                        }


                        // Labels are plain grey text lines added straight to the list, with no
                        // card around them.
                        if (pollpost.type.equals("label")) {

                            TextView tvo = new TextView(context);
                            tvo.setText(pollpost.title);

                            int sum=5;
                            int sumRight=4;

                            tvo.setTextColor(Color.GRAY);

                            // Top, right and bottom padding are 5 scaled by
                            // AppUtils.scaleByDensity, and the left side adds 4 more pixels.
                            int iOver = (int) (AppUtils.scaleByDensity(sum, context));
                            tvo.setPadding(iOver + sumRight, iOver, iOver, iOver);

                            pollsMasterLayout.addView(tvo);
                        }

                        if (pollpost.type.equals("nativead")) {

                            // Native ads are skipped when loadState is below 0.
                            if (AppConfig.loadState > -1) {


                                try {


                                    // For these entries, title holds the placement id passed to
                                    // NativeBannerAd. An empty title adds nothing.
                                    if (!pollpost.title.equals("")) {

                                        final LayoutInflater inflater = LayoutInflater.from(context);


                                        // The container is added as GONE, so a failed or slow ad
                                        // leaves no gap in the list; onAdLoaded makes it visible.
                                        final View adView= inflater.inflate(R.layout.fb_native_ad_banner, null, false);
                                        if (AppConfig.nightMode) {
                                            adView.setBackgroundColor(AppConfig.cardBackgroundColor);
                                        } else {
                                            adView.setBackgroundResource(R.drawable.panelborder);
                                        }

                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        layoutParams.setMargins(8, 10, 8, 8);

                                        adView.setLayoutParams(layoutParams);

                                        adView.setVisibility(View.GONE);

                                        pollsMasterLayout.addView(adView);

                                        final NativeAdLayout nativeAdLayout = (NativeAdLayout) adView.findViewById(R.id.native_banner_ad_container);



                                        final NativeBannerAd ad = new NativeBannerAd(context, pollpost.title);

                                        ad.setAdListener(new NativeAdListener() {


                                            @Override
                                            public void onMediaDownloaded(com.facebook.ads.Ad ad) {
                                                // Native ad finished downloading all assets
                                                Log.e("fbnativead", "Native ad finished downloading all assets.");
                                            }

                                            @Override
                                            public void onError(Ad ad, AdError adError) {
                                                // Native ad failed to load
                                                Log.e("fbnativead", "Native ad failed to load: " + adError.getErrorMessage());
                                            }

                                            // ad is the final local from this loop pass, so each
                                            // listener fills only the container created for its
                                            // own entry.
                                            @Override
                                            public void onAdLoaded(Ad ad1) {


                                                // Native ad is loaded and ready to be displayed
                                                // Ignore callbacks for an ad other than the one requested here




                                                    if (ad == null || ad != ad1) {
                                                        return;
                                                    }
                                                    // Unregister last ad
                                                    ad.unregisterView();

                                                    // Inflate the Ad view and add it into the ad container.
                                                    LinearLayout adViewN = (LinearLayout) inflater.inflate(R.layout.fb_native_ad_banner_layout, nativeAdLayout, false);
                                                    // The banner layout is inflated into nativeAdLayout,
                                                    // then filled in from the ad's metadata below.
                                                    nativeAdLayout.addView(adViewN);

                                                    // Add the AdChoices icon
                                                    RelativeLayout adChoicesContainer = (RelativeLayout) adViewN.findViewById(R.id.ad_choices_container);
                                                    AdOptionsView adOptionsView = new AdOptionsView(context, ad, nativeAdLayout);
                                                    adChoicesContainer.removeAllViews();
                                                    adChoicesContainer.addView(adOptionsView, 0);

                                                    // Create native UI using the ad metadata.
                                                    TextView nativeAdTitle = (TextView) adViewN.findViewById(R.id.native_ad_title);


                                                    // Title color is white in night mode, primaryColor
                                                    // on a light theme, and dark grey when isDarkTheme
                                                    // is set.
                                                    if (AppConfig.nightMode) {
                                                        nativeAdTitle.setTextColor(Color.WHITE);
                                                    } else {
                                                        if (!AppConfig.isDarkTheme) {
                                                            nativeAdTitle.setTextColor(AppConfig.primaryColor);
                                                        } else {
                                                            nativeAdTitle.setTextColor(Color.DKGRAY);
                                                        }
                                                    }

                                                    TextView nativeAdSocialContext = (TextView) adViewN.findViewById(R.id.native_ad_social_context);
                                                    TextView sponsoredLabel = (TextView) adViewN.findViewById(R.id.native_ad_sponsored_label);

                                                    MediaView nativeAdIconView = (MediaView) adViewN.findViewById(R.id.native_icon_view);
                                                    Button nativeAdCallToAction = (Button) adViewN.findViewById(R.id.native_ad_call_to_action);
                                                    nativeAdCallToAction.setText(ad.getAdCallToAction());
                                                    // INVISIBLE rather than GONE keeps the button's
                                                    // space in the layout when the ad has no call to
                                                    // action.
                                                    nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

                                                    // Set the Text.
                                                    nativeAdTitle.setText(ad.getAdvertiserName());
                                                    nativeAdSocialContext.setText(ad.getAdSocialContext());
                                                    sponsoredLabel.setText(ad.getSponsoredTranslation());

                                                    if (AppConfig.nightMode) {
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
                                                    // Only the title and the call-to-action button are
                                                    // registered as clickable. The icon goes in the
                                                    // MediaView slot.
                                                    ad.registerViewForInteraction(
                                                            adViewN,
                                                            nativeAdIconView,
                                                            clickableViews);


                                                // The container is shown only after its content has
                                                // been filled in.
                                                adView.setVisibility(View.VISIBLE);


                                                }

                                            @Override
                                            public void onAdClicked(Ad ad) {
                                                Log.d("fbnativead", "Native ad clicked!");
                                            }

                                            @Override
                                            public void onLoggingImpression(Ad ad) {
                                                // Native ad impression
                                                Log.d("fbnativead", "Native ad impression logged!");
                                            }




                                        });

                                        // Request an ad
                                        ad.loadAd();

                                    }

                                } catch (Exception e1) {
                                    // Ad setup failures, including running out of memory, are
                                    // swallowed so the remaining entries still render.
                                    Log.d("tagfdg", e1.toString());
                                } catch (OutOfMemoryError ome) {

                                }

                            }

                        }

                    }


                    }
            } catch (Exception e) {

            }



            // Codes 1 and 2 each get their own toast. Code 0 shows none, which includes loading
            // from the cache while offline.
            if (errorCode == 1) {

                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
            if (errorCode == 2) {

                AppUtils.showShortToast("Error retrieving poll data. Check your internet connection and click refresh to try again", context);
            }


            // Called after each completed load, even when nothing was drawn.
            countersListener.refreshCounters();


            // Reset here, or in the detached delayed-start case, so that the next refreshPolls can
            // start a load.
            loading = false;

            // Refresh done
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });


            // After 1.5 seconds the list scrolls to scrollPosition, which is the voted card's
            // offset or 0. It is then reset so the next plain refresh returns to the top.
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    scrollView.scrollTo(0, scrollPosition);
                    scrollPosition=0;


                }
            }, 1500);


        }
    }

    /**
     * Posts one vote on a background thread, with the answer qid and poll id as parameters in that
     * order. The outcome travels through the shared voteResult field, not the task result, which
     * is always null.
     */
    private class VoteTask extends AsyncTask<String, Integer, String> {
         private Context context;


        public VoteTask(Context context) {
            this.context = context;

        }


        @Override
        protected String doInBackground(String... params) {

            // params[0] is the selection and params[1] the poll id, matching the execute call in
            // the Vote button listener.
            sendVote(params[0], params[1]);

            return null;
        }

        public void sendVote(String selection, String pollId) {

            HttpURLConnection conn = null;
            String data = "";

            // Form body for the POST. Only uid is URL-encoded; pid, qid and the other AppConfig
            // values are inserted as they are.
            try {
                //Connect
                data = "pid=" + pollId + "&qid=" + selection + "&key=" + AppConfig.apiKey + "&os=android" + "&deviceid=" + AppConfig.hashedDeviceId + "&vcode=" + AppConfig.versionCode + "&uid=" + URLEncoder.encode(String.valueOf(AppConfig.userId), "UTF-8");




                conn = (HttpURLConnection) new URL(AppConfig.pollsAnswerUrl).openConnection();

                    // Waits up to 14 s to connect and 10 s for each read. A timeout raises
                    // SocketTimeoutException, which is handled below.
                    conn.setConnectTimeout(14000);
                    conn.setReadTimeout(10000);


                //POST
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                // Sends AppConfig.teamCode in the Team-Selector request header.
                conn.setRequestProperty("Team-Selector", AppConfig.teamCode);

                // The declared length must equal the bytes written below. Both use data.getBytes()
                // with the same default charset, so they match.
                conn.setFixedLengthStreamingMode(data.getBytes().length);

                //Mime types
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");


                //Write data
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());

                        os.write(data.getBytes());

                        os.flush();
                        os.close();



                        // The whole response body becomes voteResult, and only an exact "ok"
                        // counts as success.
                        BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
                        voteResult=HttpUtil.readStream(is);


                    } catch (MalformedURLException e) {
                        // Any failure sets voteResult to "err" and cancels the task. A cancelled
                        // AsyncTask skips onPostExecute, so onCancelled shows the error toast
                        // through handleVoteResult instead.
                        voteResult = "err";

                        cancel(true);
                    } catch (SocketTimeoutException e) {
                        voteResult = "err";

                        cancel(true);
                    } catch (IOException e) {
                        voteResult = "err";

                        cancel(true);
                    } finally {
                        // disconnect runs after success and failure alike; conn is null only when
                        // openConnection was never reached.
                        if (conn != null) {

                            conn.disconnect();

                        }
                    }


        }



        /**
         * Empty hook. onProgressUpdate forwards to it, but this task never calls publishProgress.
         */
        protected void reportProgress(Integer... progress) {

        }

        /**
         * The result argument is null on both paths, so the method reads voteResult instead. On
         * success it shows thanks and reloads, and the voted card then shows results instead of
         * buttons.
         */
        protected void handleVoteResult(String result) {


            if (voteResult.equals("ok")) {
                showVoteThanks(context);
                // The reload goes through refreshPolls, so it is skipped if a load is already
                // running or context has been cleared.
                refreshPolls();
            } else {

                AppUtils.showShortToast("Error voting. Please try again", context);

            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }


        @Override
        protected void onPostExecute(String result) {
            handleVoteResult(result);
        }

        @Override
        protected void onCancelled(String result) {
            handleVoteResult(result);
        }

    }



    /**
     * Shows a thanks toast. When randomBetween(1, 2) returns 2, it also tries to show the
     * interstitial one second later, but only if adLoaded is true at that moment.
     */
    private void showVoteThanks(Context context ) {
        int min = 1;
        int max =2;

        int selection = AppUtils.randomBetween(min, max);
        if(selection == 2) {

            AppUtils.showShortToast("Thank you for voting! Showing ad...", context);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (adLoaded) {
                        if (interstitialAd != null) {
                            interstitialAd.show();
                        }
                    }
                }
            }, 1000);
        } else{
            AppUtils.showShortToast("Thank you for voting!", context);
        }

    }
    /**
     * A running load is cancelled, so its onPostExecute does not run. Clearing context makes later
     * refreshPolls and setMenuVisibility calls do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {

            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;
            context = null;


        } catch (Exception e) {


        }
    }



}
