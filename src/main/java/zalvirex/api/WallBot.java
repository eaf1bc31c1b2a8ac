/*
 * Shows a searchable, pull-to-refresh list of info tags fetched from the server, in one of two
 * modes set by the "actiontype" extra. In browse mode (1), a tapped tag is opened through
 * selectTag; any other value turns the screen into a picker that returns the tapped tag's text to
 * the caller. The first load in onCreate, every refresh and every search edit go through loadBots,
 * which rebuilds the shared requestUrl and starts a BotLoadTask. That task fetches JSON off the
 * main thread, falls back to a cached file, and hands a new adapter to showResult. loadStatus
 * carries the fetch outcome from the background step to the toasts shown afterwards.
 */
package zalvirex.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallBot extends AppCompatActivity {

    TextView botTitle, infoTagInfo;
    LinearLayout masterLayout;
    SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    Button closeButton, suggestTagButton;
    EditText searchText;
    ImageButton clearSearchButton;


    /**
     * Matches the unfiltered URL that loadBots builds; loadBots rebuilds it before every load, so
     * this value is only a starting default.
     */
    private String requestUrl = AppConfig.infoTagsUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode;
    /**
     * 1 is browse mode and the default when the intent has no extras; the click handler treats
     * every other value as picker mode.
     */
    int actionType = 1;
    /**
     * Last query sent to the server; the swipe refresh reuses it, so pulling down keeps the
     * current filter instead of clearing it.
     */
    String searchQuery = "";

    JSONArray infoTags = null;

    ArrayList<ListItem2> items = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall_bot);

        // Sizes the window to 92% of screen width and 80% of height, truncated; a 1080x1920 screen
        // gives 993x1536. Any failure leaves the size from the layout.
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            width = (int)((double)width * 0.92);
            int height = displayMetrics.heightPixels;
            height = (int)((double)height * 0.80);
            getWindow().setLayout(width, height);
        }
        catch(Exception e) {

        }

        Bundle extras = getIntent().getExtras();
        // If extras exist but lack the key, getInt yields 0, which acts as picker mode because
        // only 1 is browse mode.
        if(extras!=null){
            actionType = extras.getInt("actiontype");
        }
        botTitle = (TextView) findViewById(R.id.bott);
        infoTagInfo = (TextView) findViewById(R.id.infotagattchinfo);
        // The attach hint shows only when actionType is exactly 2, while other values besides 1
        // still pick a tag without it.
        if(actionType == 2) {
            infoTagInfo.setVisibility(View.VISIBLE);
        }
        else {
            infoTagInfo.setVisibility(View.GONE);
        }
        masterLayout = (LinearLayout) findViewById(R.id.wallbotmasterlayout);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.mSwipeRefreshLayout);
        // Pull-to-refresh reloads with the current searchQuery, so the active filter is kept.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBots(searchQuery);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.rvbot);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Taps are resolved through the adapter that is current at tap time, so after a reload the
        // positions refer to the new list.
        RecyclerItemTouchListener itemTouchListener = new RecyclerItemTouchListener(this, recyclerView, new RecyclerItemTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View childView, int position) {
                try {
                    // Browse mode needs a connection before opening a tag. Offline, a toast shows
                    // the English string when the language code is "en" and the off_gr string for
                    // any other code.
                    if (actionType == 1) {
                        if (AppUtils.isNetworkAvailable(childView.getContext())) {
                            final LinkListAdapter adapter = (LinkListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                final ListItem2 item = adapter.getItem(position);
                                Handler handler = new Handler();
                                // The 220 ms delay runs the action later on the main thread; in
                                // browse mode, tags with empty text are ignored.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (item.text.length() > 0) {
                                            selectTag(item.url, item.title, item.source, item.text);
                                        }
                                    }
                                }, 220);
                            }
                        }
                        else {
                            if (AppConfig.languageCode.equals("en")) {
                                AppUtils.showShortToast(getResources().getString(R.string.off_en), childView.getContext());
                            } else {
                                AppUtils.showShortToast(getResources().getString(R.string.off_gr), childView.getContext());
                            }

                        }
                    }
                    else {
                        // Picker mode skips the network check because it only hands back the tag
                        // text, which may be empty.
                        final LinkListAdapter adapter = (LinkListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            final ListItem2 item = adapter.getItem(position);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // return the chosen tag to the caller
                                    Intent i = new Intent();
                                    i.putExtra("htag", item.text);
                                    setResult(Activity.RESULT_OK, i);
                                    finish();
                                }
                            }, 220);
                        }
                    }
                }
                catch(Exception e){

                }
            }

            @Override
            public void onItemLongPress(View childView, int position) {
            }
        });
        recyclerView.addOnItemTouchListener(itemTouchListener);

        suggestTagButton = (Button) findViewById(R.id.btnsuggesttag);
        // Suggesting a tag is offered only in browse mode.
        if(actionType == 1) {
            suggestTagButton.setVisibility(View.VISIBLE);
        }
        else {
            suggestTagButton.setVisibility(View.GONE);
        }
        suggestTagButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clears AppConfig.enableFeatureCl before opening the suggestion form; offline,
                // only a toast is shown.
                if (AppUtils.isNetworkAvailable(arg0.getContext())) {
                    Intent intent = new Intent(arg0.getContext(), WallBotSuggestion.class);
                    AppConfig.enableFeatureCl = false;
                    startActivity(intent);
                }
                else {
                    AppUtils.showShortToast("Please go online to suggest an InfoTag", arg0.getContext());
                }
            }
        });

        closeButton = (Button) findViewById(R.id.btnlistclose);
        if(actionType == 1) {
            closeButton.setText("Close");
        }
        else {
            closeButton.setText("Cancel");
        }
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Setting the text to empty fires onTextChanged with length 0, which also reloads the
        // unfiltered list.
        clearSearchButton = (ImageButton)findViewById(R.id.botclearsearch);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                searchText.setText("");
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchText.getWindowToken(),0);
            }
        });
        searchText = (EditText) findViewById(R.id.botsearchtext);
        searchText.setSingleLine(true);
        searchText.clearFocus();
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // The clear button is visible only while the field holds text.
                if(arg0.toString().length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                }
                else {
                    clearSearchButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                // reload on a cleared field or once more than two characters are typed
                if(arg0.length()==0){
                    searchQuery = "";
                    loadBots(searchQuery);
                }
                // Queries of one or two characters start no load. Typing "abc" loads nothing for
                // "a" or "ab", then requests squery=abc; every further keystroke starts another
                // task.
                if(arg0.length()>2){
                    searchQuery = arg0.toString();
                    loadBots(searchQuery);
                }

            }
        });

        //hide virtual keyboard here
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchText.getWindowToken(),0);

        // Night mode recolors the views and uses the dark divider; the day branch only sets the
        // spinner color and adds the themed divider.
        if (AppConfig.nightMode) {
            masterLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            refreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
            botTitle.setTextColor(Color.WHITE);
            infoTagInfo.setTextColor(Color.GRAY);
            searchText.setTextColor(Color.LTGRAY);
            searchText.setHintTextColor(Color.DKGRAY);
            suggestTagButton.setTextColor(Color.GRAY);
            closeButton.setTextColor(Color.WHITE);
            recyclerView.setBackgroundColor(AppConfig.cardBackgroundColor);
            recyclerView.addItemDecoration(new DarkDividerDecoration(this));
            clearSearchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_clear_white_24dp));


        }
        else {
            refreshLayout.setColorSchemeColors(AppConfig.primaryColor);
            recyclerView.addItemDecoration(new ThemedDividerDecoration(this));
        }

        //start loading data here
        loadBots(searchQuery);

    }


     /**
      * Sets AppConfig.enableFeatureCi and clears enableFeatureCl, then builds a TagLinkLauncher
      * with the tag's URL, title, source and name; always returns true.
      */
     public boolean selectTag(String url, String urltitle, String mediaSource, String tagname) {
        AppConfig.enableFeatureCi = true;
        AppConfig.enableFeatureCl = false;
        TagLinkLauncher launcher = new TagLinkLauncher(this, url, urltitle, mediaSource, tagname);

        return true;
    }


    /**
     * Rebuilds requestUrl for the query and starts a new BotLoadTask. The task reads requestUrl
     * when it runs, so the latest call's URL wins. Each call replaces loadTask, so onDestroy can
     * only cancel the most recent task.
     */
    public void loadBots(String category) {
        // an empty query requests the unfiltered list
        if (category.length() > 0) {
            // The query is URL-encoded as UTF-8; if that encoding were unsupported, the raw text
            // would be appended instead.
            try {
                requestUrl = AppConfig.infoTagsUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode + "&squery=" + URLEncoder.encode(category, "UTF-8");
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
                requestUrl = AppConfig.infoTagsUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode + "&squery=" + category;
            }
        } else {
            requestUrl = AppConfig.infoTagsUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode;
        }
        loadTask = new BotLoadTask(this);
        loadTask.execute();

    }


    /**
     * Runs one fetch: onPreExecute shows the spinner, doInBackground fetches and parses, and
     * onPostExecute installs the adapter and reports loadStatus. It reads and writes activity
     * fields (items, infoTags, requestUrl) from both threads; loadStatus belongs to the task.
     */
    private class BotLoadTask extends AsyncTask<Void, Void, LinkListAdapter> {

        /**
         * Used for the network check, the cache file access and the toasts.
         */
        private Context context;

        /**
         * This task's own fetch outcome, so a later task cannot overwrite it, written by fetchBots
         * and read by showResult: 0 means the server or the offline cache answered, 1 means an
         * exception was thrown, 2 means the server returned nothing while online and the cache
         * was used.
         */
        private int loadStatus = 0;

        public BotLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected LinkListAdapter doInBackground(Void... params) {
            return fetchBots(params);
        }

        @Override
        protected void onPreExecute() {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);

                }
            });
        }

        @Override
        protected void onPostExecute(LinkListAdapter adapter) {
            showResult(adapter);
        }

        /**
         * Prefers the server and falls back to the cache file; returns null only when neither
         * yields JSON, otherwise an adapter over whatever items parsed.
         */
        protected LinkListAdapter fetchBots(Void... params) {


            JSONObject jsonResult = null;
            // A fresh list on every fetch, so each adapter owns its own items.
            items = new ArrayList<ListItem2>();

            ApiClient client = new ApiClient();
            try {
                // Reset inside the try, so a thrown exception can still overwrite it with 1.
                loadStatus = 0;
                if (AppUtils.isNetworkAvailable(context)) {
                    jsonResult = client.requestUserData(requestUrl, AppConfig.teamCode);

                    // A successful response overwrites the cache file, so opening the screen
                    // offline shows the last list that was fetched.
                    if (jsonResult != null) {
                        //cache the new bot data
                        client.saveToFile(jsonResult.toString(), context, AppConfig.infoTagsCacheFile);
                    } else {
                        //attempt to load data from cache
                        jsonResult = client.loadFromFile(context, AppConfig.infoTagsCacheFile);
                        // Set even when the cache read succeeds, so the user is told the server
                        // failed while cached data is shown.
                        loadStatus = 2;
                    }
                } else {
                    //load data from cache
                    jsonResult = client.loadFromFile(context, AppConfig.infoTagsCacheFile);

                }


            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                loadStatus = 1;
            }
            // With no server data and no cache, null makes showResult keep whatever list is
            // already on screen.
            if (jsonResult == null) {
                return null;
            }
            //parse json data
            try {
                // Each element must carry all seven string keys. A missing key throws
                // JSONException, which ends the loop but keeps the items already added, so a
                // partial list is still shown, with an error toast.
                infoTags = jsonResult.getJSONArray("infotags");
                for (int i = 0; i < infoTags.length(); i++) {
                    JSONObject c = infoTags.getJSONObject(i);
                    String btype = c.getString("btype");
                    String botId = c.getString("id");
                    String title = c.getString("t");
                    String tagname = c.getString("htag");
                    String boticon = c.getString("boticon");
                    String boturl = c.getString("date");
                    String botdesc = c.getString("pop");
                    ListItem2 item = new ListItem2(1, btype, botId, title,tagname, boticon, boturl, botdesc, 0, null);
                    items.add(item);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                loadStatus = 1;
            }
            return new LinkListAdapter(items);
        }

        /**
         * Runs on the main thread. The spinner is always stopped and the adapter is swapped only
         * for a non-null result; the status toasts appear whether or not a list was installed.
         */
        protected void showResult(final LinkListAdapter result) {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);

                }
            });

            if (result != null) {
                recyclerView.setAdapter(result);
                // An AdLoader2 is built over the adapter only in browse mode.
                if(actionType == 1) {
                    AdLoader2 adLoader = new AdLoader2(result, 0);
                }

            }
            if(loadStatus == 1){
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
            if(loadStatus == 2){
                AppUtils.showShortToast("Error retrieving bot data. Check your internet connection and click refresh to try again", context);
            }



        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Only a RUNNING task is cancelled, and cancel(true) also interrupts its worker
            // thread; a pending or finished task is just dropped.
            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);


            }
            loadTask = null;
        } catch (Exception e) {
        }


    }

    /**
     * Most recent task started by loadBots.
     */
    private BotLoadTask loadTask = null;
}
