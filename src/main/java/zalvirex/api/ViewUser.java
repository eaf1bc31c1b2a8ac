/*
 * Shows a profile card for one user, sized as a dialog, whose nickname, username and id come in as
 * intent extras, and lets a signed-in viewer send that user a friend request. onCreate picks the
 * light or dark layout, binds the views, tints three button icons and starts UserInfoTask. That
 * task fetches the user's stats off the main thread and then fills the card from the parsed JSON
 * and a pipe-separated badge string. Tapping the request button starts FriendRequestTask, which
 * POSTs a form and swaps the button icon by the returned status. The shared field requestStatus
 * must hold "-2" for a tap to send anything.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class ViewUser extends AppCompatActivity {

    private TextView totalPostsView;
    private TextView totalRepliesView;
    private TextView memberSinceView;
    private TextView usernameView;
    private TextView nicknameView;
    Button closeButton;
    TextView reputationView;
    LinearLayout reputationLayout;
    LinearLayout userPostsLayout;
    LinearLayout userLikesLayout;
    LinearLayout userYearsLayout;
    LinearLayout userStarsLayout;
    TextView userPostsCountView;
    TextView userLikesCountView;
    TextView userYearsCountView;
    TextView userPostsDescView;
    TextView userLikesDescView;
    TextView userYearsDescView;
    TextView statusText;
    WallStars userStars;
    ImageView verifiedIcon;
    ImageButton requestFriendButton;
    Drawable addFriendIcon;
    Drawable friendIcon;
    Drawable pendingIcon;
    /**
     * Raw "uname" extra, kept so showUserInfo can compare it with "@" plus AppConfig.userName and
     * hide the request button on the viewer's own profile; stays empty if the extras are absent.
     */
    String username = "";
    /**
     * Built in onCreate before UserInfoTask starts, because the task reads it on its worker
     * thread.
     */
    String userInfoUrl = "";
    JSONArray userInfo = null;
    ArrayList<LineupItem> entries = null;
    /**
     * Written by UserInfoTask.doInBackground and read by showUserInfo: 0 when the load succeeded
     * or the device was offline, 2 when the client returned null, 1 when the request threw. Only 1
     * and 2 produce a toast.
     */
    private int loadStatus = 0;
    /**
     * Filled from the "reqstatus" field by UserInfoTask and set to "0" after an "ok" or "exists"
     * reply. It starts empty, so taps do nothing until a load has returned "-2".
     */
    String requestStatus = "";
    private UserInfoTask loadTask = null;
    private FriendRequestTask friendRequestTask = null;
    /**
     * Written by FriendRequestTask on its worker thread and parsed on the main thread in
     * onRequestResult.
     */
    String response = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.nightMode) {
            setContentView(R.layout.activity_view_user_dark_mode);
        } else {
            setContentView(R.layout.activity_view_user);
        }
        try {
            // The window is 84% of the screen width, e.g. 1080 px gives (int) 907.2 = 907 px, and
            // its height wraps the content; any failure here keeps the layout's own size.
            int width = getResources().getDisplayMetrics().widthPixels;
            int w = (int)(width * 0.84);
            getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception ignored) {
        }
        // Both flags stay false while the card is showing; onPause sets them back to true, but
        // only when the pause is not caused by finishing.
        AppConfig.enableAdFeatureCq = false; AppConfig.enableAdFeatureCr = false;

        // Get Views
        memberSinceView = (TextView) findViewById(R.id.membersince);
        nicknameView = (TextView) findViewById(R.id.thenickname);
        usernameView = (TextView) findViewById(R.id.theusername);
        totalPostsView = (TextView) findViewById(R.id.tposts);
        totalRepliesView = (TextView) findViewById(R.id.treplies);
        statusText = (TextView) findViewById(R.id.temptext);
        reputationLayout = (LinearLayout) findViewById(R.id.reputationlayout);
        reputationView = (TextView) findViewById(R.id.userreputation);
        userPostsLayout = (LinearLayout) findViewById(R.id.userpostslayout);
        userLikesLayout = (LinearLayout) findViewById(R.id.userlikeslayout);
        userYearsLayout = (LinearLayout) findViewById(R.id.useryearslayout);
        userStarsLayout = (LinearLayout) findViewById(R.id.userstarslayout);
        userPostsCountView = (TextView) findViewById(R.id.userposts);
        userLikesCountView = (TextView) findViewById(R.id.userlikes);
        userYearsCountView = (TextView) findViewById(R.id.useryears);
        userPostsDescView = (TextView) findViewById(R.id.userpostsdesc);
        userLikesDescView = (TextView) findViewById(R.id.userlikesdesc);
        userYearsDescView = (TextView) findViewById(R.id.useryearsdesc);
        userStars = (WallStars) findViewById(R.id.userstars);
        verifiedIcon = (ImageView) findViewById(R.id.userverified);
        requestFriendButton = (ImageButton) findViewById(R.id.requestfriend);
        // With showSoundAlerts off, the button is hidden here and the click handler ignores taps,
        // so no request can be sent at all.
        if (!AppConfig.showSoundAlerts) {
            requestFriendButton.setVisibility(View.GONE);
        }
        requestFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // All four conditions are checked again at tap time. A loaded "-1", "0" or "1"
                // shows a pending or friend icon, so tapping it does nothing.
                if (AppConfig.isLoggedIn && AppConfig.guestUserName.equals("verified") && AppConfig.showSoundAlerts && requestStatus.equals("-2")) {
                    if (AppUtils.isNetworkAvailable(v.getContext())) {
                        Bundle extras1 = getIntent().getExtras();
                        // The extras are read again here; if they or any of the three keys are
                        // missing, the tap is ignored with no message.
                        if (extras1 == null) {
                            return;
                        }
                        if (extras1.containsKey("nname") && extras1.containsKey("uname") && extras1.containsKey("uid")) {
                            // The button is hidden while the request is in flight, so no second
                            // task can start; onRequestResult or onCancelled shows it again.
                            requestFriendButton.setVisibility(View.GONE);
                            statusText.setText("Sending request...");
                            statusText.setVisibility(View.VISIBLE);
                            // The "uid" extra becomes the form's receiver field.
                            friendRequestTask = new FriendRequestTask(extras1.getString("uid"), extras1.getString("nname"));
                            friendRequestTask.execute((Void) null);
                        }
                    } else {
                        AppUtils.showShortToast("Please go online to send this friend request", v.getContext());
                    }
                }
            }
        });
        // mutate() gives each drawable its own state, so the colour filter does not tint other
        // users of the same resource. Icons are white in night mode and primaryColor otherwise,
        // and the add icon is shown first.
        if (AppConfig.nightMode) {
            addFriendIcon = ContextCompat.getDrawable(ViewUser.this, R.drawable.round_person_add_black_24);
            addFriendIcon.mutate();
            addFriendIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            requestFriendButton.setImageDrawable(addFriendIcon);
            friendIcon = ContextCompat.getDrawable(ViewUser.this, R.drawable.round_how_to_reg_black_24);
            friendIcon.mutate();
            friendIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            pendingIcon = ContextCompat.getDrawable(ViewUser.this, R.drawable.round_pending_black_24);
            pendingIcon.mutate();
            pendingIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } else {
            addFriendIcon = ContextCompat.getDrawable(ViewUser.this, R.drawable.round_person_add_black_24);
            addFriendIcon.mutate();
            addFriendIcon.setColorFilter(AppConfig.primaryColor, PorterDuff.Mode.SRC_ATOP);
            requestFriendButton.setImageDrawable(addFriendIcon);
            friendIcon = ContextCompat.getDrawable(ViewUser.this, R.drawable.round_how_to_reg_black_24);
            friendIcon.mutate();
            friendIcon.setColorFilter(AppConfig.primaryColor, PorterDuff.Mode.SRC_ATOP);
            pendingIcon = ContextCompat.getDrawable(ViewUser.this, R.drawable.round_pending_black_24);
            pendingIcon.mutate();
            pendingIcon.setColorFilter(AppConfig.primaryColor, PorterDuff.Mode.SRC_ATOP);
        }
        closeButton = (Button) findViewById(R.id.btnlistclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });


        // get the extras
        Bundle extras = getIntent().getExtras();
        // Without extras the card stays as inflated and nothing loads. Extras that lack a key
        // instead lead to the "Invalid User" toast and finish().
        if (extras == null) {
            return;
        }

        if (extras.containsKey("nname") && extras.containsKey("uname") && extras.containsKey("uid")) {
            username = extras.getString("uname");
            nicknameView.setText(extras.getString("nname"));
            usernameView.setText(extras.getString("uname"));
            try {
                // URLEncoder turns e.g. "@a b" into "%40a+b" so the name cannot break the query
                // string. The catch branch appends the name unencoded.
                userInfoUrl = AppConfig.userInfoUrl + "&uname=" + URLEncoder.encode(extras.getString("uname"), "UTF-8") + "&vcode=" + AppConfig.versionCode;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                userInfoUrl = AppConfig.userInfoUrl + "&uname=" + extras.getString("uname") + "&vcode=" + AppConfig.versionCode;
            }
            // The activity is passed as the Context for the network check, the colour lookups and
            // the toasts.
            loadTask = new UserInfoTask(ViewUser.this);
            loadTask.execute();
        } else {
            AppUtils.showShortToast("Invalid User", ViewUser.this);
            finish();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // isDestroyed() exists only from API 17 (JELLY_BEAN_MR1), so older versions test
        // isFinishing() alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isFinishing() || isDestroyed()) return;
        } else {
            if (isFinishing()) return;
        }
        // A pause that is not caused by finishing, such as another screen coming to the front,
        // restores the flags and closes the card, so it is never resumed.
        AppConfig.enableAdFeatureCq = true; AppConfig.enableAdFeatureCr = true;
        finish();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only tasks still RUNNING are cancelled. cancel(true) interrupts the worker, and
        // AsyncTask then calls onCancelled instead of onPostExecute. Both fields are cleared
        // either way.
        try {
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    loadTask.cancel(true);
                }
            }
            loadTask = null;
            if (friendRequestTask != null) {
                if (friendRequestTask.getStatus() == AsyncTask.Status.RUNNING) {
                    friendRequestTask.cancel(true);
                }
            }
            friendRequestTask = null;
        } catch (Exception ignored) {
        }
    }


    /**
     * Sends one friend request. doInBackground posts the form and stores the body in the
     * activity's response field. If it fails, it cancels itself, so AsyncTask calls onCancelled
     * instead of onRequestResult. Both paths put the request button back.
     */
    public class FriendRequestTask extends AsyncTask<Void, Void, Boolean> {

        String receiverId = "";
        String nickname = "";

        public FriendRequestTask(String receiverid, String username1) {
            receiverId = receiverid;
            nickname = username1;
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            HttpURLConnection conn = null;
            try {
                String requestUrl1 = AppConfig.friendNewRequestUrl;
                // Uri.Builder percent-encodes each value, and getEncodedQuery() returns
                // "nickname=…&uid=…" with no leading "?", which is the form-encoded body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("nickname", AppConfig.userNickname)
                        .appendQueryParameter("uid", AppConfig.userId)
                        .appendQueryParameter("receiver", receiverId + "")
                        .appendQueryParameter("utoken", AppConfig.sessionToken)
                        .appendQueryParameter("key", AppConfig.apiKey)
                        .appendQueryParameter("os", "1")
                        .appendQueryParameter("deviceid", AppConfig.hashedDeviceId);
                String data = builder.build().getEncodedQuery();
                URL url = new URL(requestUrl1);
                conn = (HttpURLConnection) url.openConnection();
                // The connect and read timeouts are 22 s each. A timeout raises
                // SocketTimeoutException and ends in cancel(true).
                conn.setConnectTimeout(22000);
                conn.setReadTimeout(22000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Team-Selector", AppConfig.teamCode);
                // Fixed-length streaming needs the exact byte count before getOutputStream(). The
                // encoded query is plain ASCII, so this length matches the bytes written below.
                conn.setFixedLengthStreamingMode(data.getBytes().length);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(data.getBytes());
                out.flush();
                out.close();
                // HttpURLConnection.getInputStream() throws IOException for error status codes
                // such as 404 or 500, so those replies also end in the cancel path.
                BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
                response = HttpUtil.readStream(inputStream);
            } catch (MalformedURLException e) {
                // Calling cancel(true) from inside doInBackground makes AsyncTask call
                // onCancelled, so the true returned below is never delivered.
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Reached on every path that throws nothing; onPostExecute then runs, and the Boolean
            // itself is not used.
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            onRequestResult(result);
        }


        /**
         * Clears the task field and resets the UI to the add icon first. A status not matched
         * below, e.g. "foo", therefore leaves the add icon and requestStatus unchanged, and the
         * request can be sent again.
         */
        protected void onRequestResult(final Boolean result) {
            friendRequestTask = null;
            statusText.setVisibility(View.GONE);
            requestFriendButton.setVisibility(View.VISIBLE);
            requestFriendButton.setImageDrawable(addFriendIcon);
            try {
                // response is an activity field that doInBackground fills. If the request threw,
                // the task was cancelled and this method does not run. Any parse failure or
                // missing "status" is swallowed, and the add-friend button shown above stays so
                // the request can be sent again.
                JSONObject obj = new JSONObject(response);
                String status = obj.getString("status");
                // Both "ok" and "exists" show the pending icon and set requestStatus to "0", which
                // blocks further taps because the click handler needs "-2".
                if(status.equals("ok")) {
                	requestStatus = "0";
                    statusText.setVisibility(View.GONE);
                    requestFriendButton.setVisibility(View.VISIBLE);
                    requestFriendButton.setImageDrawable(pendingIcon);
                }
                if(status.equals("exists")) {
                    requestStatus = "0";
                    statusText.setVisibility(View.GONE);
                    requestFriendButton.setVisibility(View.VISIBLE);
                    requestFriendButton.setImageDrawable(pendingIcon);
                }
                // "error" leaves requestStatus at "-2", so the next tap sends again.
                if(status.equals("error")) {
                    statusText.setVisibility(View.GONE);
                    requestFriendButton.setVisibility(View.VISIBLE);
                    requestFriendButton.setImageDrawable(addFriendIcon);
                }
                // The two banned replies add a long toast but also leave requestStatus at "-2", so
                // taps still send requests.
                if(status.equals("banned_device")) {
                    statusText.setVisibility(View.GONE);
                    requestFriendButton.setVisibility(View.VISIBLE);
                    requestFriendButton.setImageDrawable(addFriendIcon);
                    Toast.makeText(ViewUser.this, "You cannot send a friend request as you have been banned from using the Wall in the past", Toast.LENGTH_LONG).show();
                }
                if(status.equals("banned_nickname")) {
                    statusText.setVisibility(View.GONE);
                    requestFriendButton.setVisibility(View.VISIBLE);
                    requestFriendButton.setImageDrawable(addFriendIcon);
                    Toast.makeText(ViewUser.this, "You have to change your nickname in order to send a friend request", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
            }
        }


        @Override
        protected void onCancelled() {
            friendRequestTask = null;
            statusText.setVisibility(View.GONE);
            requestFriendButton.setVisibility(View.VISIBLE);
            requestFriendButton.setImageDrawable(addFriendIcon);
        }
    }


    /**
     * Loads the profile stats in doInBackground, keeping parsed values in its own fields and
     * requestStatus on the activity. showUserInfo then fills the card on the main thread.
     */
    private class UserInfoTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        /**
         * These defaults are what the card shows when the load fails or fields are missing. The
         * empty badges string skips the whole badge section.
         */
        String extraText = "";
        String memberSince = "";
        String postCount = "0";
        String replyCount = "0";
        String reputationScore = "0";
        String reputation = "0.0";
        String badges = "";

        public UserInfoTask(Context context){
            this.context = context;
        }


        @Override
        protected void onPreExecute() {
        }


        @Override
        protected Void doInBackground(Void... params) {

            // Replaced with a new list on each run.
            entries = new ArrayList<>();
            ApiClient apiClient = new ApiClient();
            JSONObject responseObj;
            JSONObject newsObj;

            try {
                // Offline leaves loadStatus at 0 and newsObj null, so the card shows defaults
                // without an error toast.
                loadStatus = 0;
                if (AppUtils.isNetworkAvailable(context)) {
                    newsObj = apiClient.requestUserData(userInfoUrl, AppConfig.teamCode);
                    if (newsObj == null) {
                        loadStatus = 2;
                    }
                } else {
                    newsObj = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("---TAG", e.toString());
                newsObj = null;
                loadStatus = 1;
            }
            // Returning null still reaches onPostExecute, so showUserInfo runs and renders the
            // defaults.
            if (newsObj == null) {
                return null;
            }

            try {
                int userCounter = 0;
                responseObj = newsObj;
                // Each array element overwrites the same fields, so the last one wins, and an
                // empty array keeps the defaults. A missing key throws and keeps only the values
                // read before it, e.g. without "msince" the two counts are set but memberSince
                // stays "".
                userInfo = responseObj.getJSONArray("userinfo");
                for(userCounter = 0; userCounter < userInfo.length(); userCounter ++) {
                    JSONObject c = userInfo.getJSONObject(userCounter);
                    postCount = c.getString("tposts");
                    replyCount = c.getString("treplies");
                    memberSince = c.getString("msince");
                    reputationScore = c.getString("myrepscore");
                    reputation = c.getString("myrep");
                    requestStatus = c.getString("reqstatus");
                    badges = c.getString("mybadges");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            showUserInfo(result);
        }


        protected void showUserInfo(Void result) {

            // Cleared first so onDestroy has no finished task to cancel.
            loadTask = null;

            // display the user stats
            totalPostsView.setText("Total posts: " + postCount);
            totalRepliesView.setText("Total replies: " + replyCount);
            memberSinceView.setText(memberSince);
            // "-1" hides the reputation badge. Otherwise the value is parsed, and unparseable text
            // counts as 0 yet is still shown as written. Tiers: 2.9 is light gray; 3.0 to below
            // 4.5 is dark gray by day and light gray at night; 4.5 and above uses the top badge.
            if(!reputation.equals("-1")) {
                float rep = 0.0f;
                try {
                    rep = Float.parseFloat(reputation);
                } catch (Exception ignored) {
                }
                if (rep < 3.0f) {
                    if (AppConfig.nightMode) {
                        reputationView.setBackgroundResource(R.drawable.badge_ltgray_dark_mode);
                    } else {
                        reputationView.setBackgroundResource(R.drawable.badge_ltgray);
                    }
                    reputationView.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                }
                if (rep >= 3.0f && rep < 4.5) {
                    if (AppConfig.nightMode) {
                        reputationView.setBackgroundResource(R.drawable.badge_ltgray_dark_mode);
                        reputationView.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                    } else {
                        reputationView.setBackgroundResource(R.drawable.badge_dkgray);
                        reputationView.setTextColor(ContextCompat.getColor(context, R.color.bar50));
                    }
                }
                if (rep >= 4.5) {
                    if (AppConfig.nightMode) {
                        reputationView.setBackgroundResource(R.drawable.badge_top_dark_mode);
                        reputationView.setTextColor(ContextCompat.getColor(context, R.color.badgeltgray));
                    } else {
                        reputationView.setBackgroundResource(R.drawable.badge_top);
                        reputationView.setTextColor(ContextCompat.getColor(context, R.color.bar));
                    }
                }
                reputationView.setText(reputation);
                reputationView.setVisibility(View.VISIBLE);
            } else {
                reputationView.setVisibility(View.GONE);
            }
            if(badges.length() > 0) {
                // The regex "[|]" matches a literal pipe; a bare "|" is an empty alternation and
                // would split between every character. Fields used: 1 stars, 2 years, 3 posts, 4
                // likes, and 7, which must be "1" for the verified icon and the button, so the
                // string needs at least eight fields.
                String[] badgesList = badges.split("[|]");
                if(badgesList[7].equals("1")) {
                    verifiedIcon.setVisibility(View.VISIBLE);
                    if (AppConfig.nightMode) {
                        verifiedIcon.setColorFilter(Color.WHITE);
                    } else {
                        verifiedIcon.setColorFilter(AppConfig.primaryColor);
                    }
                } else {
                    verifiedIcon.setVisibility(View.GONE);
                }
                // The button is shown only for a signed-in "verified" viewer with showSoundAlerts
                // on and badge field 7 equal to "1". "-2" shows the add icon, "-1" and "0" the
                // pending icon, and "1" the friend icon; any other value leaves the button as it
                // was.
                if (AppConfig.isLoggedIn && AppConfig.guestUserName.equals("verified") && AppConfig.showSoundAlerts) {
                    if(badgesList[7].equals("1")) {
                    	if (requestStatus.equals("-2")) {
                            requestFriendButton.setVisibility(View.VISIBLE);
                            requestFriendButton.setImageDrawable(addFriendIcon);
                        }
                    	if (requestStatus.equals("-1")) {
                            requestFriendButton.setVisibility(View.VISIBLE);
                            requestFriendButton.setImageDrawable(pendingIcon);
                        }
                    	if (requestStatus.equals("0")) {
                            requestFriendButton.setVisibility(View.VISIBLE);
                            requestFriendButton.setImageDrawable(pendingIcon);
                        }
                        if (requestStatus.equals("1")) {
                            requestFriendButton.setVisibility(View.VISIBLE);
                            requestFriendButton.setImageDrawable(friendIcon);
                        }
                        // Checked after the status branches so that it overrides them: when the
                        // profile is the viewer's own ("@" plus userName), the button stays
                        // hidden whatever reqstatus says.
                        if (username.equals("@" + AppConfig.userName)){
                            requestFriendButton.setVisibility(View.GONE);
                        }
                    } else {
                        requestFriendButton.setVisibility(View.GONE);
                    }
                } else {
                    requestFriendButton.setVisibility(View.GONE);
                }
                // An unparseable star count becomes 0 and hides the row. A negative count matches
                // no branch, so the row keeps its current visibility. Both positive branches pass
                // the count and the tint colour to setstar.
                int stars = 0;
                try {
                    stars = Integer.parseInt(badgesList[1]);
                } catch (Exception ignored) {
                }
                if (stars == 0) {
                    userStarsLayout.setVisibility(View.GONE);
                }
                if (stars == 1) {
                    userStarsLayout.setVisibility(View.VISIBLE);
                    if (AppConfig.nightMode) {
                        userStars.setstar(stars, Color.WHITE, true);
                    } else {
                        userStars.setstar(stars, AppConfig.primaryColor, true);
                    }
                }
                if (stars >= 2) {
                    userStarsLayout.setVisibility(View.VISIBLE);
                    if (AppConfig.nightMode) {
                        userStars.setstar(stars, Color.WHITE, true);
                    } else {
                        userStars.setstar(stars, AppConfig.primaryColor, true);
                    }
                }
                // The float is shown without a trailing ".0": 1.0 gives "1.0", then "1 year"; 2.5
                // stays "2.5 years"; 0.5 hides the row.
                float years = 0.0f;
                try {
                    years = Float.parseFloat(badgesList[2]);
                } catch (Exception ignored) {
                }
                if (years < 1.0f) {
                    userYearsLayout.setVisibility(View.GONE);
                }
                if (years >= 1.0f && years < 2.0) {
                    userYearsLayout.setVisibility(View.VISIBLE);
                    if (AppConfig.nightMode) {
                        userYearsCountView.setTextColor(Color.WHITE);
                        userYearsDescView.setTextColor(Color.WHITE);
                    } else {
                        userYearsCountView.setTextColor(AppConfig.primaryColor);
                        userYearsDescView.setTextColor(AppConfig.primaryColor);
                    }
                    String yearText = years + "";
                    userYearsCountView.setText(yearText.replace(".0", ""));
                    userYearsDescView.setText("year");
                }
                if (years >= 2.0f && years < 3.0) {
                    userYearsLayout.setVisibility(View.VISIBLE);
                    if (AppConfig.nightMode) {
                        userYearsCountView.setTextColor(Color.WHITE);
                        userYearsDescView.setTextColor(Color.WHITE);
                    } else {
                        userYearsCountView.setTextColor(AppConfig.primaryColor);
                        userYearsDescView.setTextColor(AppConfig.primaryColor);
                    }
                    String yearText = years + "";
                    userYearsCountView.setText(yearText.replace(".0", ""));
                    userYearsDescView.setText("years");
                }
                if (years >= 3.0f) {
                    userYearsLayout.setVisibility(View.VISIBLE);
                    if (AppConfig.nightMode) {
                        userYearsCountView.setTextColor(Color.WHITE);
                        userYearsDescView.setTextColor(Color.WHITE);
                    } else {
                        userYearsCountView.setTextColor(AppConfig.primaryColor);
                        userYearsDescView.setTextColor(AppConfig.primaryColor);
                    }
                    String yearText = years + "";
                    userYearsCountView.setText(yearText.replace(".0", ""));
                    userYearsDescView.setText("years");
                }
                // The posts field is shown with a "k" suffix, e.g. 3 gives "3k". 0 or unparseable
                // text hides the row, and the three positive branches format alike.
                int posts = 0;
                try {
                    posts = Integer.parseInt(badgesList[3]);
                } catch (Exception ignored) {
                }
                if (posts == 0) {
                    userPostsLayout.setVisibility(View.GONE);
                }
                if (posts == 1) {
                    userPostsLayout.setVisibility(View.VISIBLE);
                    if (AppConfig.nightMode) {
                        userPostsCountView.setTextColor(Color.WHITE);
                        userPostsDescView.setTextColor(Color.WHITE);
                    } else {
                        userPostsCountView.setTextColor(AppConfig.primaryColor);
                        userPostsDescView.setTextColor(AppConfig.primaryColor);
                    }
                    userPostsCountView.setText(posts + "k");
                }
                if (posts == 2) {
                    userPostsLayout.setVisibility(View.VISIBLE);
                    if (AppConfig.nightMode) {
                        userPostsCountView.setTextColor(Color.WHITE);
                        userPostsDescView.setTextColor(Color.WHITE);
                    } else {
                        userPostsCountView.setTextColor(AppConfig.primaryColor);
                        userPostsDescView.setTextColor(AppConfig.primaryColor);
                    }
                    userPostsCountView.setText(posts + "k");
                }
                if (posts >= 3) {
                    userPostsLayout.setVisibility(View.VISIBLE);
                    if (AppConfig.nightMode) {
                        userPostsCountView.setTextColor(Color.WHITE);
                        userPostsDescView.setTextColor(Color.WHITE);
                    } else {
                        userPostsCountView.setTextColor(AppConfig.primaryColor);
                        userPostsDescView.setTextColor(AppConfig.primaryColor);
                    }
                    userPostsCountView.setText(posts + "k");
                }
                // Same as posts: e.g. 2 shows "2k", and 0 or unparseable text hides the row.
                int likes = 0;
                try {
                    likes = Integer.parseInt(badgesList[4]);
                } catch (Exception ignored) {
                }
                if (likes == 0) {
                    userLikesLayout.setVisibility(View.GONE);
                }
                if (likes == 1) {
                    userLikesLayout.setVisibility(View.VISIBLE);
                    if (AppConfig.nightMode) {
                        userLikesCountView.setTextColor(Color.WHITE);
                        userLikesDescView.setTextColor(Color.WHITE);
                    } else {
                        userLikesCountView.setTextColor(AppConfig.primaryColor);
                        userLikesDescView.setTextColor(AppConfig.primaryColor);
                    }
                    userLikesCountView.setText(likes + "k");
                }
                if (likes == 2) {
                    userLikesLayout.setVisibility(View.VISIBLE);
                    if (AppConfig.nightMode) {
                        userLikesCountView.setTextColor(Color.WHITE);
                        userLikesDescView.setTextColor(Color.WHITE);
                    } else {
                        userLikesCountView.setTextColor(AppConfig.primaryColor);
                        userLikesDescView.setTextColor(AppConfig.primaryColor);
                    }
                    userLikesCountView.setText(likes + "k");
                }
                if (likes >= 3) {
                    userLikesLayout.setVisibility(View.VISIBLE);
                    if (AppConfig.nightMode) {
                        userLikesCountView.setTextColor(Color.WHITE);
                        userLikesDescView.setTextColor(Color.WHITE);
                    } else {
                        userLikesCountView.setTextColor(AppConfig.primaryColor);
                        userLikesDescView.setTextColor(AppConfig.primaryColor);
                    }
                    userLikesCountView.setText(likes + "k");
                }
            }
            // The reputation row is shown even after a failed load. Only loadStatus 1 or 2 adds a
            // toast suggesting a retry.
            reputationLayout.setVisibility(View.VISIBLE);
            if (loadStatus == 1) {
                AppUtils.showShortToast("Error retrieving data. Click refresh to try again", context);
            }
            if (loadStatus == 2) {
                AppUtils.showShortToast("Error retrieving data. Check your internet connection and click refresh to try again", context);
            }
        }
    }

}
