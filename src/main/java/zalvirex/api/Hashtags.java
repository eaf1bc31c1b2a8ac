/*
 * Shows a searchable, pull-to-refresh list of hashtags in a window sized to part of the screen,
 * and returns the tapped entry to the caller as an activity result. onCreate reads the actiontype
 * and pid extras, wires the views and starts the first load with an empty query. Later loads come
 * from the search box and the swipe gesture. loadHashtags rebuilds the url field, which
 * LoadHashtagsTask reads on a background thread to get JSON from the network or the cache file,
 * build a LikeListAdapter and put it on the list. The loadTask field tracks the latest task so
 * onDestroy can cancel it.
 */
package zalvirex.api;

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

public class Hashtags extends AppCompatActivity {

    /**
     * This starting value has no pid or search terms. loadHashtags overwrites it before every task
     * is executed, so it is never the address that gets requested.
     */
    private String url = AppConfig.wallHashtagsUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode;
    private RecyclerView recyclerView;

    /**
     * Defaults to 1. A value of 2 shows the info text, and any value other than 1 labels the close
     * button "Cancel". If extras exist but lack actiontype, Bundle.getInt gives 0.
     */
    int actionType =1;
    ImageButton clearButton;
    EditText searchText;
    Button closeButton;
    LinearLayout masterLayout;
    TextView bottomText, infoText;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Sent as the pid parameter on every request; it stays "0" unless the starting intent carries
     * a pid extra.
     */
    String pid = "0";
    /**
     * Holds the last search text that started a load, so pull-to-refresh repeats the current
     * search instead of the full list.
     */
    String query = "";

    JSONArray hashtagsArray = null;
    ArrayList<Friend> hashtagList = null;

    /**
     * 0 means no error, 1 means fetching threw, and 2 means the network request returned nothing
     * and the cache file was used instead. It is set in doInBackground and read in showResults.
     */
    private int errorCode = 0;
    private LoadHashtagsTask loadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hashtags);
        try
        {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // For example, a 1080x1920 screen gives a 993x1536 window, because the cast truncates
            // 993.6 down.
            int width = (int) (dm.widthPixels * 0.92);
            int height = (int)(dm.heightPixels*0.8);
            getWindow().setLayout(width, height);
        }
        catch(Exception ee){
        }
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            actionType = extras.getInt("actiontype");
            if(getIntent().hasExtra("pid")){
                pid = getIntent().getStringExtra("pid");
            }
        }
        masterLayout = (LinearLayout)findViewById(R.id.hashtagsmasterlayout);
        bottomText = (TextView) findViewById(R.id.bott);
        infoText = (TextView) findViewById(R.id.infotagattchinfo);

        if(actionType == 2){
            infoText.setVisibility(View.VISIBLE);
        }else{
            infoText.setVisibility(View.GONE);
        }
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.mSwipeRefreshLayout);
        swipeRefresh.setColorSchemeColors(AppConfig.primaryColor);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()  {
            @Override
            public void onRefresh() {
                // Passes the field query, not the current box text, so lengths 1 and 2 refresh
                // whatever list was last searched.
                loadHashtags(query);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.rvbot);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        // A single divider decoration is added to the list by the theme branch below.
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, recyclerView, new RecyclerItemTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    final LikeListAdapter adapter = (LikeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        final Friend friend = adapter.getItem(position);
                        // Entries whose userId is "-1" are ignored and leave the activity open.
                        if(!friend.userId.equals("-1")) {
                            // The Handler is created on the main thread, so the result is set and
                            // the activity finished there, 220 ms after the tap.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    Intent thehashtag = new Intent();
                                    // The caller receives the item's nickname under the
                                    // "thehashtag" extra, together with RESULT_OK.
                                    thehashtag.putExtra("thehashtag", friend.nickname);
                                    setResult(RESULT_OK, thehashtag);
                                    finish();
                                }
                            }, 220);
                        }
                    }
                }catch(Exception e){
                    //ignore
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        }));

        closeButton = (Button)findViewById(R.id.btnlistclose);
        if(actionType == 1){
            closeButton.setText("Close");
        }else {
            closeButton.setText("Cancel");
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        clearButton = (ImageButton)findViewById(R.id.botclearsearch);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Emptying the box fires onTextChanged with length 0, which reloads the unfiltered
                // list.
                searchText.setText("");
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
        });
        searchText = (EditText)findViewById(R.id.botsearchtext);
        searchText.setSingleLine(true);
        searchText.clearFocus();
        searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if(text.length() > 0){
                    clearButton.setVisibility(View.VISIBLE);
                }else{
                    clearButton.setVisibility(View.GONE);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // A search is sent only at 3 or more characters. At 1 or 2 nothing is loaded and the
            // previous list stays. For example, typing "c", "ca", "cat" starts one request, for
            // "cat", and "cats" starts another. Deleting back to "" starts one unfiltered request.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0){
                    query = "";
                    loadHashtags("");
                }
                if(s.length() > 2){
                    query = s.toString();
                    loadHashtags(s.toString());
                }
            }
        });

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        // First load with no search term. It runs after all listeners are set, because the task's
        // completion uses the list and the swipe view.
        loadHashtags("");

        // Both branches set the refresh spinner colour again, replacing the colour set when the
        // swipe view was first wired.
        if(AppConfig.nightMode){
            masterLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            swipeRefresh.setColorSchemeColors(AppConfig.backgroundDarkColor);
            bottomText.setTextColor(Color.WHITE);
            infoText.setTextColor(Color.GRAY);
            searchText.setTextColor(Color.LTGRAY);
            searchText.setHintTextColor(Color.DKGRAY);
            closeButton.setTextColor(Color.WHITE);
            recyclerView.setBackgroundColor(AppConfig.cardBackgroundColor);
            recyclerView.addItemDecoration(new DarkDividerDecoration(this));
            clearButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_clear_white_24dp));
        }else{
            swipeRefresh.setColorSchemeColors(AppConfig.primaryColor);
            recyclerView.addItemDecoration(new ThemedDividerDecoration(this));
        }
    }

    /**
     * The parameter shadows the query field, so this method does not change what a later
     * pull-to-refresh will send.
     */
    public void loadHashtags(String query){
        if(query.length() > 0){
            try {
                // For example, the query "#a b" is sent as squery=%23a+b, because URLEncoder
                // encodes the hash as %23 and the space as a plus sign.
                url = AppConfig.wallHashtagsUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode + "&pid="+pid+"&squery=" + URLEncoder.encode(query, "UTF-8");
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
                // If UTF-8 encoding fails, the raw query text is appended without escaping.
                url = AppConfig.wallHashtagsUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode + "&pid="+pid+"&squery=" + query;
            }
        }else{
            // An empty query leaves out the squery parameter completely.
            url = AppConfig.wallHashtagsUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode+ "&pid="+pid;
        }
        // Each call creates a new task. An earlier task that is still running is not cancelled
        // here; only loadTask is pointed at the newest one.
        loadTask = new LoadHashtagsTask(this);
        loadTask.execute();
    }

    private class LoadHashtagsTask extends AsyncTask<Void, Void, LikeListAdapter> {

        private Context context;

        public LoadHashtagsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }

        @Override
        protected LikeListAdapter doInBackground(Void... params) {
            // Each run replaces the shared list field with a new list.
            hashtagList  = new ArrayList<Friend>();
            ApiClient apiClient = new ApiClient();
            JSONObject cachedData = null;
            try {
                // Reset on every run so a toast from an earlier failure is not shown again.
                errorCode = 0;
                // When offline, the cached copy is used and errorCode stays 0, so no toast
                // appears.
                if (AppUtils.isNetworkAvailable(context)) {
                    cachedData = apiClient.requestUserData(url, AppConfig.teamCode);
                    if (cachedData != null) {
                        apiClient.saveToFile(cachedData.toString(), context, AppConfig.hashtagsCacheFile);
                    } else {
                        // problem accessing the network
                        // fetch cached content
                        cachedData = apiClient.loadFromFile(context, AppConfig.hashtagsCacheFile);
                        // The cached copy may also be absent, and then the method returns null
                        // below.
                        errorCode = 2;
                    }
                } else {
                    // fetch cached content
                    cachedData = apiClient.loadFromFile(context, AppConfig.hashtagsCacheFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                // cachedData may still be null here, which leads to a null return.
                errorCode = 1;
            }
            if(cachedData == null){
                // A null result makes showResults keep the adapter that is already on the list.
                return null;
            }
            try {
                // Expects an object with a "hashtags" array. Each element has string fields
                // hashtag and hashinfo, and vtype as a string holding an integer.
                hashtagsArray = cachedData.getJSONArray("hashtags");
                for (int i = 0; i < hashtagsArray.length(); i++) {
                    JSONObject c = hashtagsArray.getJSONObject(i);
                    String hashtag = c.getString("hashtag");
                    String hashinfo = c.getString("hashinfo");
                    int vtype = Integer.parseInt(c.getString("vtype"));
                    hashtagList.add(new Friend(vtype,"",hashinfo,hashtag,"","","","",""));
                }
            }catch(JSONException e){
                // On a JSONException part way through, entries parsed before it are kept and still
                // shown.
                e.printStackTrace();
            }
            LikeListAdapter hashtagAdapter = new LikeListAdapter(hashtagList, false, null, null, null, null);
            return hashtagAdapter;
        }

        protected void showResults(LikeListAdapter hashtagAdapter) {
            // Clears loadTask only when this is the current task, so onDestroy can still cancel a newer one.
            if (loadTask == this) {
                loadTask = null;
            }
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
            // A successful load replaces the whole adapter rather than updating the old one.
            if(hashtagAdapter != null) {
                recyclerView.setAdapter(hashtagAdapter);
            }
            if(errorCode == 1){
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again",context);
            }
            if(errorCode == 2){
                AppUtils.showShortToast("Error retrieving bot data. Check your internet connection and click refresh to try again",context);
            }
        }

        @Override
        protected void onPostExecute(LikeListAdapter result) {
            showResults(result);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A task that is pending or running is cancelled, so its result is not posted to a destroyed
            // activity.
            if (loadTask != null) {
                if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loadTask.cancel(true);
                }
            }
            loadTask = null;
        } catch (Exception e) {
            // ignore it!
        }
    }
}
