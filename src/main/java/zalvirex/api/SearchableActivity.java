/*
 * Shows search results for a query taken from the launching intent, either the "query" extra or an
 * ACTION_SEARCH intent. The query is URL-encoded into searchUrl, and SearchTask fetches that URL
 * through ApiClient on a background thread. It parses the "links" array into ProductInfo items and
 * hands a LinkItemAdapter to the RecyclerView on the UI thread. Tapping a row records the link in
 * AppConfig.userPrefs and dispatches it through openLink by its type code. The activity also
 * drives a banner placement through the lifecycle callbacks and, at random, an interstitial. The
 * fields searchUrl, loadStatus, links and lastDate are written by the task and read by the
 * activity.
 */
package zalvirex.api;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends AppCompatActivity {
    TextView searchingIndicator;
    Context context;
    private RecyclerView resultsView;
    private SearchTask searchTask;

    int pageNumber = 0;
    String query = "";
    String mode = "1";
    /**
     * Date of the first result whose type is "1" or "2"; SearchTask.onPreExecute clears it before
     * each search, so it never carries over from an earlier search.
     */
    String lastDate = "";
    /**
     * Starts without an squery parameter; onCreate and loadLinks rebuild it with "&squery=" once a
     * non-empty query is known.
     */
    private String searchUrl = AppConfig.searchUrl + "&tzone=" + AppConfig.userAgent + "&lang=" + AppConfig.languageCode;
    GoAheadAdBPlacement adPlacement;
    JSONArray links = null;
    /**
     * Outcome of the last fetch: 0 when nothing failed (including the offline case, where no
     * request is made), 1 when the request threw, and 2 when the client returned null. Only 1
     * produces a toast in showResults.
     */
    private int loadStatus = 0;
    private InterstitialAd interstitialAd;
    boolean pendingReload = false;
    boolean resultsLoaded = false;
    TextView queryLabel = null;


    /**
     * Requires interstitialAd to be non-null; in this class it is called only from the listener
     * attached right after the ad is created.
     */
    public void showInterstitial() {
        // Show the ad if it's ready
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }


    /**
     * Both bounds are inclusive: for (1, 20), nextInt(20) yields 0..19 and adding 1 gives 1..20.
     */
    public static int randomInRange(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchactivity);
        AppConfig.enableFeatureCl = false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }
        if (AppConfig.nightMode) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(AppConfig.backgroundDarkColor));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(AppConfig.backgroundDarkColor);
            }
        }

        AppConfig.enableFeatureCi = true;

        // about one time in twenty an interstitial is loaded and shown
        int randNumber = randomInRange(1, 20);
        // A match on the single value 10 out of 1..20 happens with probability 1/20; when it
        // misses, interstitialAd stays null.
        if (randNumber == 10) {
            interstitialAd = new InterstitialAd(SearchableActivity.this);
            interstitialAd.setAdUnitId(AppConfig.interstitialAdUnitId);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Shows the interstitial as soon as it finishes loading, instead of waiting
                    // for a later user action.
                    showInterstitial();
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }

        showAd(AppConfig.appType);

        searchingIndicator = (TextView) findViewById(R.id.searchingindicator);

        queryLabel = (TextView) findViewById(R.id.searchtextfor);

        // The extras path and the ACTION_SEARCH path below both set query, the label and
        // searchUrl; when both apply, the ACTION_SEARCH values win because they are written last.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String queryBund = bundle.getString("query");
            if (queryBund.length() > 0) {
                try {
                    // htmlEncode escapes the user's text, so characters such as < or & are shown
                    // literally inside the bold tag rather than being parsed as markup.
                    queryLabel.setText(Html.fromHtml("Search results for: <b>" + TextUtils.htmlEncode(queryBund) + "</b>"));
                    // Form-encodes the query for the URL, for example "red shoes" becomes
                    // "red+shoes"; loadLinks later reuses this encoded value as is.
                    query = URLEncoder.encode(queryBund, "UTF-8");
                    searchUrl = AppConfig.searchUrl + "&tzone=" + AppConfig.userAgent + "&squery=" + query + "&lang=" + AppConfig.languageCode;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            try {
                queryLabel.setText(Html.fromHtml("Search results for: <b>" + TextUtils.htmlEncode(intent.getStringExtra(SearchManager.QUERY)) + "</b>"));
                query = URLEncoder.encode(intent.getStringExtra(SearchManager.QUERY), "UTF-8");
                searchUrl = AppConfig.searchUrl + "&tzone=" + AppConfig.userAgent + "&squery=" + query + "&lang=" + AppConfig.languageCode;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        context = SearchableActivity.this;
        // With no query, setup stops here, so resultsView stays unset, no click listener is
        // attached and no search runs.
        if (query.equals("")) {
            return;
        }
        resultsView = (RecyclerView) findViewById(R.id.rvlinkssearch);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(context);
        resultsView.setLayoutManager(linearLayoutManager);
        resultsView.setHasFixedSize(true);


        // Handles taps on result rows; long presses are accepted but do nothing.
        resultsView.addOnItemTouchListener(new RecyclerItemTouchListener(context, resultsView, new RecyclerItemTouchListener.ItemClickCallback() {

            @Override
            public void onItemClick(View v, int pos) {
                try {
                    LinkItemAdapter currAdapter = (LinkItemAdapter) resultsView.getAdapter();
                    if (AppUtils.isNetworkAvailable(context)) {
                        ProductInfo li = currAdapter.getItem(pos);
                        // The row is marked with enabledFlag "1" or "2" depending on showBanners,
                        // and with flags 1, before it is opened.
                        if (AppConfig.showBanners) {
                            li.enabledFlag = "1";
                        } else {
                            li.enabledFlag = "2";
                        }
                        li.flags = 1;

                        if (AppConfig.userPrefs == null) {
                            AppConfig.userPrefs = new HashMap<String, String>();
                        }
                        // The link is stored with an empty value and the map is written to
                        // linksCacheFile only on its first tap, so repeat taps do not rewrite the
                        // file.
                        if (!AppConfig.userPrefs.containsKey(li.link)) {
                            AppConfig.userPrefs.put(li.link, "");
                            AppUtils.saveHashMap(AppConfig.userPrefs, context, AppConfig.linksCacheFile);
                        }

                        // The subtitle is passed as openLink's type argument, so the row's
                        // subtitle string selects which action is taken.
                        openLink(li.link, li.image, li.name, li.subtitle, li.description);

                    } else {
                        if (AppConfig.languageCode.equals("en")) {
                            AppUtils.showShortToast(getResources().getString(R.string.off_en), context);
                        } else {
                            AppUtils.showShortToast(getResources().getString(R.string.off_gr), context);
                        }
                    }
                } catch (SecurityException e) {
                    // ignored
                } catch (Exception e) {
                    Log.d("efds", e.toString());
                }
            }

            @Override
            public void onItemLongPress(View v, int pos) {
            }
        }));


        // The first argument enables the offline toast in loadLinks; the second keeps the
        // searchUrl already built above.
        loadLinks(true, false);

        if (AppConfig.nightMode) {
            queryLabel.setTextColor(Color.LTGRAY);
            queryLabel.setBackgroundColor(AppConfig.cardBackgroundColor);
            searchingIndicator.setTextColor(Color.WHITE);
            searchingIndicator.setBackgroundColor(AppConfig.cardBackgroundColor);
            resultsView.setBackgroundColor(AppConfig.cardBackgroundColor);
            // The divider decoration depends only on defaultBadgeCount, so it is added in both the
            // night and the day branch.
            if (AppConfig.defaultBadgeCount.equals("0")) {
                resultsView.addItemDecoration(new DarkDividerDecoration(context));
            }
        } else {
            if (AppConfig.defaultBadgeCount.equals("0")) {
                resultsView.addItemDecoration(new DarkDividerDecoration(context));
            }
        }


    }

    /**
     * Starts a SearchTask whether or not the network is up; the network check only decides the
     * feature flag, the title suffix and, when forSearch is true, the offline toast. When offline,
     * the task makes no request and ends with the error text.
     */
    public void loadLinks(boolean forSearch, boolean searchNeedsUpdate) {

        if (AppUtils.isNetworkAvailable(context)) {
            AppConfig.enableFeatureCk = false;

            // Rebuilds searchUrl from the current encoded query, for callers that changed query
            // after onCreate.
            if (searchNeedsUpdate) {
                PreferenceManager.getDefaultSharedPreferences(context);
                searchUrl = AppConfig.searchUrl + "&tzone=" + AppConfig.userAgent + "&squery=" + query + "&lang=" + AppConfig.languageCode;
            }
            setTitle(getResources().getString(R.string.app_name));

            // The task is kept in searchTask so onDestroy can cancel it while it runs.
            searchTask = new SearchTask(context);
            searchTask.execute();

        } else {
            AppConfig.enableFeatureCk = true;
            if (searchNeedsUpdate) {
                PreferenceManager.getDefaultSharedPreferences(context);
                searchUrl = AppConfig.searchUrl + "&tzone=" + AppConfig.userAgent + "&squery=" + query + "&lang=" + AppConfig.languageCode;
            }
            setTitle(getResources().getString(R.string.app_name) + " (offline)");
            if (forSearch) {
                if (AppConfig.languageCode.equals("en")) {
                    AppUtils.showShortToast(getResources().getString(R.string.offalert_en), context);
                } else {
                    AppUtils.showShortToast(getResources().getString(R.string.offalert_en), context);
                }
            }
            searchTask = new SearchTask(context);
            searchTask.execute();
        }
    }


    /**
     * Returns false only when there is no network; every type code, including unknown ones,
     * returns true. uid, extra and name are used only for type "1", while desc is the URL or
     * message for the other types.
     */
    public boolean openLink(String uid, String extra, String name, String type, String desc) {

        if (!AppUtils.isNetworkAvailable(context)) {
            if (AppConfig.languageCode.equals("en")) {
                AppUtils.showShortToast(getResources().getString(R.string.off_en), context);
            } else {
                AppUtils.showShortToast(getResources().getString(R.string.off_gr), context);
            }
            return false;
        }

        AppConfig.enableFeatureCi = true;
        // Type "1" opens ViewLink in-app with the item, pigi and title extras and a slide
        // transition.
        if (type.equals("1")) { //uid -> link
            Intent toHouseview = new Intent();
            toHouseview.setClass(context, ViewLink.class);
            toHouseview.putExtra("item", uid);
            toHouseview.putExtra("pigi", extra);
            toHouseview.putExtra("title", name);
            startActivity(toHouseview);
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_right_left);
            return true;
        }

        if (type.equals("2")) {
            Uri uri = Uri.parse(desc);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            // Launches only if some activity can handle the URI, which avoids
            // ActivityNotFoundException; otherwise the tap does nothing, yet it still returns
            // true.
            if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
                startActivity(viewIntent);
            }
            return true;
        }

        // Type "100" shows desc as an alert, and an empty desc shows nothing.
        if (type.equals("100")) {
            if (desc.length() > 0) {
                AppUtils.showAlertDialog(desc, context, false);
            }
            return true;
        }

        // Type "200" has no return of its own; it continues through the later checks, none of
        // which match, and reaches the final return true.
        if (type.equals("200")) {
            if (desc.length() > 0) {
                Uri uri = Uri.parse(desc);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(viewIntent);
                }
            }
        }

        if (type.equals("500")) {
            if (desc.length() > 0) {
                Uri uri = Uri.parse(desc);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(viewIntent);
                }
            }
            return true;
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up button closes this activity; every other item is also reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return true;
    }


    /**
     * Fetches the search JSON off the main thread and builds a LinkItemAdapter; null means no
     * response was obtained.
     */
    private class SearchTask extends AsyncTask<Void, Void, LinkItemAdapter> {

        private Context context;
        String subtitle = "Πηγή";

        /**
         * Picks the English or Greek source label from the language code when the task is created.
         */
        public SearchTask(Context passed) {
            this.context = passed;
            subtitle = (AppConfig.languageCode.equals("en")) ? "Source" : "Πηγή";
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch, resetting lastDate and showing the searching
            // text.
            lastDate = "";
            searchingIndicator.setText("Searching...");
            searchingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected LinkItemAdapter doInBackground(Void... params) {

            ArrayList<ProductInfo> items = new ArrayList<ProductInfo>();
            JSONObject json = null;
            ApiClient apiClient = new ApiClient();

            try {
                // Reset at the start of every run so a failure from an earlier search does not
                // trigger the toast again.
                loadStatus = 0;
                // Making a request to url and getting response
                if (AppUtils.isNetworkAvailable(context)) {
                    json = apiClient.requestUserData(searchUrl, AppConfig.teamCode);
                    if (json == null) {
                        loadStatus = 2;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("TAG", e.toString());
                loadStatus = 1;
            }

            if (json == null) {
                return null;
            }

            try {
                // A missing key or a malformed entry throws JSONException, which ends the loop;
                // the adapter is still built from the items parsed before that point.
                links = json.getJSONArray("links");

                // looping through all links
                for (int i = 0; i < links.length(); i++) {
                    // Storing each json item in variable
                    JSONObject linkObject = links.getJSONObject(i);
                    String id = linkObject.getString("id");
                    String title = linkObject.getString("title");
                    String auth = linkObject.getString("src");
                    String url = linkObject.getString("surl");
                    String rating = linkObject.getString("slogo");
                    String extra = linkObject.getString("img");
                    String date = linkObject.getString("date");
                    String pdate = linkObject.getString("pdate");
                    String type = linkObject.getString("type");
                    String remote = linkObject.getString("extra");
                    // Only the first type "1" or "2" entry sets lastDate, because after that it is
                    // no longer empty.
                    if ((type.equals("1") || type.equals("2")) && lastDate.equals("")) {
                        lastDate = date;
                    }

                    // A non-empty surl is wrapped for display after the source, for example src
                    // "News" with surl "site" gives the subtitle "News (site)".
                    if (!url.equals("")) {
                        url = " (" + url + ")";
                    }

                    ProductInfo item;

                    // Type "0" entries keep only title and img, and get an empty id, empty dates
                    // and no drawable.
                    if (type.equals("0")) {
                        item = new ProductInfo(1, "", title, "", "", "", 0, type, "", AppConfig.primaryColor, AppConfig.dividerColor, extra, 0, null, "");
                    } else {

                        int resId = 0;
                        try {
                            // slogo names a bundled drawable: "logo.png" becomes "logo" and is
                            // resolved by name, and getIdentifier yields 0 when no such drawable
                            // exists.
                            rating = rating.replace(".png", "");
                            resId = context.getResources().getIdentifier(rating, "drawable", context.getPackageName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        item = new ProductInfo(1, id, title, auth + url, pdate, date, resId, type, remote, AppConfig.primaryColor, AppConfig.dividerColor, extra, 0, null, "");

                    }

                    // Results whose id is already a key in userPrefs get flags 1, but only while
                    // showBanners is on.
                    if (AppConfig.userPrefs != null) {
                        if (AppConfig.userPrefs.containsKey(id)) {
                            if (AppConfig.showBanners) {
                                item.flags = 1;
                            }
                        }
                    }

                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new LinkItemAdapter(items, AppConfig.defaultBadgeCount, AppConfig.showAds, "");
        }

        @Override
        protected void onPostExecute(LinkItemAdapter result) {
            showResults(result);
        }

        protected void showResults(LinkItemAdapter dataResult) {
            // Cleared first so that onDestroy does not try to cancel a task that has already
            // finished.
            searchTask = null;

            if (dataResult != null) {
                // An empty result still replaces the adapter, so rows from an earlier search are
                // removed.
                if (dataResult.getItemCount() > 0) {
                    searchingIndicator.setVisibility(View.GONE);
                } else {
                    searchingIndicator.setText("No results found...");
                }
                resultsView.setAdapter(dataResult);
            } else {
                searchingIndicator.setText("Error searching please try again");
            }

            // Only a thrown request error (status 1) adds a toast; a null response (status 2)
            // shows just the error text above.
            if (loadStatus == 1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }

        }
    }


    /**
     * Finds the placement view once and reuses it; if the layout has no such view, the ad is
     * skipped.
     */
    private void showAd(int appId) {
        if (adPlacement == null) {
            adPlacement = (GoAheadAdBPlacement) findViewById(R.id.adplacementboxview);
        }
        if (adPlacement != null) {
            adPlacement.loadPlacement(AppConfig.bannerAdUnitId, appId, "main");
        }
    }


    @Override
    public void onPause() {
        if (adPlacement != null) {
            adPlacement.pauseAd();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adPlacement != null) {
            adPlacement.resumeAd();
        }
    }

    @Override
    public void onDestroy() {
        if (adPlacement != null) {
            adPlacement.destroyAd();
        }
        super.onDestroy();
        // cancel(true) may interrupt the running fetch, so onPostExecute does not run on a
        // destroyed activity.
        if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel(true);
        }
        searchTask = null;
    }


}
