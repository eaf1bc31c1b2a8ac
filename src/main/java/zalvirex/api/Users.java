/*
 * Shows a resized, dialog-sized list of users loaded from a server and filtered by a search box.
 * Depending on the "actiontype" extra, a tap does nothing, returns the chosen user as a mention to
 * the calling activity, or sends that user a friend request. searchUsers rebuilds the request URL
 * from the current query and starts a LoadBotsTask. That task fetches JSON (or reads the cache
 * file), builds a LikeListAdapter off the main thread, and installs it on the RecyclerView when
 * done. A tap in friend mode starts a FriendRequestTask, which posts form data and updates that
 * row's label through the adapter; the activity fields gameGuideUrl, actionType, postId, botList,
 * loadError and responseBody are shared between the UI thread and both tasks.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * An actionType other than 2 or 3 gives a browse-only list with no info text and no tap action,
 * and the close button reads "Close" only for value 1.
 */
public class Users extends AppCompatActivity {

    SwipeRefreshLayout swipeRefreshLayout;
    Button closeButton;
    EditText searchText;
    ImageButton clearSearchButton;
    TextView bottomText, infoText;
    LinearLayout masterLayout;

    private RecyclerView recyclerView;

    /**
     * This starting URL is replaced by searchUsers before every load, which adds the actype and
     * pid parameters and, for a non-empty query, squery.
     */
    private String gameGuideUrl =
            AppConfig.usersUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode;
    int actionType = 1; // 2 - mention a user in a post or reply, 3 - add a user as a friend
    /**
     * Stays "0" when the intent has no "pid" extra, and is sent as pid in every list request.
     */
    String postId = "0";
    /**
     * Holds the last query that actually triggered a search; pull-to-refresh reruns it. One- and
     * two-character inputs do not update it, so a refresh then repeats the previous query rather
     * than the text in the box.
     */
    String searchQuery = "";

    /**
     * botArray and botList are rebuilt by LoadBotsTask on its background thread on each run.
     */
    JSONArray botArray = null;
    ArrayList<Friend> botList = null;
    /**
     * 0 means no problem, 1 means an exception during fetch, 2 means the online request returned
     * null and the cache file was read instead; onPostExecute maps 1 and 2 to different toasts.
     */
    private int loadError = 0;

private LoadBotsTask loadBotsTask = null;
private FriendRequestTask friendRequestTask = null;
/**
 * Written by FriendRequestTask in the background and parsed in its onPostExecute on the main
 * thread.
 */
String responseBody = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        try {
            // Sizes the window to 92% of screen width and 80% of height, e.g. 1080x1920 pixels
            // gives 993x1536 after truncation; any failure is ignored and the default layout size
            // stays.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = (int) (dm.widthPixels * 0.92);
            int height = (int) (dm.heightPixels * 0.8);
            getWindow().setLayout(width, height);
        } catch (Exception e) {
        }

        AppConfig.enableAdFeatureCr = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when extras exist but lack "actiontype", which gives browse-only
            // behaviour with a "Cancel" button label.
            actionType = extras.getInt("actiontype");

            if (getIntent().hasExtra("pid")) {
                postId = getIntent().getStringExtra("pid");
            }

        }

        masterLayout = (LinearLayout) findViewById(R.id.usersmasterlayout);
        bottomText = (TextView) findViewById(R.id.bott);
        infoText = (TextView) findViewById(R.id.infotagattchinfo);
        // The info line is shown only in mention mode (2) and friend mode (3) and hidden for every
        // other value.
        if (actionType == 2) {
            infoText.setVisibility(View.VISIBLE);
            infoText.setText("Mention a user to your post or reply");
        } else {
            if (actionType == 3) {
                infoText.setVisibility(View.VISIBLE);
                infoText.setText("Tap on a user to add as a friend");
            } else {
                infoText.setVisibility(View.GONE);
            }

        }
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout);
        int[] colors = new int[]{AppConfig.primaryColor};
        swipeRefreshLayout.setColorSchemeColors(colors);

        // Pull-to-refresh reloads with the stored searchQuery, not by reading the search box.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                searchUsers(searchQuery);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.rvbot);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // A single divider decoration is added to the list by the theme branch at the end of
        // onCreate.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Each tap handler body runs inside one try block whose catch does nothing, so a failed
        // adapter cast or an out-of-range position simply makes the tap do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(Users.this, recyclerView, new RecyclerItemTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, final int position) {

                try
                {
                if (actionType == 2) {
                    LikeListAdapter adapter = (LikeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        final Friend friend = adapter.getItem(position);

                        // Rows with userId "-1" are never returned as a mention.
                        if (!friend.userId.equals("-1")) {
                            // The result is set and the activity finished 220 ms after the tap, on
                            // a Handler bound to the main thread.
                            int timeOutValue = 220;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("atuser", "@" + friend.nickname);
                                    // Builds "id|name|@nickname" with any "@" removed from the
                                    // user name, e.g. userId "42", userName "@sam", nickname "sam"
                                    // gives "42|sam|@sam", while "atuser" gets "@sam".
                                    returnIntent.putExtra("atuserdata", friend.userId + "|" + friend.userName.replace("@", "") + "|@" + friend.nickname);
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                }
                            }, timeOutValue);

                        }
                    }
                }

                    // Separate if rather than else-if; the two blocks cannot both run because
                    // actionType holds one value.
                    if (actionType == 3) {

                        LikeListAdapter adapter = (LikeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            final Friend friend = adapter.getItem(position);

                            // Skips placeholder rows and the row whose userId matches
                            // AppConfig.userId, which is the value sent as "uid" in the
                            // request.
                            if ((!friend.userId.equals("-1")) && (!friend.userId.equals(AppConfig.userId))) {

                                // Users whose verified value is anything but "1" get a toast and
                                // no request.
                                if (friend.verified.equals("1")) // verified user check
                                {

                                    // Only rows whose requestStatus is "-2" start a request; any
                                    // other status makes the tap do nothing.
                                    if (friend.requestStatus.equals("-2")) {

                                        if (AppUtils.isNetworkAvailable(view.getContext())) {
                                            // The row shows "Sending request..." at once;
                                            // FriendRequestTask.onPostExecute later clears this
                                            // label or replaces it with "err".
                                            adapter.setVote("Sending request...",position);
                                            friendRequestTask = new FriendRequestTask(friend.userId, friend.nickname,position);
                                            friendRequestTask.execute((Void) null);
                                        } else {
                                            // Offline taps only show a toast; the row label is
                                            // left unchanged.
                                            AppUtils.showShortToast("Please go online to send this friend request", view.getContext());
                                        }

                                    }
                                } else {
                                    AppUtils.showShortToast("You cannot send a friend request to a non Verified User", view.getContext());
                                }

                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    //No action
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {
                // No action
            }
        }));// end recycler item listener

        closeButton = (Button) findViewById(R.id.btnlistclose);
        // Any mode other than 1 reads "Cancel", since the screen is then opened to pick or act on
        // a user.
        if (actionType == 1) {
            closeButton.setText("Close");
        } else {
            closeButton.setText("Cancel");
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // finish is called without setResult, so a caller waiting for a result receives
                // RESULT_CANCELED.
                finish();
            }

        });


        clearSearchButton = (ImageButton) findViewById(R.id.botclearsearch);
        clearSearchButton.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Emptying the box fires onTextChanged with length 0, which reloads the unfiltered
                // list.
                searchText.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }


        }));

        // Search users in the search text box
        searchText = (EditText) findViewById(R.id.botsearchtext);
        searchText.setSingleLine(true);
        searchText.clearFocus();
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // reload the user list based on the user input
                if (s.length() == 0) {
                    searchQuery = "";
                    searchUsers("");
                }

                if (s.length() > 2) {
                    searchQuery = s.toString();
                    searchUsers(s.toString());

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The clear button is visible only while the box holds text.
                if (s.toString().length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    clearSearchButton.setVisibility(View.GONE);
                }
            }


        });

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so the list is not covered when the screen opens.
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

        // First load, with no query, runs before the theme colours below are applied.
        searchUsers("");

        // Apply night mode if it is activated
        if (AppConfig.nightMode) {
            masterLayout.setBackgroundColor(AppConfig.cardBackgroundColor);
            swipeRefreshLayout.setColorSchemeColors(AppConfig.backgroundDarkColor);
            bottomText.setTextColor(Color.WHITE);
            infoText.setTextColor(Color.GRAY);
            searchText.setTextColor(Color.LTGRAY);
            searchText.setHintTextColor(Color.DKGRAY);
            closeButton.setTextColor(Color.WHITE);
            recyclerView.setBackgroundColor(AppConfig.cardBackgroundColor);
            recyclerView.addItemDecoration(new DarkDividerDecoration(this));
            clearSearchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_clear_white_24dp));
        } else {
            swipeRefreshLayout.setColorSchemeColors(AppConfig.primaryColor);
            recyclerView.addItemDecoration(new ThemedDividerDecoration(this));

        }

    }

    /**
     * Adds squery only for a non-empty query, URL-encoded as UTF-8, e.g. "a b" is sent as "a+b".
     * If encoding throws, the raw text is appended instead.
     */
    public void searchUsers(String squery) {
        // change bot request url based on query
if (squery.length() > 0) {
    try {
        gameGuideUrl = AppConfig.usersUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode + "&actype=" + actionType + "&pid=" + postId + "&squery=" + URLEncoder.encode(squery, "UTF-8");
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        gameGuideUrl = AppConfig.usersUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode + "&actype=" + actionType + "&pid=" + postId + "&squery=" + squery;
    }
} else {
    gameGuideUrl = AppConfig.usersUrl + "&lang=" + AppConfig.languageCode + "&vcode=" + AppConfig.versionCode + "&actype=" + actionType + "&pid=" + postId;

}



        // Each call creates a new task and stores it in loadBotsTask. The task reads gameGuideUrl
        // when doInBackground runs, not when it is created here.
        loadBotsTask= new LoadBotsTask(this);
        loadBotsTask.execute();
    }

    /**
     * Cancelling makes AsyncTask call onCancelled instead of onPostExecute. The friend request is
     * cancelled only while RUNNING; a pending one is just dropped from the field. Exceptions here
     * are ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A load task that is pending or running is cancelled. A task that has finished has
            // already cleared its own field in onPostExecute.
            if (loadBotsTask!= null) {
                if (loadBotsTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loadBotsTask.cancel(true);
                }
            }
            loadBotsTask= null;

            if (friendRequestTask != null)
            {
                if (friendRequestTask.getStatus() == AsyncTask.Status.RUNNING) {
                    friendRequestTask.cancel(true);
                }
            }

            friendRequestTask = null;
        } catch(Exception ex)
        {
            // no action
        }

    }

    /**
     * Returns a ready adapter, or null when neither the server nor the cache gave a JSON object;
     * the context is used for network checks, cache files and drawables.
     */
    private class LoadBotsTask extends AsyncTask<Void, Void, LikeListAdapter> {

        private Context context;

        public LoadBotsTask(Context ctx)
        {
            this.context = ctx;
        }

        @Override
        protected LikeListAdapter doInBackground(Void... params) {
            // botList is replaced at the start of each run, so the new adapter holds only this
            // run's rows.
            botList = new ArrayList<Friend>();
            ApiClient apiClient = new ApiClient();
            JSONObject jsonObject = null;

            try {
                // Reset each run so a toast from an earlier failure is not repeated.
                loadError = 0;

                // Online: a non-null response is saved to the cache file, and a null one falls
                // back to the cache with loadError 2. Offline: the cache is read with loadError
                // left at 0, so no toast appears.
                if (AppUtils.isNetworkAvailable(context)) {

                    jsonObject = apiClient.requestUserData(gameGuideUrl, AppConfig.teamCode);
                    if (jsonObject != null)
                    {
                        apiClient.saveToFile(jsonObject.toString(),context,AppConfig.usersCacheFile);
                    }
                        else
                    {
                        jsonObject = apiClient.loadFromFile(context,AppConfig.usersCacheFile);
                        loadError = 2;
                    }

                } else {
                    jsonObject = apiClient.loadFromFile(context,AppConfig.usersCacheFile);

                }
            } catch (Exception ex) {
                // A thrown exception sets loadError 1. jsonObject may stay null, in which case
                // null is returned and the current list stays on screen.
                ex.printStackTrace();
                Log.i("---TAG", ex.toString());
                loadError = 1;

            }
            if (jsonObject != null) {

                try {
                    // A missing "users" array or a bad entry raises JSONException, which ends the
                    // loop; rows parsed before it are kept.
                    botArray = jsonObject.getJSONArray("users");

                    for (int i = 0; i < botArray.length(); i++) {

                        JSONObject data = botArray.getJSONObject(i);

                        String nn = data.getString("nname");
                        String un = data.getString("uname");
                        String uid = data.getString("uid");
                        String friendReqstatus = data.getString("reqstatus");
                        String isVerified = data.getString("isverified");
                        int verificationType = Integer.parseInt(data.getString("vtype"));

                        // Three empty strings fill constructor slots this list does not supply.
                        Friend bot = new Friend(verificationType, uid,un,nn,"","","",friendReqstatus,isVerified);
                        botList.add(bot);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The verified icon is tinted a fixed grey in every mode and every theme.
                Drawable verifiedDrawable =  ContextCompat.getDrawable(context, R.drawable.baseline_verified_user_black_24);
                // The verified icon is mutated before tinting, so the filter does not affect
                // other drawables that share the same constant state.
                verifiedDrawable = verifiedDrawable.mutate();
                verifiedDrawable.setColorFilter(Color.parseColor("#bfbfbf"), PorterDuff.Mode.SRC_ATOP);
                LikeListAdapter adapter = null;
                // Friend mode passes true and three state icons (add, added, pending), tinted
                // white in night mode or with the primary colour otherwise. Other modes pass false
                // and null for those icons.
                if (actionType == 3) // Friend addition
                {
                    if (AppConfig.nightMode) {

                        Drawable addPersonDrawable =  ContextCompat.getDrawable(context, R.drawable.round_person_add_black_24);
                        // mutate gives this drawable its own state, so the tint does not spread to
                        // other uses of the same resource.
                        addPersonDrawable.mutate();
                        addPersonDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                        Drawable addedDrawable =  ContextCompat.getDrawable(context, R.drawable.round_how_to_reg_black_24);
                        addedDrawable.mutate();
                        addedDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                        Drawable pendingDrawable =  ContextCompat.getDrawable(context, R.drawable.round_pending_black_24);
                        pendingDrawable.mutate();
                        pendingDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                    adapter =
                            new LikeListAdapter(botList, true, addPersonDrawable,verifiedDrawable,addedDrawable,pendingDrawable);

                    } else
                    {

                        Drawable addPersonDrawable =  ContextCompat.getDrawable(context, R.drawable.round_person_add_black_24);
                        addPersonDrawable.mutate();
                        addPersonDrawable.setColorFilter(AppConfig.primaryColor, PorterDuff.Mode.SRC_ATOP);

                        Drawable addedDrawable =  ContextCompat.getDrawable(context, R.drawable.round_how_to_reg_black_24);
                        addedDrawable.mutate();
                        addedDrawable.setColorFilter(AppConfig.primaryColor, PorterDuff.Mode.SRC_ATOP);

                        Drawable pendingDrawable =  ContextCompat.getDrawable(context, R.drawable.round_pending_black_24);
                        pendingDrawable.mutate();
                        pendingDrawable.setColorFilter(AppConfig.primaryColor, PorterDuff.Mode.SRC_ATOP);

                        adapter =
                                new LikeListAdapter(botList, true, addPersonDrawable,verifiedDrawable,addedDrawable,pendingDrawable);
                    }


                } else
                {
                    adapter =
                            new LikeListAdapter(botList, false, null, verifiedDrawable, null,null);

                }
                return adapter;
            }

            return null;

        }

        @Override
        protected void onPreExecute() {

            // Posted to the layout's queue so the spinner is turned on even if the layout has not
            // finished its first pass.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected void onPostExecute(LikeListAdapter adapter) {

            // Clears the field before the UI updates, only when this is the current task, so
            // onDestroy can still cancel a newer one.
            if (loadBotsTask == this) {
                loadBotsTask = null;
            }
            // Stops the spinner whether or not the load produced an adapter.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // With a null adapter the previous list, if any, stays in place.
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
            }

            // loadError is 1 or 2 at most once per run, so at most one toast is shown.
            if (loadError == 1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }

            if(loadError == 2)
            {
                AppUtils.showShortToast("Error retrieving bot data. Check your internet connection and click refresh to try again",context);
            }

        }
    }

    /**
     * Sends one friend request for the row at position and reports the result by changing that
     * row's label.
     */
    public class FriendRequestTask extends AsyncTask<Void, Void, Boolean> {

        String receiverId = "";
        String receiverName = "";
        int position = 0;

        public FriendRequestTask(String rid,String rname, int position)
        {
            receiverId = rid;
            receiverName = rname;
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection conn = null;

            try {
                Uri.Builder builder = new Uri.Builder();

                // Form fields identify the sender, session and device alongside the receiver's id;
                // "os" is always "1".
                builder.appendQueryParameter("nickname", AppConfig.userNickname);
                builder.appendQueryParameter("uid", AppConfig.userId);
                builder.appendQueryParameter("receiver", receiverId+"");
                builder.appendQueryParameter("utoken", AppConfig.sessionToken);
                builder.appendQueryParameter("key", AppConfig.apiKey);
                builder.appendQueryParameter("os", "1");
                builder.appendQueryParameter("deviceid",AppConfig.hashedDeviceId);

                // getEncodedQuery produces the percent-encoded "name=value&..." body sent below.
                String data = builder.build().getEncodedQuery();


                URL requestUrl = new URL(AppConfig.friendNewRequestUrl);
                conn = (HttpURLConnection) requestUrl.openConnection();
                // Connecting and reading each fail after 22 seconds, ending in the
                // SocketTimeoutException branch.
                conn.setConnectTimeout(22000);
                conn.setReadTimeout(22000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // The fixed length must equal the bytes written below; the encoded query is plain
                // ASCII, so both calls to getBytes give the same count.
                conn.setFixedLengthStreamingMode(data.getBytes().length);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(data.getBytes());
                os.flush();
                os.close();

                // HttpURLConnection throws IOException here for error statuses, which ends in the
                // false branch.
                InputStream in = new BufferedInputStream(conn.getInputStream());
                responseBody = HttpUtil.readStream(in);


            } catch (MalformedURLException e) {
                // Every failure returns false, so onPostExecute marks the row and tells the user.
                return false;
            } catch (SocketTimeoutException e) {
                return false;

            } catch (IOException e) {
                return false;

            }
            finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Returns true once a response was read; the outcome is carried by responseBody.
            return true;
        }

        /**
         * Runs on the main thread. "ok" and "exists" both clear the row's label, while "error",
         * "banned_device" and "banned_nickname" mark it "err", the last two with a toast. An
         * unknown status or unparsable body leaves "Sending request..." showing.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first so onDestroy does not try to cancel a task that has finished.
            friendRequestTask = null;

            try {
                if (!success) {
                    LikeListAdapter failedAdapter = (LikeListAdapter) recyclerView.getAdapter();
                    if (failedAdapter != null) {
                        failedAdapter.setVote("err", position);
                    }
                    AppUtils.showShortToast("Could not send the friend request. Check your internet connection and try again", Users.this);
                    return;
                }
                // Parse errors fall into the catch block below and change nothing on screen.
                JSONObject responseObject = new JSONObject(responseBody);
                String status = responseObject.getString("status");

                if (status.equals("ok")) {
                    LikeListAdapter adapter = (LikeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.clearVote(position);

                    }

                }

                if (status.equals("exists")) {

                    LikeListAdapter adapter = (LikeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.clearVote(position);
                    }

                }

                if (status.equals("error")) {
                    LikeListAdapter adapter = (LikeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setVote("err",position);
                    }

                }

                if (status.equals("banned_device")) {
                    LikeListAdapter adapter = (LikeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setVote("err",position);
                    }
                    AppUtils.showShortToast("You cannot send a friend request as you have been banned from using the Wall in the past", Users.this);
                }

                if (status.equals("banned_nickname")) {

                    LikeListAdapter adapter = (LikeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setVote("err",position);
                    }
                    AppUtils.showShortToast("You have to change your nickname in order to send a friend request", Users.this);
                }
            }catch (Exception ex)
            {
                // no action
            }
        }

        /**
         * Called instead of onPostExecute after cancel, so the row label is not updated; only the
         * field is cleared.
         */
        @Override
        protected void onCancelled() {
            friendRequestTask = null;
        }




    }

}
